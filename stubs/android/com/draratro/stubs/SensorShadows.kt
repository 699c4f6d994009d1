// Robolectric shadows for the motion-sensor stand-in (MotionSensor.kt); they are part of it. They
// hand the sensor what the phone does over Bluetooth that Robolectric's own shadows keep to
// themselves: bonding, the link's encryption, writes, notification registration and a
// disconnect that, as on a device, answers later instead of inside the call.
package com.draratro.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt

@Implements(BluetoothDevice::class)
class SensorDeviceShadow : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var device: BluetoothDevice

    @Implementation
    override fun createBond(): Boolean = MotionSensor.find(device.address)?.bond() ?: super.createBond()

    @Implementation
    protected fun isEncrypted(): Boolean = MotionSensor.find(device.address)?.isEncrypted == true
}

@Implements(BluetoothGatt::class)
class SensorGattShadow : ShadowBluetoothGatt() {
    @RealObject
    private lateinit var gatt: BluetoothGatt

    private val sensor get() = MotionSensor.find(gatt.device.address)

    @Implementation
    override fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enable: Boolean): Boolean {
        sensor?.registerNotification(characteristic.uuid, enable)
        // Always reports success, even when no sensor matches the device, whereas Android's
        // BluetoothGatt returns false when it cannot set the notification state, for example when
        // the Bluetooth service is unavailable.
        return true
    }

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        val result = super.writeCharacteristic(characteristic, value, writeType)
        sensor?.received(characteristic.uuid, value.copyOf())
        return result
    }

    @Implementation
    override fun writeDescriptor(descriptor: BluetoothGattDescriptor, value: ByteArray): Int {
        val result = super.writeDescriptor(descriptor, value)
        sensor?.descriptorWritten(descriptor.characteristic.uuid, value)
        return result
    }

    @Implementation
    override fun disconnect() {
        sensor?.disconnect(gatt) ?: super.disconnect()
    }

    @Implementation
    override fun close() {
        super.close()
        sensor?.close(gatt)
    }
}
