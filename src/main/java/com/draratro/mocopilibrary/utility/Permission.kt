/*
 * Reports whether Bluetooth and GPS location are switched on, whether the app holds runtime
 * permissions for Bluetooth, location, audio recording, external storage and a USB permission
 * name, and whether any network is active. Each result is a Const.AuthorizationStatus ON or OFF
 * value. Every public method reads the supplied Context on its own, logs the outcome through
 * Logger and returns. The methods share no state beyond that Context, so they can be called in any
 * order. Permission checks go through isPermissionChecked, and their results are summed so that a
 * method reports ON only when every permission it lists is granted.
 */
package com.draratro.mocopilibrary.utility

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.draratro.mocopilibrary.Const
import com.draratro.mocopilibrary.Logger
import com.draratro.mocopilibrary.annotation.MocopiLibraryAPI

/**
 * BLEとUSBの接続に必要なpermissionとネットワークの接続状態が正しいか確認する
 */
class Permission(private val context: Context) {
    /*
     * Variables and instances
     */
    private val tag = Permission::class.java.simpleName

    /*
     * Public methods
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun getBluetoothSetting(): Int {
        var result: Int
        // Uses the default adapter from BluetoothManager, whose isEnabled reflects the device's
        // Bluetooth switch rather than any permission the app holds.
        val bluetoothAdapter = context.getSystemService(BluetoothManager::class.java).adapter
        if (bluetoothAdapter.isEnabled) {
            Logger.logDebug(tag, "BluetoothSetting ON")
            result = Const.AuthorizationStatus.ON
        } else {
            Logger.logDebug(tag, "BluetoothSetting OFF")
            result = Const.AuthorizationStatus.OFF
        }
        return result
    }

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun getLocationSetting(): Int {
        var result: Int
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the GPS provider is consulted, so a device with only network-based location enabled
        // is reported OFF.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Logger.logDebug(tag, "LocationSetting ON")
            result = Const.AuthorizationStatus.ON
        } else {
            Logger.logDebug(tag, "LocationSetting OFF")
            result = Const.AuthorizationStatus.OFF
        }
        return result
    }

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun getLocationPermission(): Int {
        // checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so the sum
        // stays 0 only when the permission is granted.
        var result = 0
        result += isPermissionChecked(
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        if (result == 0) {
            Logger.logDebug(tag, "LocationPermission ON")
            result = Const.AuthorizationStatus.ON
        } else {
            Logger.logDebug(tag, "LocationPermission OFF")
            result = Const.AuthorizationStatus.OFF
        }
        return result
    }

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun getBluetoothPermission(): Int {
        var result = 0

        // Both permissions must be granted for the sum to stay 0. For example, SCAN granted (0)
        // plus CONNECT denied (-1) gives -1, so OFF is returned.
        result += isPermissionChecked(Manifest.permission.BLUETOOTH_SCAN)
        result += isPermissionChecked(Manifest.permission.BLUETOOTH_CONNECT)
        if (result == 0) {
            Logger.logDebug(tag, "BluetoothPermission ON")
            result = Const.AuthorizationStatus.ON
        } else {
            Logger.logDebug(tag, "BluetoothPermission OFF")
            result = Const.AuthorizationStatus.OFF
        }
        return result
    }

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun getRecordAudioPermission(): Int {
        var result = 0

        // A single permission, so the sum is simply its grant code.
        result += isPermissionChecked(Manifest.permission.RECORD_AUDIO)
        if (result == 0) {
            Logger.logDebug(tag, "RecordAudioPermission ON")
            result = Const.AuthorizationStatus.ON
        } else {
            Logger.logDebug(tag, "RecordAudioPermission OFF")
            result = Const.AuthorizationStatus.OFF
        }
        return result
    }

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun getExternalStoragePermission(): Int {
        var result = 0

        // Uses the same summing rule: read and write must both be granted, or the nonzero total
        // maps to OFF.
        result += isPermissionChecked(Manifest.permission.READ_EXTERNAL_STORAGE)
        result += isPermissionChecked(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (result == 0) {
            Logger.logDebug(tag, "ExternalStoragePermission ON")
            result = Const.AuthorizationStatus.ON
        } else {
            Logger.logDebug(tag, "ExternalStoragePermission OFF")
            result = Const.AuthorizationStatus.OFF
        }
        return result
    }

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun getNetworkConnection(): Int {
        var result: Int
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val nw = connectivityManager.activeNetwork
        // A null capabilities object, as when no network is active, is the only case that leads to
        // OFF.
        val actNw = connectivityManager.getNetworkCapabilities(nw)
        if (actNw != null) {
            // Wi-Fi, cellular and any other transport all map to ON; the branches differ only in
            // the debug message.
            if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                Logger.logDebug(tag, "NetworkConnection Wifi ON")
                result = Const.AuthorizationStatus.ON
            } else if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                Logger.logDebug(tag, "NetworkConnection Mobile ON")
                result = Const.AuthorizationStatus.ON
            } else {
                Logger.logDebug(tag, "NetworkConnection Others ON")
                result = Const.AuthorizationStatus.ON
            }
        } else {
            Logger.logDebug(tag, "NetworkConnection OFF")
            result = Const.AuthorizationStatus.OFF
        }
        return result
    }

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun getUsbPermission(): Int {
        var result = 0
        // This permission name is checked like any manifest permission, and a name the app does
        // not hold gives a nonzero code and OFF.
        result += isPermissionChecked("com.android.UsbPeripheral.USB_PERMISSION")
        if (result == 0) {
            Logger.logDebug(tag, "USB ON")
            result = Const.AuthorizationStatus.ON
        } else {
            Logger.logDebug(tag, "USB OFF")
            result = Const.AuthorizationStatus.OFF
        }
        return result
    }

    /*
     * Private methods
     */
    private fun isPermissionChecked(checkTarget: String): Int {
        // Returns the raw grant code rather than a Boolean, so callers can add several checks
        // together and test the total against 0.
        return context.checkSelfPermission(checkTarget)
    }
}
