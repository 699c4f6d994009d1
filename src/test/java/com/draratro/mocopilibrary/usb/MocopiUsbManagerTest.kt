package com.draratro.mocopilibrary.usb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Looper
import com.draratro.mocopilibrary.Callbacks
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class MocopiUsbManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val callbacks = Callbacks().register()
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val accessory = UsbAccessory("PC", "mocopi", "desc", "1.0", "uri", "serial")

    /** The file Robolectric's UsbManager opens as the accessory: what the PC side sends. */
    private val accessoryFile: File = RuntimeEnvironment.getTempDirectory()
        .createIfNotExists("usb-accessory").toFile().resolve("usb-accessory-file")

    @Test
    fun commandsAreReadAndDataIsSent() {
        // A pipe stands for the link: a read waits for data, as on a device, and what is sent comes back.
        assertEquals(0, ProcessBuilder("mkfifo", accessoryFile.path).start().waitFor())
        shadowOf(usbManager).setAttachedUsbAccessory(accessory)
        shadowOf(usbManager).grantPermission(accessory)
        val usb = MocopiUsbManager(context)

        assertTrue(usb.open())
        usb.sendData("PING".toByteArray())
        assertArrayEquals("PING".toByteArray(), callbacks.await("onReceivedCommandData")[0] as ByteArray)
        usb.close()
        assertTrue(callbacks.of("onUsbDisconnectedFromPc").isEmpty())
    }

    @Test
    fun openWithoutAccessoryOrPermissionAndAFailedSend() {
        val usb = MocopiUsbManager(context)
        assertFalse(usb.open())

        shadowOf(usbManager).setAttachedUsbAccessory(accessory)
        assertFalse(usb.open())
        // The system's answer: it fills in the PendingIntent handed to requestPermission.
        val request = PendingIntent.getBroadcast(
            context, 0, Intent("com.android.UsbPeripheral.USB_PERMISSION").setPackage(context.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE
        )
        for (granted in listOf(false, true)) {
            request.send(context, 0, Intent().putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf(listOf(false), listOf(true)), callbacks.of("onRequestedUsbPermission"))

        // The PC ends the link after one command: the reader reports it and closes.
        accessoryFile.writeBytes("BYE".toByteArray())
        shadowOf(usbManager).grantPermission(accessory)
        assertTrue(usb.open())
        callbacks.await("onUsbDisconnectedFromPc")
        assertFalse(usb.hasUsbPermission())

        // A device that refuses every write: the PC side is gone.
        accessoryFile.delete()
        Files.createSymbolicLink(accessoryFile.toPath(), Paths.get("/dev/full"))
        assertTrue(usb.open())
        usb.sendData("PONG".toByteArray())
        assertEquals(2, callbacks.of("onUsbDisconnectedFromPc").size)
        assertFalse(usb.hasUsbPermission())
    }
}
