/*
 * Stand-in for the Unity host's native plug-in `mocopi_library`, which the app ships and no
 * registry serves. MocopiInterfaceJNI loads it and calls one function per callback; the host reads
 * results through the registered MocopiInterface, so each function here does nothing. Functions
 * take only the two leading JNI arguments: the caller's further ones are left unread.
 */
#include <jni.h>

#define NOOP(name) \
    JNIEXPORT void JNICALL Java_com_draratro_mocopilibrary_MocopiInterfaceJNI_00024Companion_##name( \
        JNIEnv *env, jobject self) { (void)env; (void)self; }

NOOP(onMessageDebug)
NOOP(onMessageInfo)
NOOP(onMessageWarning)
NOOP(onMessageError)
NOOP(onBluetoothSettingChecked)
NOOP(onLocationSettingChecked)
NOOP(onBluetoothPermissionChecked)
NOOP(onLocationPermissionChecked)
NOOP(onSensorFirmwareUpdated)
NOOP(onSensorBatteryLevelUpdated)
NOOP(onSensorBatteryLevelUpdateFailed)
NOOP(onSensorFound)
NOOP(onSensorBonded)
NOOP(onSensorConnected)
NOOP(onSensorConnectionFailed)
NOOP(onSensorDisconnected)
NOOP(onCancelSensorConnecting)
NOOP(onSensorUpdated)
NOOP(onSensorUpdatedRawData)
NOOP(onSensorUpdatedBle)
NOOP(onDeviceBatteryLevelDetected)
NOOP(onDeviceThermalChanged)
NOOP(onUdpSendFailed)
NOOP(onSensorConnectedStably)
NOOP(onSensorButtonPressed)
NOOP(onCalibrationParametersUpdated)
NOOP(onButtonNotificationUpdated)
NOOP(onRecordingFileRead)
NOOP(onRecordingFileReadFailed)
NOOP(onGetRecordedBvhFileInformations)
NOOP(onRenameBvhFileCompleted)
NOOP(onDeleteBvhFileCompleted)
NOOP(onCheckBvhFormatCompleted)
NOOP(onGetAssetsBvhFiles)
NOOP(onRecordingStatusUpdated)
NOOP(onRecordingStreamingReadStarted)
NOOP(onRecordingStreamingReadOtherBvh)
NOOP(onRecordingStreamingReadStartFailed)
NOOP(onRecordingStreamingReadFrame)
NOOP(onRecordingStreamingReadFrameFailed)
NOOP(onRecordingStreamingReadStopped)
NOOP(onRecordingStreamingReadStopFailed)
NOOP(onRecordingConvertProgress)
NOOP(onRecordingStreamingReadProgress)
NOOP(onRecordingBvhExternalStorageUriSelected)
NOOP(onFileManagerWriteUpdated)
NOOP(onReceivedCommandData)
NOOP(onRequestedUsbPermission)
NOOP(onUsbDisconnectedFromPc)
