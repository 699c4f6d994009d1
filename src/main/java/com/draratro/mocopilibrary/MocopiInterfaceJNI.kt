/*
 * Declares native entry points that mirror MocopiInterface one to one, with the same function
 * names and parameter types, though the class does not implement that interface. The
 * mocopi_library native library is loaded when the companion is first used. After that, each call
 * passes its arguments straight to the matching native implementation, with no Kotlin logic in
 * between.
 */
package com.draratro.mocopilibrary

/**
 * The functions live in the companion, so callers invoke them as
 * MocopiInterfaceJNI.onSensorFound(...) without creating an instance.
 */
class MocopiInterfaceJNI {
    companion object {
        /**
         * Runs once, when the companion is first initialized. If the library cannot be found,
         * System.loadLibrary throws UnsatisfiedLinkError on that first use.
         */
        init { System.loadLibrary("mocopi_library") }

        /**
         * The JNI symbol each native function must export is derived from the package, the class
         * name including its Companion suffix, and the function name. Renaming any of these, or
         * moving a function out of the companion, breaks the link at call time.
         */
        external fun onMessageDebug(message: String)
        external fun onMessageInfo(message: String)
        external fun onMessageWarning(message: String)
        external fun onMessageError(message: String)
        external fun onBluetoothSettingChecked(result: Boolean)

        external fun onLocationSettingChecked(result: Boolean)
        external fun onBluetoothPermissionChecked(result: Boolean)
        external fun onLocationPermissionChecked(result: Boolean)
        external fun onSensorFirmwareUpdated(address: String, status_code: Int, progress: Int)
        external fun onSensorBatteryLevelUpdated(address: String, battery_level: Int)
        external fun onSensorBatteryLevelUpdateFailed(address: String)
        external fun onSensorFound(address: String, deviceName: String)
        external fun onSensorBonded(address: String)
        external fun onSensorConnected(address: String)
        external fun onSensorConnectionFailed(address: String, error_code: Int)
        external fun onSensorDisconnected(address: String)
        external fun onCancelSensorConnecting(address: String, result: Int)
        /**
         * The arrays are handed to native code as Java float arrays with no length check here. The
         * native side has to read them with the lengths the interface documents.
         */
        external fun onSensorUpdated(address: String, timestamp: Double, timestamp_offset: Double, data_rotation: FloatArray, data_velocity: FloatArray, data_position: FloatArray)
        external fun onSensorUpdatedRawData(address: String, timestamp: Double, data_acc: FloatArray, data_gyr: FloatArray)
        external fun onSensorUpdatedBle(address: String, data: ByteArray)
        external fun onDeviceBatteryLevelDetected(battery_level: Int)
        external fun onDeviceThermalChanged(device_thermal: Int, status_code: Int)
        external fun onUdpSendFailed()
        external fun onSensorConnectedStably(address: String, result: Int)
        external fun onSensorButtonPressed(address: String, count: Int)
        external fun onCalibrationParametersUpdated(address: String)
        external fun onButtonNotificationUpdated(address: String)
        external fun onRecordingFileRead(file_name: String, resultBvhData: String)
        external fun onRecordingFileReadFailed(file_name: String)
        /**
         * Both arrays are nullable, so native code receives a null reference when no list is
         * available and must check for it.
         */
        external fun onGetRecordedBvhFileInformations(file_names: Array<String>?, file_sizes: LongArray?)
        external fun onRenameBvhFileCompleted(result: Boolean)
        external fun onDeleteBvhFileCompleted(result: Boolean)
        external fun onCheckBvhFormatCompleted(result: Int)
        external fun onGetAssetsBvhFiles(file_names: Array<String>?, file_sizes: LongArray?)
        external fun onRecordingStatusUpdated(status_code: Int, is_recording: Boolean, file_path: String, file_path_length: Int)
        external fun onRecordingStreamingReadStarted(file_name: String, bvh_hierarchy: String, skeleton_definition: String, frames: Int, frame_time: Float)
        external fun onRecordingStreamingReadOtherBvh(file_name: String, bvh_hierarchy: String, bvh_motion: String, frames: Int, frame_time: Float)
        external fun onRecordingStreamingReadStartFailed(file_name: String)
        external fun onRecordingStreamingReadFrame(file_name: String, frame_data: String)
        external fun onRecordingStreamingReadFrameFailed(file_name: String)
        external fun onRecordingStreamingReadStopped()
        external fun onRecordingStreamingReadStopFailed(file_name: String)
        external fun onRecordingConvertProgress(progress: Int)
        external fun onRecordingStreamingReadProgress(file_name: String, progress: Int)
        external fun onRecordingBvhExternalStorageUriSelected(result: Boolean)
        external fun onFileManagerWriteUpdated(status_code: Int, file_path: String)
        /**
         * The nullable data arrives in native code as a possibly null byte array reference.
         */
        external fun onReceivedCommandData(data: ByteArray?)
        external fun onRequestedUsbPermission(result: Boolean)
        external fun onUsbDisconnectedFromPc()
    }
}
