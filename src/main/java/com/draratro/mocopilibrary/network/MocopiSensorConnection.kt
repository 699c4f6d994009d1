/*
 * Base class for one sensor's Bluetooth connection. It tracks the connection state, the sensor's
 * address and name, a disconnect time and a cancel flag, and leaves connecting, starting, stopping
 * and closing to subclasses. Subclasses report outcomes through the protected helpers and
 * connectionLost. Each of these sets the state, then posts a Message to the current handler with a
 * SensorPairMessageType code and the address in a Bundle.
 */
package com.draratro.mocopilibrary.network

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.os.Handler
import android.os.Message
import com.draratro.mocopilibrary.Logger
import com.draratro.mocopilibrary.MocopiInterfaceManager

abstract class MocopiSensorConnection(handler: Handler) {

    /**
     * The helpers below set only CONNECTED and NONE; other values arrive through state or
     * currentState.
     */
    enum class SensorState {
        NONE,
        BONDING,
        CONNECTING,
        CONNECT_FAILED,
        CONNECT_CANCEL,
        CONNECTED,
        LISTEN,
        REMOVED_PAIRING_KEY
    }

    /**
     * Used as Message.what, so the handler's receiver tells outcomes apart by these integers.
     */
    object SensorPairMessageType {
        const val CONNECTED = 0
        const val CONNECT_FAIL = 1
        const val LOST = 2
        const val REMOVED_PAIRING_KEY = 3
    }

    /**
     * Bundle keys; the helpers below fill only DEVICE_ADDRESS.
     */
    object SensorPairMessageKey {
        const val DEVICE_NAME = "device_name"
        const val DEVICE_ADDRESS = "device_address"
        const val TOAST = "toast"
        const val DEVICE_NAME_LIST = "device_name_list"
        const val DEVICE_ADDRESS_LIST = "device_address_list"
    }

    @SuppressLint("MissingPermission")
    abstract inner class ConnectionStartThread(private val sensor: BluetoothDevice) : Thread()
    {
        abstract fun checkElapsedTime(elapsedTime: Int): Boolean
        abstract fun cancel()
    }

    private val tag = MocopiSensorConnection::class.java.simpleName

    /**
     * The helpers and most properties read and write this field without a lock; only state goes
     * through the synchronized accessors.
     */
    protected var currentState = SensorState.NONE

    /**
     * Each message goes to whichever handler is set when the helper runs, so reassigning the
     * handler redirects later reports.
     */
    open var handler: Handler = handler

    protected var mocopiSensorAddress = ""
    protected var mocopiSensorName = ""
    protected var mocopiDisconnectedTime: Long = 0
    protected var isCanceled = false

    var createBondThread: Thread? = null

    var connectionCanceled: Boolean
        get() = isCanceled
        set(cancel) {
            isCanceled = cancel
        }

    /**
     * Getter and setter lock on this instance; nonSynchronizedGetState reads the same field
     * without waiting for that lock.
     */
    @get:Synchronized
    @set:Synchronized
    var state: SensorState
        get() = currentState
        set(state) {
            currentState = state
        }

    fun nonSynchronizedGetState(): SensorState = currentState

    var sensorAddress: String
        get() = mocopiSensorAddress
        set(address) {
            mocopiSensorAddress = address
        }

    var sensorName: String
        get() = mocopiSensorName
        set(name) {
            mocopiSensorName = name
        }

    /**
     * True only in NONE, which the failure, removed-key and loss helpers restore.
     */
    val isFree: Boolean
        get() = currentState == SensorState.NONE

    val isConnecting: Boolean
        get() = currentState == SensorState.CONNECTING

    /**
     * LISTEN also counts as connected, although connectionSuccess itself sets only CONNECTED.
     */
    val isConnected: Boolean
        get() = currentState == SensorState.CONNECTED || currentState == SensorState.LISTEN

    var disconnectedTime: Long
        get() = mocopiDisconnectedTime
        set(disconnectedTime) {
            mocopiDisconnectedTime = disconnectedTime
        }

    @SuppressLint("MissingPermission")
    abstract fun connect(sensor: BluetoothDevice)
    abstract fun connected()
    @SuppressLint("MissingPermission")
    abstract fun startSensor()
    @SuppressLint("MissingPermission")
    abstract fun stopSensor()
    abstract fun stopAllThread()
    abstract fun closeSensor()

    /**
     * Connection success.
     *
     * @param address Mocopi sensor address
     */
    protected fun connectionSuccess(address: String) {
        Logger.logInfo(tag, "Connection success(sensorName: $sensorName)")
        // The state changes before the message is queued, so a receiver that reads state sees
        // CONNECTED unless it has changed since.
        currentState = SensorState.CONNECTED

        val msg = handler.obtainMessage(SensorPairMessageType.CONNECTED)
        val bundle = Bundle()
        bundle.putString(SensorPairMessageKey.DEVICE_ADDRESS, address)
        msg.data = bundle
        handler.sendMessage(msg)
    }

    /**
     * Connection failed.
     *
     * @param address Mocopi sensor address
     */
    protected fun connectionFailed(address: String) {
        Logger.logWarning(tag, Logger.Bluetooth.CONNECTION_FAILED, "Connection failed(sensorName: $sensorName)")
        // This sets NONE rather than CONNECT_FAILED, so isFree is true after a failure.
        currentState = SensorState.NONE

        val m: Message = handler.obtainMessage(SensorPairMessageType.CONNECT_FAIL)
        val b = Bundle()
        b.putString(SensorPairMessageKey.DEVICE_ADDRESS, address)
        m.data = b
        handler.sendMessage(m)
    }

    /**
     * Removed pairing key.
     *
     * @param address Mocopi sensor address
     */
    protected fun removedPairingKey(address: String) {
        Logger.logWarning(tag, Logger.Bluetooth.REMOVED_PAIRING_KEY, "Removed pairing key(sensorName: $sensorName)")
        currentState = SensorState.NONE

        val m: Message = handler.obtainMessage(SensorPairMessageType.REMOVED_PAIRING_KEY)
        val b = Bundle()
        b.putString(SensorPairMessageKey.DEVICE_ADDRESS, address)
        m.data = b
        handler.sendMessage(m)
    }

    /**
     * The connection to the Mocopi sensor is lost.
     *
     * @param address Mocopi sensor address
     */
    fun connectionLost(address: String) {
        Logger.logWarning(tag, Logger.Bluetooth.CONNECTION_LOST, "Connection lost(sensorName: $sensorName)")
        currentState = SensorState.NONE
        // The interface manager gets the stored sensorAddress, while the message below carries the
        // address argument.
        MocopiInterfaceManager.onSensorDisconnected(sensorAddress)

        val m: Message = handler.obtainMessage(SensorPairMessageType.LOST)
        val b = Bundle()
        b.putString(SensorPairMessageKey.DEVICE_ADDRESS, address)
        m.data = b
        handler.sendMessage(m)

        // Threads are stopped only after the state reset and both notifications.
        stopAllThread()
    }
}
