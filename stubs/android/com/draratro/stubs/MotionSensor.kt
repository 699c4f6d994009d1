// Stand-in, for the tests and the example, for a BLE motion sensor (names starting QM-SS1 or
// PDX7001): a device that cannot be had here. It is written from what the library sends and
// expects (QM_SS1.Command, QM_SS1.Response, QM_SS1.UUID and the parsing in
// MocopiSensorBleConnection) and works through Robolectric's Bluetooth shadows and the two in
// SensorShadows.kt. It advertises, bonds, offers the sensor's GATT services, answers each command
// on its command characteristic with the response notification, streams what it measures once
// notifications are on, takes a firmware image over OTA, and can drop its link or hold back an
// answer. Response frames are 7E, a length, the payload and two CRC bytes that the library does
// not read, so they are sent as zero.
package com.draratro.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.util.Half
import com.draratro.mocopilibrary.sensor.QM_SS1
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.math.roundToInt

class MotionSensor(private val context: Context, val name: String, val address: String) {
    private val adapter = context.getSystemService(BluetoothManager::class.java).adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address)

    var batteryLevel = 80
    var firmwareVersion = "1.0.0.30"
    /** What bonding ends in: BOND_BONDED, or BOND_NONE when the pairing is refused. */
    var bondResult = BluetoothDevice.BOND_BONDED
    /** False holds back the answer to a connection, which then stays pending. */
    var answersConnection = true
    /** What the sensor measures: orientation (w, x, y, z), velocity, acceleration (g), rotation rate (rad/s). */
    @Volatile var rotation = floatArrayOf(1f, 0f, 0f, 0f)
    @Volatile var velocity = floatArrayOf(0f, 0f, 0f)
    @Volatile var acceleration = floatArrayOf(0f, 0f, 1f)
    @Volatile var angularVelocity = floatArrayOf(0f, 0f, 0f)

    /** Every command received on the command characteristic, and the firmware image received. */
    val commands = CopyOnWriteArrayList<ByteArray>()
    val firmwareImage = ByteArrayOutputStream()
    @Volatile var connectRequests = 0
    @Volatile var packetsSent = 0

    private val radio = Executors.newSingleThreadExecutor { Thread(it, "sensor $name").apply { isDaemon = true } }
    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var linked = false
    @Volatile private var streaming = false
    private val registered = ConcurrentHashMap.newKeySet<UUID>()
    @Volatile private var algorithm = true
    @Volatile private var buttonMask = 0x07
    @Volatile private var clockOffset = 0L

    private val data = characteristic(QM_SS1.UUID.SENSOR_DATA, PROPERTY_NOTIFY)
    private val response = characteristic(QM_SS1.UUID.CMD_RESPONSE, PROPERTY_NOTIFY)
    private val firmwareRevision = characteristic(FIRMWARE_REVISION, PROPERTY_READ)
    private val services = listOf(
        service(SENSOR_SERVICE, data),
        service(QM_SS1.UUID.CMD, characteristic(QM_SS1.UUID.CMD_RECEIVE, PROPERTY_WRITE), response),
        service(DEVICE_INFORMATION, firmwareRevision),
        service(
            QM_SS1.UUID.OTA,
            characteristic(QM_SS1.UUID.OTA_SEND, PROPERTY_WRITE),
            characteristic(QM_SS1.UUID.OTA_MEM_DEV, PROPERTY_WRITE),
            characteristic(QM_SS1.UUID.OTA_GPIO_MAP, PROPERTY_WRITE),
            characteristic(QM_SS1.UUID.OTA_PATCH_LEN, PROPERTY_WRITE),
            characteristic(QM_SS1.UUID.OTA_PATCH_DATA_SIZE, PROPERTY_READ).apply { value = byteArrayOf(PATCH_SIZE) },
            characteristic(QM_SS1.UUID.OTA_MTU, PROPERTY_READ).apply { value = byteArrayOf(OTA_MTU) }
        )
    )

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor(::link)
        sensors[address] = this
    }

    val isEncrypted get() = linked && device.bondState == BluetoothDevice.BOND_BONDED

    /** Shows up in the phone's BLE scans. */
    fun advertise() = shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0))

    fun pressButton(count: Int) {
        if (buttonMask shr (count - 1) and 1 == 1) radio.execute { notify(response, frame(count.toByte())) }
    }

    /** The link is lost, as when the sensor goes out of range. */
    fun dropLink() {
        linked = false
        radio.execute { deliver { callback, gatt -> callback.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED) } }
    }

    internal fun bond(): Boolean {
        setBondState(BluetoothDevice.BOND_BONDING)
        radio.execute {
            if (bondResult == BluetoothDevice.BOND_BONDED) shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
            setBondState(bondResult)
        }
        return true
    }

    private fun setBondState(state: Int) {
        shadowOf(device).setBondState(state)
        context.sendBroadcast(
            Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
        )
    }

    private fun link(newGatt: BluetoothGatt) {
        gatt = newGatt
        registered.clear()
        connectRequests++
        firmwareRevision.value = firmwareVersion.toByteArray()
        services.forEach { shadowOf(newGatt).addDiscoverableService(it) }
        if (!answersConnection) return
        radio.execute {
            linked = true
            newGatt.connect()
        }
        thread(isDaemon = true, name = "sensor $name data") { stream(newGatt) }
    }

    internal fun registerNotification(uuid: UUID, enable: Boolean) {
        if (enable) registered.add(uuid) else registered.remove(uuid)
    }

    internal fun descriptorWritten(uuid: UUID, value: ByteArray) {
        if (uuid == data.uuid) streaming = value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
    }

    internal fun disconnect(from: BluetoothGatt) {
        linked = false
        radio.execute { deliver(from) { callback, gatt -> callback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED) } }
    }

    internal fun close(from: BluetoothGatt) {
        if (gatt == from) {
            linked = false
            gatt = null
        }
    }

    internal fun received(uuid: UUID, bytes: ByteArray) {
        when (uuid) {
            UUID.fromString(QM_SS1.UUID.CMD_RECEIVE) -> {
                commands.add(bytes)
                radio.execute { answer(bytes) }
            }
            UUID.fromString(QM_SS1.UUID.OTA_SEND) -> firmwareImage.write(bytes)
        }
    }

    private fun answer(command: ByteArray) {
        if (command.size < 4 || command[0] != 0x7E.toByte()) return
        val group = command[2].toInt() and 0xFF
        val id = command[3].toInt() and 0xFF
        val ok = byteArrayOf(group.toByte(), id.toByte(), 0x02, group.toByte(), 0x00, 0x00)
        val reply = when (group to id) {
            0x18 to 0x1E -> {
                clockOffset = le64(command, 4) - System.currentTimeMillis() - RADIO_LATENCY_MS
                ok
            }
            0x18 to 0x1F -> ok + le64(clock())
            0x18 to 0xD2 -> {
                algorithm = command[4].toInt() == 1
                ok
            }
            // Start: from firmware 1.0.0.30 (command flag 0x11) the answer carries the calibration.
            0x18 to 0xD6 -> if (command[4].toInt() == 0x11) ok + CALIBRATION else ok
            0x09 to 0x02 -> ok + batteryLevel.toByte()
            0x01 to 0x0A -> ok
            0x01 to 0x0B -> {
                buttonMask = command[4].toInt()
                ok
            }
            else -> return
        }
        notify(response, frame(*reply))
    }

    /** The sensor's clock in ms, set by SET_RTC_MS. */
    private fun clock() = System.currentTimeMillis() + clockOffset

    private fun stream(linkGatt: BluetoothGatt) {
        while (gatt == linkGatt) {
            Thread.sleep(20)
            if (linked && streaming) {
                notify(data, if (algorithm) motionPacket() else rawPacket())
                packetsSent++
            }
        }
    }

    /** Two samples 10 ms apart: timestamp (ns), 8 quaternion parts × 8192, 6 half-float velocities. */
    private fun motionPacket(): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(le64(clock() * 1_000_000))
        repeat(2) { rotation.forEach { out.write(le16((it * 8192).roundToInt())) } }
        repeat(2) { velocity.forEach { out.write(le16(Half.toHalf(it).toInt())) } }
        return out.toByteArray()
    }

    /** Eight samples: timestamp (µs), count, then acceleration × 2048 and rotation rate × 57.3 × 16.384. */
    private fun rawPacket(): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(le64(clock() * 1000))
        out.write(le16(8))
        out.write(le16(0))
        repeat(8) {
            acceleration.forEach { out.write(le16((it * 2048).roundToInt())) }
            angularVelocity.forEach { out.write(le16((it * 57.3f * 16.384f).roundToInt())) }
        }
        return out.toByteArray()
    }

    private fun notify(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        if (linked && characteristic.uuid in registered) {
            deliver { callback, gatt -> callback.onCharacteristicChanged(gatt, characteristic, value) }
        }
    }

    private fun deliver(to: BluetoothGatt? = gatt, block: (BluetoothGattCallback, BluetoothGatt) -> Unit) {
        val current = gatt ?: return
        if (to == current) shadowOf(current).gattCallback?.let { block(it, current) }
    }

    companion object {
        private const val SENSOR_SERVICE = "91a7608d-4456-479d-b9b1-4706e8711cf8"
        private const val DEVICE_INFORMATION = "0000180a-0000-1000-8000-00805f9b34fb"
        private const val FIRMWARE_REVISION = "00002a28-0000-1000-8000-00805f9b34fb"
        private const val CCCD = "00002902-0000-1000-8000-00805f9b34fb"
        private const val PATCH_SIZE: Byte = 0x80.toByte()
        private const val OTA_MTU: Byte = 0xF0.toByte()
        private const val RADIO_LATENCY_MS = 20
        /** Calibration result 1 with nonzero offsets: calibrated. */
        private val CALIBRATION = byteArrayOf(1, 0, 0, 0, 0x41, 0, 0, 0, 0x20, 0, 0, 0, 0x10, 0, 0, 0)
        private val sensors = ConcurrentHashMap<String, MotionSensor>()

        fun find(address: String?): MotionSensor? = address?.let { sensors[it] }

        private fun frame(vararg payload: Byte) = byteArrayOf(0x7E, payload.size.toByte()) + payload + byteArrayOf(0, 0)

        private fun le16(value: Int) = byteArrayOf(value.toByte(), (value shr 8).toByte())

        private fun le64(value: Long) = ByteArray(8) { (value shr (8 * it)).toByte() }

        private fun le64(bytes: ByteArray, from: Int) = (0 until 8).fold(0L) { acc, i -> acc or ((bytes[from + i].toLong() and 0xFF) shl (8 * i)) }

        private fun service(uuid: String, vararg characteristics: BluetoothGattCharacteristic) =
            BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                characteristics.forEach { addCharacteristic(it) }
            }

        private fun characteristic(uuid: String, properties: Int) =
            BluetoothGattCharacteristic(UUID.fromString(uuid), properties, BluetoothGattCharacteristic.PERMISSION_READ).apply {
                if (properties == PROPERTY_NOTIFY) {
                    addDescriptor(BluetoothGattDescriptor(UUID.fromString(CCCD), BluetoothGattDescriptor.PERMISSION_WRITE))
                }
            }
    }
}
