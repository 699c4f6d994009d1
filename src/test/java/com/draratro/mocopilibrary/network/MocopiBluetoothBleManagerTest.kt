/*
 * Drives MocopiBluetoothBleManager against two MotionSensor devices under Robolectric's Bluetooth
 * and checks each reported callback. It covers the setting and permission checks at construction,
 * discovery, bonding, the connection handshake, cancelling, streaming in decoded and raw modes,
 * buttons, battery, calibration and disconnection. It also covers firmware version and update
 * through FirmwareUpdateManager. Each test starts from setUp's state and uses connect() to reach a
 * stable connection before the commands it checks; tearDown leaves no scan or link for the next
 * test.
 */
package com.draratro.mocopilibrary.network

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import com.draratro.mocopilibrary.Callbacks
import com.draratro.mocopilibrary.sensor.QM_SS1
import com.draratro.stubs.MotionSensor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MocopiBluetoothBleManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val callbacks = Callbacks()
    private lateinit var sensorA: MotionSensor
    private lateinit var sensorB: MotionSensor
    private lateinit var manager: MocopiBluetoothBleManager

    @Before
    fun setUp() {
        // All three permissions and both settings are on, so the four checks in the constructor
        // each report true.
        shadowOf(context).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION
        )
        shadowOf(context.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        sensorA = MotionSensor(context, "QM-SS1 A", "AA:BB:CC:DD:00:01")
        // The second sensor's name has a different prefix, yet discovery still reports it, as the
        // discovery test shows.
        sensorB = MotionSensor(context, "PDX7001 B", "AA:BB:CC:DD:00:02")
        manager = MocopiBluetoothBleManager(context, callbacks.mocopiInterface, false, 0)
    }

    @After
    fun tearDown() {
        // Runs after every test, whether or not a sensor connected; disconnecting a sensor that
        // has no link just returns false.
        manager.stopDiscovery()
        listOf(sensorA, sensorB).forEach { manager.disconnectSensor(it.address) }
    }

    private fun connect(sensor: MotionSensor) {
        assertTrue(manager.createBond(sensor.address))
        // The awaits match on the address because, with two sensors, the other sensor's callback
        // may already be in the list.
        callbacks.await("onSensorBonded") { it[0] == sensor.address }
        assertTrue(manager.connectSensor(sensor.address))
        callbacks.await("onSensorConnected") { it[0] == sensor.address }
    }

    private fun command(sensor: MotionSensor, group: Int, id: Int) =
        sensor.commands.last { it[2] == group.toByte() && it[3] == id.toByte() }

    @Test
    fun constructionReportsTheSettingAndPermissionChecks() {
        assertEquals(listOf(true), callbacks.of("onBluetoothSettingChecked").single())
        assertEquals(listOf(true), callbacks.of("onLocationSettingChecked").single())
        assertEquals(listOf(true), callbacks.of("onBluetoothPermissionChecked").single())
        assertEquals(listOf(true), callbacks.of("onLocationPermissionChecked").single())

        // A new manager runs the checks again at construction, so after denying BLUETOOTH_CONNECT
        // its permission report is the latest entry, false.
        shadowOf(context).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        MocopiBluetoothBleManager(context, callbacks.mocopiInterface, false, 0)
        assertEquals(listOf(false), callbacks.of("onBluetoothPermissionChecked").last())
    }

    @Test
    fun discoveryFindsSensorsAndDropsOtherDevices() {
        sensorA.advertise()
        sensorB.advertise()
        // A device whose name does not pass the filter never reaches onSensorFound, which the set
        // comparison below proves.
        MotionSensor(context, "Headphones", "AA:BB:CC:DD:00:09").advertise()
        assertTrue(manager.startDiscovery())
        callbacks.await("onSensorFound") { it[0] == sensorA.address }
        callbacks.await("onSensorFound") { it[0] == sensorB.address }
        assertTrue(manager.stopDiscovery())
        assertEquals(
            setOf(listOf(sensorA.address, "QM-SS1 A"), listOf(sensorB.address, "PDX7001 B")),
            callbacks.of("onSensorFound").toSet()
        )
    }

    @Test
    fun bondingReportsBondedAndARefusalFails() {
        assertTrue(manager.createBond(sensorA.address))
        assertEquals(listOf(sensorA.address), callbacks.await("onSensorBonded"))
        // Bonding an already bonded sensor is refused and logged as a warning with status 0017 in
        // the Logger format.
        assertFalse(manager.createBond(sensorA.address))
        assertTrue((callbacks.of("onMessageWarning").last()[0] as String).startsWith("[MocopiBluetoothBleManager:0017]"))

        sensorB.bondResult = BluetoothDevice.BOND_NONE
        // A refused bond still returns true because the request was sent; the refusal arrives
        // later as onSensorConnectionFailed with status 1, and no bonded callback follows.
        assertTrue(manager.createBond(sensorB.address))
        assertEquals(listOf(sensorB.address, 1), callbacks.await("onSensorConnectionFailed"))
        assertTrue(callbacks.of("onSensorBonded").none { it[0] == sensorB.address })
    }

    @Test
    fun connectingRunsTheHandshake() {
        connect(sensorA)
        assertEquals(listOf(sensorA.address, 2), callbacks.of("onSensorConnectedStably").single())
        assertTrue(manager.isConnected(sensorA.address))
        assertEquals(1, manager.connectedSensorCount())
        assertTrue(manager.isSensorConnectedStably(sensorA.address))
        // The clock was set, the algorithm opened and the sensor started, in that order.
        val kinds = sensorA.commands.map { it[3].toInt() and 0xFF }
        // Byte 3 of each command is read unsigned, so kinds such as 0xD2 compare as 210 rather
        // than as a negative number.
        assertTrue(kinds.toString(), kinds.indexOf(0x1E) < kinds.indexOf(0xD2) && kinds.indexOf(0xD2) < kinds.indexOf(0xD6))
        // A manager built with raw mode false opens the algorithm with true.
        assertArrayEquals(QM_SS1.CreateOpenCloseAlgoCommand(true), command(sensorA, 0x18, 0xD2))
        assertArrayEquals(QM_SS1.Command.START_SENSOR_V1_15, command(sensorA, 0x18, 0xD6))
    }

    @Test
    fun connectionRefusals() {
        connect(sensorA)
        // Each refusal returns false at once: for the sensor already connected, for a sensor not
        // bonded (reported with status 2) and for a malformed address (reported with -1).
        assertFalse(manager.connectSensor(sensorA.address))
        assertFalse(manager.connectSensor(sensorB.address))
        assertEquals(listOf(sensorB.address, 2), callbacks.await("onSensorConnectionFailed"))
        assertFalse(manager.connectSensor("not an address"))
        assertEquals(listOf("not an address", -1), callbacks.await("onSensorConnectionFailed") { it[0] == "not an address" })

        // Bluetooth is off when the link would start: no connection can be made.
        val adapter = context.getSystemService(BluetoothManager::class.java).adapter
        // Marking sensorB bonded and then turning Bluetooth off lets connectSensor accept the
        // request; the failure arrives afterwards with -1.
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices + sensorB.device)
        shadowOf(adapter).setEnabled(false)
        assertTrue(manager.connectSensor(sensorB.address))
        // Matches the whole argument list because a failure for sensorB with status 2 is already
        // recorded.
        callbacks.await("onSensorConnectionFailed") { it == listOf(sensorB.address, -1) }
    }

    @Test
    fun cancellingDuringTheHandshake() {
        // The sensor ignores the connection, so the handshake stays open until it is cancelled.
        sensorA.answersConnection = false
        manager.createBond(sensorA.address)
        callbacks.await("onSensorBonded")
        manager.connectSensor(sensorA.address)
        // Cancelling only after the request has reached the sensor tests a cancel in mid-handshake
        // rather than before it.
        Callbacks.waitFor { sensorA.connectRequests > 0 }
        assertTrue(manager.cancelSensorConnecting(sensorA.address))
        assertEquals(listOf(sensorA.address, 0), callbacks.await("onCancelSensorConnecting"))
        assertFalse(manager.isConnected(sensorA.address))

        // A sensor with no connection in progress is answered with status 1 instead of 0.
        manager.cancelSensorConnecting(sensorB.address)
        assertEquals(listOf(sensorB.address, 1), callbacks.await("onCancelSensorConnecting") { it[0] == sensorB.address })
    }

    @Test
    fun streamingDecodesEachSampleUntilStopped() {
        sensorA.rotation = floatArrayOf(1f, 0f, -1f, 0.5f)
        // Half floats 0x3C00, 0xC000 and the smallest subnormal, 0x0001 (2^-24).
        sensorA.velocity = floatArrayOf(1f, -2f, 5.9604645E-8f)
        connect(sensorA)
        assertTrue(manager.setBuildTarget(1))
        assertTrue(manager.startSensor(sensorA.address))

        val first = callbacks.await("onSensorUpdated")
        assertEquals(sensorA.address, first[0])
        assertArrayEquals(floatArrayOf(1f, 0f, -1f, 0.5f), first[3] as FloatArray, 0f)
        assertArrayEquals(floatArrayOf(1f, -2f, 5.9604645E-8f), first[4] as FloatArray, 0f)
        // Argument 5 is eight times argument 4 on every axis: 1 → 8, -2 → -16, 2^-24 → 2^-21.
        assertArrayEquals(floatArrayOf(8f, -16f, 4.7683716E-7f), first[5] as FloatArray, 0f)
        Callbacks.waitFor { callbacks.of("onSensorUpdated").size >= 2 }
        val samples = callbacks.of("onSensorUpdated")
        // Successive samples are stamped 0.01 apart in argument 1.
        assertEquals(0.01, samples[1][1] as Double - samples[0][1] as Double, 1e-6)
        // The undecoded packet is delivered as well, 36 bytes per sample.
        assertEquals(36, (callbacks.await("onSensorUpdatedBle")[1] as ByteArray).size)

        assertTrue(manager.stopSensor(sensorA.address))
        // Counted before the pauses, so any update arriving after stopSensor would make the last
        // check fail.
        val received = callbacks.of("onSensorUpdated").size
        // The sensor itself stops sending.
        Thread.sleep(100)
        val sent = sensorA.packetsSent
        Thread.sleep(100)
        assertEquals(sent, sensorA.packetsSent)
        assertEquals(received, callbacks.of("onSensorUpdated").size)
    }

    @Test
    fun rawModeReportsAccelerationAndRotationRate() {
        // The third argument true selects raw mode and replaces setUp's manager; tearDown then
        // cleans up this one.
        manager = MocopiBluetoothBleManager(context, callbacks.mocopiInterface, true, 0)
        sensorA.acceleration = floatArrayOf(0f, 0.5f, 1f)
        sensorA.angularVelocity = floatArrayOf(1f, 0f, 0f)
        connect(sensorA)
        assertArrayEquals(QM_SS1.CreateOpenCloseAlgoCommand(false), command(sensorA, 0x18, 0xD2))
        manager.startSensor(sensorA.address)
        val raw = callbacks.await("onSensorUpdatedRawData")
        val acceleration = raw[2] as FloatArray
        val rotationRate = raw[3] as FloatArray
        assertEquals(24, acceleration.size)
        // Acceleration carries 24 values, and the last three are the sensor's own acceleration.
        assertArrayEquals(floatArrayOf(0f, 0.5f, 1f), acceleration.copyOfRange(21, 24), 0f)
        // Rotation rate is compared with a tolerance of 0.001.
        assertEquals(1f, rotationRate[0], 0.001f)
        // In raw mode no onSensorUpdated arrives, only the raw callback.
        assertTrue(callbacks.of("onSensorUpdated").isEmpty())
    }

    @Test
    fun buttonPressesAreReported() {
        connect(sensorA)
        sensorA.pressButton(2)
        assertEquals(listOf(sensorA.address, 2), callbacks.await("onSensorButtonPressed"))
    }

    @Test
    fun batteryLevelIsReadFromTheSensor() {
        // Refused while the sensor is not connected; after connecting, the call returns true and
        // the level arrives separately through the callback.
        assertFalse(manager.getBatteryLevel(sensorA.address))
        sensorA.batteryLevel = 64
        connect(sensorA)
        assertTrue(manager.getBatteryLevel(sensorA.address))
        assertEquals(listOf(sensorA.address, 64), callbacks.await("onSensorBatteryLevelUpdated"))
    }

    @Test
    fun calibrationParametersAndButtonNotificationsAreSent() {
        // Refused before connection; once connected, the bytes sent equal QM_SS1's command built
        // from the same three values, in group 0x01 with id 0x0A.
        assertFalse(manager.modifyCalibrationParameters(sensorA.address, 3f, 300.7f, 10f))
        connect(sensorA)
        assertTrue(manager.modifyCalibrationParameters(sensorA.address, 3f, 300.7f, 10f))
        assertEquals(listOf(sensorA.address), callbacks.await("onCalibrationParametersUpdated"))
        assertArrayEquals(QM_SS1.CreateModifyCalibrationParametersCommand(3f, 300.7f, 10f), command(sensorA, 0x01, 0x0A))

        // For the flags true, false, true, the command sent in group 0x01 with id 0x0B carries
        // 0x05 at index 4.
        assertTrue(manager.switchButtonNotify(sensorA.address, true, false, true))
        assertEquals(listOf(sensorA.address), callbacks.await("onButtonNotificationUpdated"))
        assertEquals(0x05.toByte(), command(sensorA, 0x01, 0x0B)[4])
        // Double presses are now off at the sensor.
        sensorA.pressButton(2)
        sensorA.pressButton(3)
        assertEquals(listOf(sensorA.address, 3), callbacks.await("onSensorButtonPressed"))
        assertEquals(1, callbacks.of("onSensorButtonPressed").size)
    }

    @Test
    fun disconnectsByRequestLossAndBluetoothOff() {
        connect(sensorA)
        connect(sensorB)
        assertEquals(2, manager.connectedSensorCount())
        // A requested disconnect is reported once; asking again for the same sensor returns false.
        assertTrue(manager.disconnectSensor(sensorA.address))
        assertEquals(listOf(sensorA.address), callbacks.of("onSensorDisconnected").single())
        assertFalse(manager.isConnected(sensorA.address))
        assertFalse(manager.disconnectSensor(sensorA.address))

        // A link lost on the sensor's side is reported like a requested disconnect and leaves no
        // sensor counted.
        sensorB.dropLink()
        callbacks.await("onSensorDisconnected") { it[0] == sensorB.address }
        assertEquals(0, manager.connectedSensorCount())
    }

    @Test
    fun bluetoothTurningOffDisconnectsAll() {
        connect(sensorA)
        connect(sensorB)
        // The adapter's TURNING_OFF broadcast alone disconnects every sensor, with no call on the
        // manager.
        context.sendBroadcast(
            Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF)
        )
        callbacks.await("onSensorDisconnected") { it[0] == sensorA.address }
        callbacks.await("onSensorDisconnected") { it[0] == sensorB.address }
        assertEquals(0, manager.connectedSensorCount())
    }

    @Test
    fun firmwareVersionAndUpdate() {
        val firmware = FirmwareUpdateManager(context, manager)
        // No version is known until the sensor is connected.
        assertNull(firmware.getFirmwareVersion(sensorA.address))
        connect(sensorA)
        assertEquals("1.0.0.30", firmware.getFirmwareVersion(sensorA.address))

        firmware.startFirmwareUpdate(sensorA.address)
        // The update ends with status 0 and progress 0; the 30 s limit covers transferring the
        // whole image.
        assertEquals(listOf(sensorA.address, 0, 0), callbacks.await("onSensorFirmwareUpdated", 30000) { it[1] == 0 })
        val progress = callbacks.of("onSensorFirmwareUpdated").filter { it[1] == 1 }.map { it[2] as Int }
        assertEquals(100, progress.last())
        // Progress reports with status 1 never go backwards and reach 100.
        assertEquals(progress.sorted(), progress)
        val image = context.assets.open("sensor_firmware/sensor_image.bin").use { it.readBytes() }
        // The sensor holds the asset image byte for byte, and the update ends by sending the
        // reboot command.
        assertArrayEquals(image, sensorA.firmwareImage.toByteArray())
        assertArrayEquals(QM_SS1.Command.REBOOT_SENSOR, sensorA.commands.last())
    }

    @Test
    fun firmwareUpdateRefusals() {
        val firmware = FirmwareUpdateManager(context, manager)
        firmware.startFirmwareUpdate(sensorB.address)
        // An unconnected sensor is answered with status 8 at once, before any waiting, so single()
        // sees it directly.
        assertEquals(listOf(sensorB.address, 8, 0), callbacks.of("onSensorFirmwareUpdated").single())

        // At battery level 20 the update is refused with status 3 and no image byte is written.
        sensorA.batteryLevel = 20
        connect(sensorA)
        firmware.startFirmwareUpdate(sensorA.address)
        assertEquals(listOf(sensorA.address, 3, 0), callbacks.await("onSensorFirmwareUpdated") { it[0] == sensorA.address })
        assertEquals(0, sensorA.firmwareImage.size())
    }
}
