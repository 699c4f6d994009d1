package com.draratro.mocopilibrary.usb

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.ParcelFileDescriptor
import com.draratro.mocopilibrary.Const
import com.draratro.mocopilibrary.Logger
import com.draratro.mocopilibrary.MocopiInterfaceManager
import com.draratro.mocopilibrary.annotation.MocopiLibraryAPI
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Class that handles USB communication.
 *
 * @param context Specify the context to use to collect USB information.
 *
 * @attribute tag Set the class name.
 * @property context Specify the context to use to collect USB information.
 */
@MocopiLibraryAPI
class MocopiUsbManager(private val context: Context) {

    val tag: String = this::class.java.simpleName
    /**
     * The PendingIntent and the IntentFilter both use this action, so the receiver only gets the
     * permission result while the two strings match.
     */
    private val actionUsbPermission = "com.android.UsbPeripheral.USB_PERMISSION"

    private val usbManager: UsbManager
    private var usbAccessory: UsbAccessory? = null
    private var fileDescriptor: ParcelFileDescriptor? = null
    private var usbIn: FileInputStream? = null
    private var usbOut: FileOutputStream? = null
    private var receiveDataThread: Thread? = null

    private var isRegisteredIntent = false

    private var isDisconnected = false

    init {
        usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    }

    /**
     * USB information
     *
     * @return The processing result is returned as a boolean type and true is returned for success, false for failure.
     */
    @MocopiLibraryAPI
    fun open(): Boolean {
        var result = false

        // Check USB accessory
        val accessoryList = usbManager.accessoryList
        // Only the first listed accessory is used. It is kept in a field so requestUsbPermission
        // and hasUsbPermission act on the same one.
        usbAccessory = accessoryList?.firstOrNull()
        if (usbAccessory == null) {
            Logger.logWarning(tag, Const.UsbStatus.ERROR_USB_ACCESSORY_OPEN_FAILED, "No USB accessory")
            return result
        }
        Logger.logInfo(tag, "Connected USB device : ${usbAccessory!!.model}")

        // Check USB permission
        if (usbManager.hasPermission(usbAccessory)) {
            // Open the accessory
            result = openAccessory(usbAccessory)
        } else {
            // Request USB permission
            requestUsbPermission()
        }

        // Also false when permission was only requested. The answer arrives later through
        // usbReceiver and onRequestedUsbPermission, and open must be called again to start
        // reading.
        return result
    }

    /**
     * Close USB.
     *
     */
    @MocopiLibraryAPI
    @Synchronized
    fun close() {
        closeAccessory()
        // After this, requestUsbPermission and hasUsbPermission report a null accessory until the
        // next open.
        this.usbAccessory = null
        // The permission receiver is released too. The next permission request registers it again.
        if (isRegisteredIntent) {
            context.unregisterReceiver(this.usbReceiver)
            isRegisteredIntent = false
        }
    }

    /**
     * @suppress
     * Request USB permission.
     *
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag", "InlinedApi")
    @MocopiLibraryAPI
    fun requestUsbPermission() {
        // USB accessory check
        if (usbAccessory == null) {
            Logger.logError(tag, Const.UsbStatus.ERROR_USB_ACCESSORY_OPEN_FAILED, "USB accessory is null")
            return
        }

        // Requesting USB permissions (Broadcast)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(actionUsbPermission).setPackage(context.packageName),
            PendingIntent.FLAG_MUTABLE
        )
        // The receiver is registered once until close. Repeated permission requests reuse it.
        if (!isRegisteredIntent) {
            // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from sending this
            // action to the receiver. Older versions take no flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                context.registerReceiver(
                    this.usbReceiver,
                    IntentFilter(actionUsbPermission),
                    Context.RECEIVER_NOT_EXPORTED
                )
            else
                context.registerReceiver(this.usbReceiver, IntentFilter(actionUsbPermission))
            isRegisteredIntent = true
        }
        usbManager.requestPermission(usbAccessory, pendingIntent)
    }

    /**
     * Check for USB permissions.
     *
     */
    @MocopiLibraryAPI
    fun hasUsbPermission(): Boolean {
        // USB accessory check
        if (usbAccessory == null) {
            Logger.logError(tag, Const.UsbStatus.ERROR_USB_ACCESSORY_OPEN_FAILED, "USB accessory is null")
            return false
        }

        return usbManager.hasPermission(usbAccessory)
    }

