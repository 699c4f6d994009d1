/*
 * Runs one recording session from start to finish, driving the library the way a Unity host would.
 * Robolectric grants Bluetooth and location, a MotionSensor advertises fixed rotation and
 * velocity, and a local DatagramSocket acts as the viewer. Every library callback passes through a
 * logging proxy into Callbacks, and the steps await those callbacks in order: folder picked,
 * sensor found, bonded, connected, recording started, six samples, recording stopped. While
 * recording is on, each sample goes out over UDP and is also appended to the BVH recording. At the
 * end the viewer drains its datagrams and the output folder is listed.
 */
package com.draratro.mocopilibrary.example

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import com.draratro.mocopilibrary.Callbacks
import com.draratro.mocopilibrary.Config
import com.draratro.mocopilibrary.MocopiInterface
import com.draratro.mocopilibrary.network.FirmwareUpdateManager
import com.draratro.mocopilibrary.network.MocopiBluetoothBleManager
import com.draratro.mocopilibrary.network.UdpManager
import com.draratro.mocopilibrary.recorder.MocopiRecorder
import com.draratro.mocopilibrary.recorder.answerFolderPicker
import com.draratro.mocopilibrary.utility.FileManager
import com.draratro.stubs.ExternalStorageProvider
import com.draratro.stubs.MotionSensor
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.nio.file.Files

/**
 * The start: plays the Unity host for one short session. Robolectric plays Android, and the
 * stand-ins in stubs/ play the sensor and the folder the user picks. Run with `mvn -B -q -Pexample test`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val app = RuntimeEnvironment.getApplication()
    private val received = Callbacks()
    @Volatile
    private var recording = false

    @Test
    fun session() {
        // Android's part: permissions granted, Bluetooth and location on, a sensor in range.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val documents = Files.createTempDirectory("example-storage").toFile()
        val pickedFolder = ExternalStorageProvider.install(documents)
        val sensor = MotionSensor(app, "QM-SS1 Example", "AA:BB:CC:DD:EE:01")
        sensor.rotation = floatArrayOf(0.7071f, 0f, 0.7071f, 0f)
        sensor.velocity = floatArrayOf(0.25f, 0f, -0.5f)
        sensor.advertise()
        // Port 0 takes any free port; the 500 ms timeout is what ends the drain loop at the end,
        // once no datagram is left.
        val viewer = DatagramSocket(0, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 500 }

        // The host's part, as Unity's C# and native plug-in do it.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        FileManager(app).initialize()
        val config = Config(app).apply { loadConfiguration() }
        // The viewer address goes through Config and a save, and UdpManager below is initialized
        // from these Config fields, so the datagrams reach this socket.
        config.viewerIp = "127.0.0.1"
        config.viewerPort = viewer.localPort
        config.saveConfiguration()
        val recorder = MocopiRecorder(app, config).apply { initialize() }
        val udp = UdpManager(app).apply { initialize(config.viewerIp!!, config.viewerPort) }
        // Every callback is printed with show() and then forwarded unchanged to received, so the
        // awaits below see it.
        val host = Proxy.newProxyInstance(MocopiInterface::class.java.classLoader, arrayOf(MocopiInterface::class.java)) { _, method, args ->
            println("${method.name}(${args?.joinToString { show(it) } ?: ""})")
            if (method.name == "onSensorUpdated" && recording) {
                // Joins the rotation (argument 3) and argument 5 into one space-separated line;
                // with the rotation set above, the first four values read 0.7071 0.0 0.7071 0.0.
                val sample = (args[3] as FloatArray).joinToString(" ") + " " + (args[5] as FloatArray).joinToString(" ")
                udp.sendUdp(sample.toByteArray())
                // The same line, ending in a newline, becomes one frame of the recording.
                recorder.postFrameData("$sample\n")
            }
            method.invoke(received.mocopiInterface, *(args ?: emptyArray()))
        } as MocopiInterface
        // false selects the non-raw mode, in which samples arrive as onSensorUpdated rather than
        // onSensorUpdatedRawData.
        val bluetooth = MocopiBluetoothBleManager(app, host, false, 0)
        val firmware = FirmwareUpdateManager(app, bluetooth)

        // Requests the BVH folder, answers the picker with the folder ExternalStorageProvider
        // installed, then waits for the library to report the selection.
        recorder.selectBvhExternalStorageUri()
        answerFolderPicker(pickedFolder)
        received.await("onRecordingBvhExternalStorageUriSelected")

        bluetooth.startDiscovery()
        // The address reported with the first found sensor is used for every later call.
        val address = received.await("onSensorFound")[0] as String
        bluetooth.stopDiscovery()
        bluetooth.createBond(address)
        received.await("onSensorBonded")
        bluetooth.connectSensor(address)
        received.await("onSensorConnected")
        println("firmware version: ${firmware.getFirmwareVersion(address)}")

        // Only the part of the preset before the MOTION keyword, which is the BVH hierarchy, is
        // passed as the recording's header.
        recorder.startRecording(app.assets.open("bvh_preset/mocopi_walk.bvh").reader().readText().substringBefore("MOTION"))
        received.await("onRecordingStatusUpdated") { it[0] == 1 }
        // Frames are forwarded only after the recorder reports status 1, and forwarding stops
        // before stopRecording, so no frame is posted outside the recording.
        recording = true
        bluetooth.startSensor(address)
        Callbacks.waitFor { received.of("onSensorUpdated").size >= 6 }
        bluetooth.stopSensor(address)
        recording = false
        recorder.stopRecording()
        // After conversion to example.bvh the recorder reports status 0, and the test awaits that
        // before reading the folder.
        recorder.convertBvh("example.bvh")
        received.await("onRecordingStatusUpdated") { it[0] == 0 }
        recorder.getBvhFileInformations()

        try {
            // Each datagram holds one sample line; the loop ends only through the socket timeout.
            while (true) {
                val packet = DatagramPacket(ByteArray(512), 512).also { viewer.receive(it) }
                println("viewer received: ${String(packet.data, 0, packet.length)}")
            }
        } catch (e: SocketTimeoutException) {
            println("viewer: no more datagrams")
        }
        println("folder: " + File(documents, "Documents").list()!!.sorted())
        bluetooth.disconnectSensor(address)
        udp.finalize()
        viewer.close()
    }

    /**
     * Arrays would otherwise print as type and hash; byte payloads are shown by size only, so
     * ByteArray(36) prints as "36 bytes".
     */
    private fun show(value: Any?): String = when (value) {
        is FloatArray -> value.contentToString()
        is ByteArray -> "${value.size} bytes"
        is Array<*> -> value.contentToString()
        is LongArray -> value.contentToString()
        else -> value.toString()
    }
}
