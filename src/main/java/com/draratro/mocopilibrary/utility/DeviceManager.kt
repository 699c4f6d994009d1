package com.draratro.mocopilibrary.utility

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.provider.Settings
import com.draratro.mocopilibrary.Const
import com.draratro.mocopilibrary.Logger
import com.draratro.mocopilibrary.MocopiInterfaceManager
import com.draratro.mocopilibrary.annotation.MocopiLibraryAPI
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Class that handles information about the terminal.
 *
 * @param context Specify the context to use to collect terminal information.
 *
 * @property tag Set the class name.
 * @property context Specify the context to use to collect terminal information.
 * @property lock Lock used in conjunction with the received value.
 * @property beforeDeviceThermal Surface temperature of the held device before being changed.
 * @property DeviceConstants Setting values for constants.
 * @property THERMAL_ERROR -274 (device temperature not obtained).
 * @property batteryChangeIntent Sets the intent when the battery state changes.
 * @property broadcastReceiver Receive the device status after the change.
 */
class DeviceManager(private val context: Context) {
    private val tag: String = DeviceManager::class.java.simpleName
    val lock = ReentrantLock()
    /**
     * Starts at THERMAL_ERROR. Any valid reading converts to at least -27, so the first valid
     * reading always differs and is reported.
     */
    var beforeDeviceThermal = DeviceConstants.THERMAL_ERROR
    var batteryChangeIntent: Intent? = null
    /**
     * Register the receiver.
     *
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_BATTERY_CHANGED) {
                batteryChangeIntent = intent
                // Battery Level
                sendBatteryLevel(intent)
                // Surface Temperature
                val deviceThermalTmp: Int = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, DeviceConstants.THERMAL_ERROR)
                // EXTRA_TEMPERATURE is in tenths of a degree Celsius. -274 is also the default
                // when the extra is missing, and it lies below absolute zero, so it can never be a
                // real reading.
                if (deviceThermalTmp <= DeviceConstants.THERMAL_ERROR) {
                    // If acquisition is not possible, an error log will be displayed and the process will end.
                    Logger.logError(tag, Logger.Device.FAILED_TO_GET_THERMAL, "Failed to get device thermal")
                    return
                }
                // Truncates toward zero, e.g. 315 → 31.5 → 31 and -15 → -1.
                val deviceThermal = (deviceThermalTmp / Const.THERMAL_DIGIT_ADJUSTMENT).toInt()
                // The lock is needed because getDeviceThermal also writes beforeDeviceThermal,
                // possibly from another thread.
                lock.withLock {
                    // If the acquired temperature and the previously held temperature are different,
                    if (beforeDeviceThermal != deviceThermal) {
                        // The latest value is stored and a notification is returned.
                        beforeDeviceThermal = deviceThermal
                        // Reported only when the whole-degree value changes, always with status 0.
                        MocopiInterfaceManager.onDeviceThermalChanged(deviceThermal, Const.DeviceThermalStatus.GET_DEVICE_THERMAL_COMPLETED)
                    }
                }
            }
        }
    }
    object DeviceConstants {
        const val THERMAL_ERROR = -274
    }
    /**
     * Register intent that notifies changes in battery status.
     *
     */
    @SuppressLint("MissingPermission")
    @MocopiLibraryAPI
    fun initialize() {
        Logger.logInfo(tag, "initialize")
        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
        }
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registerReceiver returns the latest
        // battery intent immediately. If it returns null, the `!!` below throws.
        batteryChangeIntent = context.registerReceiver(broadcastReceiver, intentFilter)
        sendBatteryLevel(batteryChangeIntent!!)
    }

    /**
     * Unregister the receiver that initialize registered, so that a manager the host discards no
     * longer holds its context. initialize registers it again.
     *
     */
    @MocopiLibraryAPI
    fun release() {
        // The intent is only set once initialize has registered the receiver.
        if (batteryChangeIntent != null) {
            context.unregisterReceiver(broadcastReceiver)
            batteryChangeIntent = null
        }
    }

    /**
     * Returns a callback for battery levels.
     *
     */
    private fun sendBatteryLevel(intent: Intent) {
        // A missing level is reported as 0 here, while getDeviceBatteryLevel uses -1.
        val batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
        Logger.logDebug(tag, "Device battery capacity check(batteryLevel: $batteryLevel)")
        MocopiInterfaceManager.onDeviceBatteryLevelDetected(batteryLevel)
    }

    /**
     * Obtains and returns the temperature of the change.
     *
     */
    @SuppressLint("MissingPermission")
    @MocopiLibraryAPI
    fun getDeviceThermal() {
        // For batteryChangeIntent, use it, and if it is null, display an error log and terminate the process.
        val currentBatteryChangeIntent = batteryChangeIntent ?: run {
            // Before initialize, the temperature is reported as 0 with status -1.
            Logger.logError(tag, Logger.Device.FAILED_DUE_TO_LACK_INIT, "Failed due to lack of initialization")
            MocopiInterfaceManager.onDeviceThermalChanged(0, Const.DeviceThermalStatus.ERROR_DEVICE_THERMAL)
            return
        }
        // If deviceThermalInt is not available, an error log is displayed and the process is terminated.
        val deviceThermalInt = currentBatteryChangeIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, DeviceConstants.THERMAL_ERROR)
        if (deviceThermalInt <= DeviceConstants.THERMAL_ERROR) {
            Logger.logError(tag, Logger.Device.FAILED_TO_GET_THERMAL, "Failed to get device thermal")
            MocopiInterfaceManager.onDeviceThermalChanged(0, Const.DeviceThermalStatus.ERROR_DEVICE_THERMAL)
            return
        }
        // This always notifies, even when the value is unchanged. Storing it means the receiver
        // only reports a later change.
        val deviceThermal = (deviceThermalInt / Const.THERMAL_DIGIT_ADJUSTMENT).toInt()
        lock.withLock {
            beforeDeviceThermal = deviceThermal
        }
        MocopiInterfaceManager.onDeviceThermalChanged(deviceThermal, Const.DeviceThermalStatus.GET_DEVICE_THERMAL_COMPLETED)
    }

    /**
     * Get the remaining battery level.
     *
     */
    @MocopiLibraryAPI
    fun getDeviceBatteryLevel(): Int {
        return batteryChangeIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: run {
            Logger.logError(tag, Logger.Device.FAILED_TO_GET_DEVICE_BATTERY, "Failed to get device battery level")
            -1
        }
    }

    /**
     * Acquires and returns developer mode used by the device.
     *
     */
    @MocopiLibraryAPI
    fun isDeviceInDeveloperMode(): Boolean {
        // Returns false when the setting is absent, because the default is 0.
        return Settings.Secure.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED , 0) == 1
    }

}
