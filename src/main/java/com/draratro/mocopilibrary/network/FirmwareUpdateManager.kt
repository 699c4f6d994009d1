package com.draratro.mocopilibrary.network

import android.annotation.SuppressLint
import android.content.Context
import com.draratro.mocopilibrary.Logger
import com.draratro.mocopilibrary.annotation.MocopiLibraryAPI

/**
 * A class that performs Mocopi firmware update.
 *
 * @constructor A constructor that takes context and bluetooth manager as arguments.
 * @param context Instance of Context required for Bluetooth operation.
 * @param bluetoothManager Instance of MocopiBluetoothBleManager used for Bluetooth operations.
 */

@MocopiLibraryAPI
class FirmwareUpdateManager(private val context: Context, var bluetoothManager: MocopiBluetoothBleManager) {

    val tag = "FirmwareUpdate"

    /**
     * Get firmware version.
     *
     * @param address Mocopi sensor address
     * @return Mocopi sensor firmware version
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun getFirmwareVersion(address: String): String? {
        // The result may be null; it is logged and returned unchanged.
        val firmwareVersion: String? = bluetoothManager.getFirmwareVersion(address)
        Logger.logInfo(tag, "Get firmware version(firmwareVersion: $firmwareVersion)")
        return firmwareVersion
    }

    /**
     * Start firmware update.
     *
     * @param address Mocopi sensor address
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun startFirmwareUpdate(address: String) {
        // Delegates entirely to bluetoothManager; this class keeps no update state of its own.
        bluetoothManager.startFirmwareUpdate(address)
    }
}