    /**
     * Callback when USB permission is requested.
     *
     */
    private val usbReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Check USB permissions
            if (actionUsbPermission == intent.action) {
                // A missing extra counts as denied.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    // USB permission successfully acquired
                    MocopiInterfaceManager.onRequestedUsbPermission(result = true)
                } else {
                    // USB permission could not be obtained
                    MocopiInterfaceManager.onRequestedUsbPermission(result = false)
                }
            }
        }
    }

    /**
     * Open UsbAccessory.
     *
     * @param usbAccessory Accessory object of the connected origin.
     * @return The processing result is returned as a boolean type, true for success, false for failure.
     */
    private fun openAccessory(usbAccessory: UsbAccessory?): Boolean {
        // USB accessory check
        if (usbAccessory == null) {
            Logger.logError(tag, Const.UsbStatus.ERROR_USB_ACCESSORY_OPEN_FAILED, "USB accessory is null")
            return false
        }

        // The previous descriptor and reader thread are released first, so only one thread reads
        // from one descriptor.
        closeAccessory()

        // Open an accessory
        fileDescriptor = usbManager.openAccessory(usbAccessory)
        if (fileDescriptor == null) {
            Logger.logError(tag, Const.UsbStatus.ERROR_USB_ACCESSORY_OPEN_FAILED, "Could not open USB accessory")
            return false
        }

        fileDescriptor?.let {
            val fd = it.fileDescriptor
            // Both streams wrap the same descriptor and are not closed on their own.
            // closeAccessory closes the descriptor instead.
            usbIn = FileInputStream(fd)
            usbOut = FileOutputStream(fd)
        }

        // Start the data-receiving thread.
        if (receiveDataThread != null) {
            stopReceiveDataThread()
        }
        startReceiveDataThread()

        return true
    }

    /**
     * Close UsbAccessory.
     *
     */
    private fun closeAccessory() {
        try {
            // Stop data receiving thread.
            stopReceiveDataThread()

            // The thread is interrupted before the descriptor is closed.
            fileDescriptor?.close()
        } catch (e: Exception) {
            Logger.logInfo(tag, e.message.toString())
        } finally {
            // Cleared even when close throws, so the next open starts from a null descriptor and
            // sendData no longer writes to the closed one.
            fileDescriptor = null
            usbIn = null
            usbOut = null
        }
    }

    /**
     * Send data.
     *
     * @param bytes Sending data.
     */
    @MocopiLibraryAPI
    fun sendData(bytes: ByteArray) {
        // Send data.
        try {
            // Does nothing while no accessory is open, because usbOut is null until open and
            // after close.
            usbOut?.write(bytes)
        } catch (e: IOException) {
            e.printStackTrace()
            Logger.logWarning(
                tag,
                Const.UsbStatus.ERROR_SEND_DATA_IO_EXCEPTION,
                "SendData: IO error"
            )
            // Executes close processing.
            close()
            MocopiInterfaceManager.onUsbDisconnectedFromPc()
        }
    }

    /**
     * Reception data.
     *
     * @return Reception data is returned as the ByteArray type.
     */
    @MocopiLibraryAPI
    fun receiveData(): ByteArray? {

        // At most 256 bytes per read. Longer messages arrive over several calls.
        val bytes = ByteArray(256)
        val readSize = try {
            usbIn?.read(bytes)
        } catch (e: IOException) {
            Logger.logWarning(tag, Const.UsbStatus.ERROR_RECEIVED_DATA_IO_EXCEPTION, "ReceiveData IOException: ${e.message}")
            // Null marks an I/O failure. The reader loop then closes and reports the disconnect.
            return null
        }
        // -1 is the end of the stream: the PC has closed the link, as with an I/O failure.
        if (readSize == -1) {
            return null
        }
        // The copy is trimmed to the bytes actually read. A null stream gives an empty array.
        return bytes.copyOf(readSize ?: 0)
    }

    /**
     * Start the data-receiving thread.
     *
     */
    private fun startReceiveDataThread() {
        receiveDataThread = Thread {
            while (Thread.currentThread().isInterrupted == false) {
                var data: ByteArray?
                try {
                    // Receiving data
                    data = receiveData()
                    if (data != null) {
                        // Callback the data received.
                        MocopiInterfaceManager.onReceivedCommandData(data)
                    } else {
                        // The link is gone. As in sendData, it is closed and reported, unless close
                        // or open already stopped this thread. Either way the thread is now
                        // interrupted, so the sleep below ends the loop.
                        if (!Thread.currentThread().isInterrupted) {
                            close()
                            MocopiInterfaceManager.onUsbDisconnectedFromPc()
                        }
                        // 空き時間のループを考慮し 1 ms スリープ
                        Thread.sleep(1)
                    }
                } catch (e: InterruptedException) {
                    Logger.logInfo(tag, "startReceiveDataThread InterruptedException: ${e.message}")
                    // Thread.sleep clears the interrupt flag when it throws, so the loop condition
                    // alone would not stop the thread; the break is needed.
                    break
                }
            }
        }
        receiveDataThread?.start()
    }

    /**
     * Stop the data-receiving thread.
     *
     */
    private fun stopReceiveDataThread() {
        // Interrupt only asks the thread to stop and does not wait for it. The field is cleared at
        // once so a new thread can be started.
        receiveDataThread?.interrupt()
        receiveDataThread = null
    }
}
