/*
 * Fans each event out to two receivers: an optional listener kept in one shared static field, and
 * the MocopiInterfaceJNI object. All the methods sit in a companion object, so callers need no
 * instance and every caller shares the same listener slot. Each method passes its arguments on
 * unchanged, first to the listener through a safe call that does nothing while the field is null,
 * then to MocopiInterfaceJNI every time. A listener only receives events that arrive after it is
 * assigned; events raised while the field is null reach only the bridge.
 */
package com.draratro.mocopilibrary

/**
 * The class itself has no state or instances in use; everything goes through the companion, so the
 * listener field is global to the process's class loader.
 */
class MocopiInterfaceManager {
    // Each callback goes to the registered interface, if any, and then to the JNI bridge.
    companion object {

        /**
         * A single slot rather than a list: assigning a new listener replaces the old one, and
         * setting it back to null stops delivery to the Kotlin side without affecting the bridge
         * calls.
         */
        var mocopiInterface: MocopiInterface? = null;


        /**
         * The listener is called before the bridge, and neither call is wrapped in a try block, so
         * an exception thrown by the listener propagates out and the bridge call on the next line
         * does not run. This holds for every method below.
         */
        fun onMessageDebug(message: String) {
            mocopiInterface?.onMessageDebug(message)
            MocopiInterfaceJNI.onMessageDebug(message)
        }

        fun onMessageInfo(message: String) {
            mocopiInterface?.onMessageInfo(message)
            MocopiInterfaceJNI.onMessageInfo(message)
        }

        fun onMessageWarning(message: String) {
            mocopiInterface?.onMessageWarning(message)
            MocopiInterfaceJNI.onMessageWarning(message)
        }

        fun onMessageError(message: String) {
            mocopiInterface?.onMessageError(message)
            MocopiInterfaceJNI.onMessageError(message)
        }

        /**
         * The four setting and permission checks all carry a single Boolean and follow the same
         * order: listener, then bridge.
         */
        fun onBluetoothSettingChecked(result: Boolean) {
            mocopiInterface?.onBluetoothSettingChecked(result)
            MocopiInterfaceJNI.onBluetoothSettingChecked(result)
        }

        fun onLocationSettingChecked(result: Boolean) {
            mocopiInterface?.onLocationSettingChecked(result)
            MocopiInterfaceJNI.onLocationSettingChecked(result)
        }

        fun onBluetoothPermissionChecked(result: Boolean) {
            mocopiInterface?.onBluetoothPermissionChecked(result)
            MocopiInterfaceJNI.onBluetoothPermissionChecked(result)
        }

        fun onLocationPermissionChecked(result: Boolean) {
            mocopiInterface?.onLocationPermissionChecked(result)
            MocopiInterfaceJNI.onLocationPermissionChecked(result)
        }

        /**
         * status_code and progress are forwarded as given; nothing here checks their ranges or
         * turns progress into a percentage.
         */
        fun onSensorFirmwareUpdated(address: String, status_code: Int, progress: Int) {
            mocopiInterface?.onSensorFirmwareUpdated(address, status_code, progress)
            MocopiInterfaceJNI.onSensorFirmwareUpdated(address, status_code, progress)
        }

        fun onSensorBatteryLevelUpdated(address: String, battery_level: Int) {
            mocopiInterface?.onSensorBatteryLevelUpdated(address, battery_level)
            MocopiInterfaceJNI.onSensorBatteryLevelUpdated(address, battery_level)
        }

        fun onSensorBatteryLevelUpdateFailed(address: String) {
            mocopiInterface?.onSensorBatteryLevelUpdateFailed(address)
            MocopiInterfaceJNI.onSensorBatteryLevelUpdateFailed(address)
        }

        /**
         * The same address string identifies the sensor across the found, bonded, connected,
         * failed and disconnected callbacks that follow; no mapping or lookup happens here.
         */
        fun onSensorFound(address: String, name: String) {
            mocopiInterface?.onSensorFound(address, name)
            MocopiInterfaceJNI.onSensorFound(address, name)
        }

        fun onSensorBonded(address: String) {
            mocopiInterface?.onSensorBonded(address)
            MocopiInterfaceJNI.onSensorBonded(address)
        }

        fun onSensorConnected(address: String) {
            mocopiInterface?.onSensorConnected(address)
            MocopiInterfaceJNI.onSensorConnected(address)
        }

        /**
         * error_code is passed through untouched, so any meaning it has is decided by the
         * receivers, not here.
         */
        fun onSensorConnectionFailed(address: String, error_code: Int) {
            mocopiInterface?.onSensorConnectionFailed(address, error_code)
            MocopiInterfaceJNI.onSensorConnectionFailed(address, error_code)
        }

        fun onSensorDisconnected(address: String) {
            mocopiInterface?.onSensorDisconnected(address)
            MocopiInterfaceJNI.onSensorDisconnected(address)
        }

        fun onCancelSensorConnecting(address: String, result: Int) {
            mocopiInterface?.onCancelSensorConnecting(address, result)
            MocopiInterfaceJNI.onCancelSensorConnecting(address, result)
        }

        /**
         * The three FloatArray arguments are handed to the listener and then to the bridge as the
         * same array objects, not copies, so anything the listener writes into them is what the
         * bridge call receives.
         */
        fun onSensorUpdated(
            address: String,
            timestamp: Double,
            timestamp_offset: Double,
            data_rotation: FloatArray,
            data_velocity: FloatArray,
            data_position: FloatArray
        ) {
            mocopiInterface?.onSensorUpdated(
                address,
                timestamp,
                timestamp_offset,
                data_rotation,
                data_velocity,
                data_position
            )
            MocopiInterfaceJNI.onSensorUpdated(
                address,
                timestamp,
                timestamp_offset,
                data_rotation,
                data_velocity,
                data_position
            )
        }

        /**
         * Follows the same two-step pattern for raw samples: only a timestamp is carried, with no
         * timestamp_offset as in onSensorUpdated, and the acceleration and gyro arrays are shared
         * between both receivers in the same way.
         */
        fun onSensorUpdatedRawData(
            address: String,
            timestamp: Double,
            data_acc: FloatArray,
            data_gyr: FloatArray
        ) {
            mocopiInterface?.onSensorUpdatedRawData(address, timestamp, data_acc, data_gyr)
            MocopiInterfaceJNI.onSensorUpdatedRawData(address, timestamp, data_acc, data_gyr)
        }

        /**
         * The byte buffer is forwarded by reference to both receivers, with its length and
         * contents unchanged.
         */
        fun onSensorUpdatedBle(address: String, data: ByteArray) {
            mocopiInterface?.onSensorUpdatedBle(address, data)
            MocopiInterfaceJNI.onSensorUpdatedBle(address, data)
        }

        fun onDeviceBatteryLevelDetected(battery_level: Int) {
            mocopiInterface?.onDeviceBatteryLevelDetected(battery_level)
            MocopiInterfaceJNI.onDeviceBatteryLevelDetected(battery_level)
        }

        /**
         * device_thermal and status_code are forwarded as two separate integers; nothing here
         * combines or interprets them.
         */
        fun onDeviceThermalChanged(device_thermal: Int, status_code: Int) {
            mocopiInterface?.onDeviceThermalChanged(device_thermal, status_code)
            MocopiInterfaceJNI.onDeviceThermalChanged(device_thermal, status_code)
        }

        /**
         * Carries no arguments, so neither receiver learns which send failed or why.
         */
        fun onUdpSendFailed() {
            mocopiInterface?.onUdpSendFailed()
            MocopiInterfaceJNI.onUdpSendFailed()
        }

        fun onSensorConnectedStably(address: String, result: Int) {
            mocopiInterface?.onSensorConnectedStably(address, result);
            MocopiInterfaceJNI.onSensorConnectedStably(address, result);
        }

        /**
         * count is forwarded as received; nothing here accumulates presses across calls.
         */
        fun onSensorButtonPressed(address: String, count: Int) {
            mocopiInterface?.onSensorButtonPressed(address, count)
            MocopiInterfaceJNI.onSensorButtonPressed(address, count)
        }

        fun onCalibrationParametersUpdated(address: String) {
            mocopiInterface?.onCalibrationParametersUpdated(address)
            MocopiInterfaceJNI.onCalibrationParametersUpdated(address)
        }

        fun onButtonNotificationUpdated(address: String) {
            mocopiInterface?.onButtonNotificationUpdated(address)
            MocopiInterfaceJNI.onButtonNotificationUpdated(address)
        }

        /**
         * The whole result_bvh_data string is passed in one call, so its full contents are held in
         * memory while both receivers run.
         */
        fun onRecordingFileRead(
            file_name: String,
            result_bvh_data: String
        ) {
            mocopiInterface?.onRecordingFileRead(file_name, result_bvh_data)
            MocopiInterfaceJNI.onRecordingFileRead(file_name, result_bvh_data)
        }

        fun onRecordingFileReadFailed(file_name: String) {
            mocopiInterface?.onRecordingFileReadFailed(file_name)
            MocopiInterfaceJNI.onRecordingFileReadFailed(file_name)
        }

        /**
         * Both arrays may be null and are forwarded as they are; nothing here checks that they are
         * non-null, that their lengths match, or pairs names with sizes.
         */
        fun onGetRecordedBvhFileInformations(file_names: Array<String>?, file_sizes: LongArray?) {
            mocopiInterface?.onGetRecordedBvhFileInformations(file_names, file_sizes)
            MocopiInterfaceJNI.onGetRecordedBvhFileInformations(file_names, file_sizes)
        }

        fun onRenameBvhFileCompleted(result: Boolean) {
            mocopiInterface?.onRenameBvhFileCompleted(result)
            MocopiInterfaceJNI.onRenameBvhFileCompleted(result)
        }

        fun onDeleteBvhFileCompleted(result: Boolean) {
            mocopiInterface?.onDeleteBvhFileCompleted(result)
            MocopiInterfaceJNI.onDeleteBvhFileCompleted(result)
        }

        /**
         * The Int result is passed on without being mapped to any enum or Boolean.
         */
        fun onCheckBvhFormatCompleted(result: Int) {
            mocopiInterface?.onCheckBvhFormatCompleted(result)
            MocopiInterfaceJNI.onCheckBvhFormatCompleted(result)
        }

        /**
         * Same shape as onGetRecordedBvhFileInformations, including the nullable arrays that are
         * passed on unchecked.
         */
        fun onGetAssetsBvhFiles(file_names: Array<String>?, file_sizes: LongArray?) {
            mocopiInterface?.onGetAssetsBvhFiles(file_names, file_sizes)
            MocopiInterfaceJNI.onGetAssetsBvhFiles(file_names, file_sizes)
        }

        /**
         * file_path_length arrives as its own argument and is forwarded as given; it is not
         * computed from file_path here, so both receivers get whatever value the caller supplied.
         */
        fun onRecordingStatusUpdated(
            status_code: Int,
            is_recording: Boolean,
            file_path: String,
            file_path_length: Int
        ) {
            mocopiInterface?.onRecordingStatusUpdated(
                status_code,
                is_recording,
                file_path,
                file_path_length
            )
            MocopiInterfaceJNI.onRecordingStatusUpdated(
                status_code,
                is_recording,
                file_path,
                file_path_length
            )
        }

        /**
         * frames and frame_time are forwarded separately; no duration such as frames multiplied by
         * frame_time is worked out here.
         */
        fun onRecordingStreamingReadStarted(
            file_name: String,
            bvh_hierarchy: String,
            skeleton_definition: String,
            frames: Int,
            frame_time: Float
        ) {
            mocopiInterface?.onRecordingStreamingReadStarted(
                file_name,
                bvh_hierarchy,
                skeleton_definition,
                frames,
                frame_time
            )
            MocopiInterfaceJNI.onRecordingStreamingReadStarted(
                file_name,
                bvh_hierarchy,
                skeleton_definition,
                frames,
                frame_time
            )
        }

        /**
         * Mirrors onRecordingStreamingReadStarted, but carries bvh_motion in place of
         * skeleton_definition, with the same forwarding order.
         */
        fun onRecordingStreamingReadOtherBvh(
            file_name: String,
            bvh_hierarchy: String,
            bvh_motion: String,
            frames: Int,
            frame_time: Float
        ) {
            mocopiInterface?.onRecordingStreamingReadOtherBvh(
                file_name,
                bvh_hierarchy,
                bvh_motion,
                frames,
                frame_time
            )
            MocopiInterfaceJNI.onRecordingStreamingReadOtherBvh(
                file_name,
                bvh_hierarchy,
                bvh_motion,
                frames,
                frame_time
            )
        }

        /**
         * The streaming-read callbacks from here to onRecordingStreamingReadStopFailed carry no
         * shared state in this object; any sequence between start, frame and stop is tracked only
         * by whoever raises or receives them.
         */
        fun onRecordingStreamingReadStartFailed(file_name: String) {
            mocopiInterface?.onRecordingStreamingReadStartFailed(file_name)
            MocopiInterfaceJNI.onRecordingStreamingReadStartFailed(file_name)
        }

        /**
         * Each call carries one frame as a string, tagged with file_name so receivers can tell
         * which stream it belongs to.
         */
        fun onRecordingStreamingReadFrame(
            file_name: String,
            frame_data: String
        ) {
            mocopiInterface?.onRecordingStreamingReadFrame(file_name, frame_data)
            MocopiInterfaceJNI.onRecordingStreamingReadFrame(file_name, frame_data)
        }

        fun onRecordingStreamingReadFrameFailed(file_name: String) {
            mocopiInterface?.onRecordingStreamingReadFrameFailed(file_name)
            MocopiInterfaceJNI.onRecordingStreamingReadFrameFailed(file_name)
        }

        /**
         * Unlike its failure counterpart, this takes no file_name, so receivers cannot tell from
         * this call alone which stream stopped.
         */
        fun onRecordingStreamingReadStopped() {
            mocopiInterface?.onRecordingStreamingReadStopped()
            MocopiInterfaceJNI.onRecordingStreamingReadStopped()
        }

        fun onRecordingStreamingReadStopFailed(file_name: String) {
            mocopiInterface?.onRecordingStreamingReadStopFailed(file_name)
            MocopiInterfaceJNI.onRecordingStreamingReadStopFailed(file_name)
        }

        /**
         * progress is passed straight through; there is no clamping or change detection, so
         * repeated values reach both receivers.
         */
        fun onRecordingConvertProgress(progress: Int) {
            mocopiInterface?.onRecordingConvertProgress(progress)
            MocopiInterfaceJNI.onRecordingConvertProgress(progress)
        }

        fun onRecordingStreamingReadProgress(file_name: String, progress: Int) {
            mocopiInterface?.onRecordingStreamingReadProgress(file_name, progress)
            MocopiInterfaceJNI.onRecordingStreamingReadProgress(file_name, progress)
        }

        fun onRecordingBvhExternalStorageUriSelected(result: Boolean) {
            mocopiInterface?.onRecordingBvhExternalStorageUriSelected(result)
            MocopiInterfaceJNI.onRecordingBvhExternalStorageUriSelected(result)
        }

        /**
         * status_code and file_path are forwarded together, in this order, to both receivers.
         */
        fun onFileManagerWriteUpdated(status_code: Int, file_path: String) {
            mocopiInterface?.onFileManagerWriteUpdated(status_code, file_path)
            MocopiInterfaceJNI.onFileManagerWriteUpdated(status_code, file_path)
        }

        /**
         * data is nullable and forwarded as is, so both receivers must accept a null buffer.
         */
        fun onReceivedCommandData(data: ByteArray?) {
            mocopiInterface?.onReceivedCommandData(data)
            MocopiInterfaceJNI.onReceivedCommandData(data)
        }

        fun onRequestedUsbPermission(result: Boolean) {
            mocopiInterface?.onRequestedUsbPermission(result)
            MocopiInterfaceJNI.onRequestedUsbPermission(result)
        }

        /**
         * Carries no arguments and, like every other method, calls the listener before the bridge.
         */
        fun onUsbDisconnectedFromPc() {
            mocopiInterface?.onUsbDisconnectedFromPc()
            MocopiInterfaceJNI.onUsbDisconnectedFromPc()
        }
    }
}
