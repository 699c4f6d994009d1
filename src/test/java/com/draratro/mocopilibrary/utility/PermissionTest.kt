package com.draratro.mocopilibrary.utility

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import com.draratro.mocopilibrary.Callbacks
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    private val context = RuntimeEnvironment.getApplication()

    init {
        Callbacks().register()
    }

    private fun checks(permission: Permission) = listOf(
        permission.getBluetoothSetting(), permission.getLocationSetting(),
        permission.getBluetoothPermission(), permission.getLocationPermission(),
        permission.getRecordAudioPermission(), permission.getExternalStoragePermission(),
        permission.getNetworkConnection(), permission.getUsbPermission()
    )

    @Test
    fun eachCheckAnswersZeroWhenOnOrGrantedAndOneOtherwise() {
        val permission = Permission(context)
        val adapter = context.getSystemService(BluetoothManager::class.java).adapter
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        shadowOf(adapter).setEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(context).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            "com.android.UsbPeripheral.USB_PERMISSION"
        )
        assertEquals(listOf(0, 0, 0, 0, 0, 0, 0, 0), checks(permission))

        shadowOf(adapter).setEnabled(false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // One of two needed permissions denied is enough to fail the check.
        shadowOf(context).denyPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            "com.android.UsbPeripheral.USB_PERMISSION"
        )
        shadowOf(connectivityManager).setDefaultNetworkActive(false)
        shadowOf(connectivityManager).setActiveNetworkInfo(null)
        assertEquals(listOf(1, 1, 1, 1, 1, 1, 1, 1), checks(permission))
    }
}
