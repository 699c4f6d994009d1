package com.draratro.mocopilibrary.utility

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import com.draratro.mocopilibrary.Callbacks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val callbacks = Callbacks().register()

    private fun battery(level: Int, temperature: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)

    @Test
    fun batteryLevelAndThermalChangesAreReported() {
        @Suppress("DEPRECATION")
        context.sendStickyBroadcast(battery(80, 315))
        val deviceManager = DeviceManager(context)
        deviceManager.initialize()
        assertEquals(listOf(80), callbacks.of("onDeviceBatteryLevelDetected").first())
        assertEquals(80, deviceManager.getDeviceBatteryLevel())

        deviceManager.getDeviceThermal()
        assertEquals(listOf(31, 0), callbacks.of("onDeviceThermalChanged").last())
        val reported = callbacks.of("onDeviceThermalChanged").size

        for (temperature in listOf(318, 325, 329, 301)) {
            context.sendBroadcast(battery(79, temperature))
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf(listOf(32, 0), listOf(30, 0)), callbacks.of("onDeviceThermalChanged").drop(reported))
        assertEquals(listOf(79), callbacks.of("onDeviceBatteryLevelDetected").last())
        assertEquals(79, deviceManager.getDeviceBatteryLevel())
        deviceManager.getDeviceThermal()
        assertEquals(listOf(30, 0), callbacks.of("onDeviceThermalChanged").last())
    }

    @Test
    fun thermalBeforeInitializeReportsFailure() {
        val deviceManager = DeviceManager(context)
        deviceManager.getDeviceThermal()
        assertEquals(listOf(listOf(0, -1)), callbacks.of("onDeviceThermalChanged"))
        assertEquals(-1, deviceManager.getDeviceBatteryLevel())
    }

    @Test
    fun developerModeFollowsTheSetting() {
        val deviceManager = DeviceManager(context)
        assertFalse(deviceManager.isDeviceInDeveloperMode())
        // On a device Secure hands this key on to Global; Robolectric keeps it where it is put.
        @Suppress("DEPRECATION")
        Settings.Secure.putInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        assertTrue(deviceManager.isDeviceInDeveloperMode())
    }
}
