/*
 * Base class for finding, bonding and connecting Bluetooth sensors on Android; subclasses supply
 * discovery, the per-address connection objects and the start, stop and disconnect operations.
 * Devices move between two lists: candidates whose names pass DEVICE_FILTER, and connected
 * sensors. A main-looper handler moves addresses between these lists as connection messages arrive
 * and forwards results to MocopiInterfaceManager. Bonding must come before connecting, because
 * connectSensor refuses unbonded devices. The subclass must set bluetoothAdapter before
 * createBond, connectSensor or isBondedSensor run, since these read the lateinit field.
 */
package com.draratro.mocopilibrary.network

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message

import com.draratro.mocopilibrary.Const
import com.draratro.mocopilibrary.Logger
import com.draratro.mocopilibrary.MocopiInterface
import com.draratro.mocopilibrary.MocopiInterfaceManager
import com.draratro.mocopilibrary.annotation.MocopiLibraryAPI
import com.draratro.mocopilibrary.utility.Permission

import java.util.concurrent.locks.ReentrantLock

@MocopiLibraryAPI
abstract class MocopiBluetoothManager {
    protected open val tag = "MocopiBluetoothManager"
    protected open lateinit var context : Context
    var rawDataFlagTmp = false
    /**
     * Both constructors set these two fields from their arguments; nothing else in this class
     * writes them.
     */
    var buildTargetTmp = 0

    /**
     * Filled only by addToNotConnectedSensorList. createBond and connectSensor search it before
     * asking the adapter for a device.
     */
    protected open val notConnectedSensorList = ArrayList<BluetoothDevice>()
    /**
     * Private, so subclasses change it only through the add and remove helpers; the CONNECTED
     * branch checks membership first so a repeated message does not add a second entry.
     */
    private val connectedSensorList = ArrayList<BluetoothDevice>()
    protected open var isScanning = false
    protected val lock = ReentrantLock()
    /**
     * Maps a sensor address to the System.currentTimeMillis() of its last LOST message;
     * activateSensor copies this value into the connection before reconnecting.
     */
    protected val disconnectedTimeList: MutableMap<String, Long> = mutableMapOf()

    /**
     * Runs on the main looper, so every list change made by these messages happens on one thread,
     * one message at a time.
     */
    protected open val handler: Handler = object : Handler(Looper.getMainLooper()) {
        @SuppressLint("HandlerLeak", "MissingPermission")
        override fun handleMessage(msg: Message) {
            // Null when the message carries no address; the branches below each handle that case
            // their own way.
            val address = msg.data.getString(MocopiSensorConnection.SensorPairMessageKey.DEVICE_ADDRESS)
            when (msg.what) {
                // Sensor connected
                MocopiSensorConnection.SensorPairMessageType.CONNECTED -> {
                    if (!address.isNullOrEmpty() && !containsConnectedSensorList(address)) {
                        removeFromNotConnectedSensorList(address)
                        // addToConnectedSensorList skips a device whose name matches no
                        // DEVICE_FILTER prefix, yet onSensorConnected is still reported for it.
                        addToConnectedSensorList(getBluetoothDevice(address))
                        MocopiInterfaceManager.onSensorConnected(address)
                    }
                    // Runs for every CONNECTED message, even when the address was missing or
                    // already listed.
                    clearUnusedSensorConnection()
                }
                // Connection failed
                MocopiSensorConnection.SensorPairMessageType.CONNECT_FAIL -> {
                    clearUnusedSensorConnection()
                    if (!address.isNullOrEmpty()) MocopiInterfaceManager.onSensorConnectionFailed(address, Const.SensorConnectionErrorCode.CONNECTION_FAILED)
                }
                // Sensor disconnected
                MocopiSensorConnection.SensorPairMessageType.LOST -> {
                    clearUnusedSensorConnection()
                    // This branch requires the LOST message to carry an address; the recorded time
                    // is later used by activateSensor for the same address.
                    removeFromConnectedSensorList(address!!)
                    disconnectedTimeList[address] = System.currentTimeMillis()
                }
                // Connection failed
                MocopiSensorConnection.SensorPairMessageType.REMOVED_PAIRING_KEY -> {
                    clearUnusedSensorConnection()
                    if (!address.isNullOrEmpty()) MocopiInterfaceManager.onSensorConnectionFailed(address, Const.SensorConnectionErrorCode.REMOVED_PAIRING_KEY)
                }
            }
        }
    }

    protected open lateinit var bluetoothManager: BluetoothManager
    protected open lateinit var bluetoothAdapter: BluetoothAdapter


    @MocopiLibraryAPI
    constructor(context: Context, rawDataFlag: Boolean, buildTarget: Int){
        this.context = context
        rawDataFlagTmp = rawDataFlag
        buildTargetTmp = buildTarget
    }

    /**
     * Replaces the shared listener in MocopiInterfaceManager, including with null by default; the
     * other constructor leaves it untouched.
     */
    @MocopiLibraryAPI
    constructor(context: Context, mocopiInterface: MocopiInterface? = null, rawDataFlag: Boolean, buildTarget: Int) {
        this.context = context
        rawDataFlagTmp = rawDataFlag
        buildTargetTmp = buildTarget
        MocopiInterfaceManager.mocopiInterface = mocopiInterface
    }

    abstract fun Initialize(rawDataFlag: Boolean, buildTarget: Int)

    abstract val broadcastReceiver: BroadcastReceiver

    /**
     * Reports each check through its own callback with true only when the status is ON. The
     * Bluetooth permission is checked only on Android 12 (S) and later, so earlier versions get
     * three callbacks instead of four.
     */
    protected fun PermissionCheck() {

        // Check of the Bluetooth Setting
        if (Permission(context).getBluetoothSetting() == Const.AuthorizationStatus.ON) {
            MocopiInterfaceManager.onBluetoothSettingChecked(true)
        } else {
            MocopiInterfaceManager.onBluetoothSettingChecked(false)
        }

        // Check of the Location Setting
        if (Permission(context).getLocationSetting() == Const.AuthorizationStatus.ON) {
            MocopiInterfaceManager.onLocationSettingChecked(true)
        } else {
            MocopiInterfaceManager.onLocationSettingChecked(false)
        }

        // Check of the Bluetooth Permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (Permission(context).getBluetoothPermission() == Const.AuthorizationStatus.ON) {
                MocopiInterfaceManager.onBluetoothPermissionChecked(true)
            } else {
                MocopiInterfaceManager.onBluetoothPermissionChecked(false)
            }
        }

        // Check of the Location Permission
        if (Permission(context).getLocationPermission() == Const.AuthorizationStatus.ON) {
            MocopiInterfaceManager.onLocationPermissionChecked(true)
        } else {
            MocopiInterfaceManager.onLocationPermissionChecked(false)
        }
    }

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    abstract fun startDiscovery(): Boolean

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    abstract fun stopDiscovery(): Boolean

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun createBond(address: String): Boolean {
        var result = false
        var sensorName = ""
        try {
            // Prefers a discovered candidate, then falls back to the adapter's device unless that
            // address is already connected; a null result reaches the run block, which throws
            // "Sensor not found" into the outer catch.
            val sensor = notConnectedSensorList.firstOrNull { it.address == address }
                ?: getBluetoothDevice(address).takeIf { !containsConnectedSensorList(it.address) }

            sensor?.let { device ->

                sensorName = device.name

                var sensorConnection = getSensorConnection(address)

                // A freshly created connection skips the already-bonded check. If createConnection
                // returns null, the !! below throws and the method returns false.
                if (sensorConnection == null) {
                    sensorConnection = createConnection()
                } else if (sensorConnection.state == MocopiSensorConnection.SensorState.BONDING) {
                    Logger.logWarning(tag, Logger.Bluetooth.FAILED_BOND_ALREADY, "Failed because bonding is already in progress(sensorName: $sensorName)")
                    // Reports success, since an earlier call already started bonding for this
                    // address.
                    return true
                } else if (isBondedSensor(address)) {
                    Logger.logWarning(tag, Logger.Bluetooth.FAILED_BOND_ALREADY, "Failed because bonding is already done(sensorName: $sensorName)")
                    return false
                }

                // Set before createBond so that a repeated call and the timeout thread both see
                // bonding under way.
                sensorConnection!!.state = MocopiSensorConnection.SensorState.BONDING
                sensorConnection.sensorAddress = address
                sensorConnection.sensorName = device.name

                result = try {
                    device.createBond()
                } catch (e: Exception) {
                    // Not left BONDING, so a later createBond tries again.
                    sensorConnection.state = MocopiSensorConnection.SensorState.NONE
                    throw e
                }

                // The thread polls once per second for BONDING_WAIT_COUNT rounds and stops as soon
                // as anything moves the state away from BONDING. Only a state still BONDING after
                // the last round counts as a timeout, which resets the state to NONE and reports
                // BONDING_FAILED.
                if(result){

                    // Gives up bonding when it is still in progress after 60 seconds
                    sensorConnection.createBondThread = object : Thread() {
                        override fun run() {
                            try {
                                for(i in 0 until Const.BONDING_WAIT_COUNT){
                                    sleep(1000)

                                    if(sensorConnection!!.state != MocopiSensorConnection.SensorState.BONDING){
                                        return
                                    }
                                }
                                Logger.logWarning(tag, Logger.Bluetooth.FAILED_BOND_TIMEOUT, "Bonding Failed due to time limit exceeded(sensorName: $sensorName)")
                                sensorConnection!!.state = MocopiSensorConnection.SensorState.NONE
                                MocopiInterfaceManager.onSensorConnectionFailed(device.address, Const.SensorConnectionErrorCode.BONDING_FAILED)
                            }catch(e: InterruptedException){
                                Logger.logInfo(tag, "Bonding process interrupted(sensorName: $sensorName)")
                            }
                        }
                    }
                    // Kept on the connection so other code holding it can interrupt the wait.
                    sensorConnection.createBondThread!!.start()
                } else {
                    Logger.logWarning(tag, Logger.Bluetooth.FAILED_BOND_SETTING, "Failed to start bonding(sensorName: $sensorName)")
                    sensorConnection.state = MocopiSensorConnection.SensorState.NONE
                }
            } ?: run {
                throw Exception("Sensor not found : $address")
            }

        } catch (e: Exception) {
            Logger.logError(tag, Logger.Bluetooth.FAILED_BOND_SETTING,"Create bond failed(sensorName: $sensorName, e: $e)")
            // result is still false here, because it is only assigned when device.createBond()
            // returns normally.
            return result
        }
        Logger.logInfo(tag,"Create bond Success(sensorName: $sensorName)")
        return result
    }

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun connectSensor(address: String):Boolean {

        var checkConnected = false

        // isConnected is subclass-defined; a sensor it reports as connected is rejected without a
        // callback.
        if (isConnected(address)) {
            Logger.logWarning(tag, Logger.Bluetooth.FAILED_CONNECT_ALREADY, "Already connected(sensorAddress: $address)")
            return false
        }

        try {
            val sensor = notConnectedSensorList.firstOrNull { it.address == address }
                ?: getBluetoothDevice(address).takeIf { !containsConnectedSensorList(it.address) }

            checkConnected = if (sensor != null) {
                if (isBondedSensor(address)) {
                    activateSensor(sensor)
                } else {
                    MocopiInterfaceManager.onSensorConnectionFailed(address, Const.SensorConnectionErrorCode.NOT_BONDED)
                    Logger.logWarning(tag, Logger.Bluetooth.FAILED_CONNECT_ERROR, "sensor not bonded(sensorAddress: $address)")
                    false
                }
            } else {
                Logger.logWarning(tag, Logger.Bluetooth.FAILED_CONNECT_NOT_FOUND_SENSOR, "Sensor not found(sensorAddress: $address)")
                MocopiInterfaceManager.onSensorConnectionFailed(address, Const.SensorConnectionErrorCode.NOT_FOUND_SENSOR)
                false
            }

        } catch (e: Exception) {
            Logger.logError(tag, Logger.Bluetooth.FAILED_CONNECT_ERROR, "Not connected(sensorAddress: $address, e: $e)")
            // checkConnected stays false, so callers get both this callback and a false return.
            MocopiInterfaceManager.onSensorConnectionFailed(address, Const.SensorConnectionErrorCode.CONNECTION_FAILED)
        }

        return checkConnected
    }


    @SuppressLint("MissingPermission")
    private fun activateSensor(sensor: BluetoothDevice): Boolean {
        try {
            // This try covers creating and starting the thread. An exception inside the thread
            // body, such as no connection while Bluetooth is off, is reported by its own catch.
            Thread{
                try {
                    // Reuses a connection the subclass considers connectable for this address,
                    // otherwise makes a new one. A null from createConnection is turned into an
                    // exception handled by the catch below.
                    var sensorConnection = getConnectableSensorConnection(sensor.address)
                    if(sensorConnection == null){
                        sensorConnection = createConnection() ?: throw Exception("Sensor connection could not get.")
                    }
                    // connect is called only from state NONE; a connection in any other state is
                    // left alone and nothing is reported.
                    if (sensorConnection.state == MocopiSensorConnection.SensorState.NONE){
                        sensorConnection.sensorName = sensor.name
                        // Copies the time of the last LOST message for this address, if there was
                        // one, so the connection knows when the sensor dropped.
                        if(disconnectedTimeList[sensor.address] != null){
                            sensorConnection.disconnectedTime = disconnectedTimeList[sensor.address]!!
                        }
                        sensorConnection.connect(sensor)
                    }
                } catch (e: Exception) {
                    Logger.logError(tag, Logger.Bluetooth.FAILED_CONNECT_CREATE_THREAD, "Failed to start sensor connection(sensorName: ${sensor.name}, e: $e)")
                    MocopiInterfaceManager.onSensorConnectionFailed(sensor.address, Const.SensorConnectionErrorCode.CONNECTION_FAILED)
                }
            }.start()
        } catch (e: Exception) {
            Logger.logError(
                tag,
                Logger.Bluetooth.FAILED_CONNECT_CREATE_THREAD,
                "Failed to create thread for sensor connection(sensorName: ${sensor.name}, e: $e)"
            )
            MocopiInterfaceManager.onSensorConnectionFailed(sensor.address,
                Const.SensorConnectionErrorCode.CONNECTION_FAILED
            )
            return false
        }

        return true
    }


    @MocopiLibraryAPI
    abstract fun cancelSensorConnecting(address: String): Boolean

    @MocopiLibraryAPI
    abstract fun disconnectSensor(address: String): Boolean

    @MocopiLibraryAPI
    abstract fun startSensor(address: String): Boolean

    @MocopiLibraryAPI
    abstract fun stopSensor(address: String): Boolean


    /**
     * createBond uses this to tell a new bond from one in progress; null means no connection
     * exists yet for the address.
     */
    abstract fun getSensorConnection(address: String): MocopiSensorConnection?

    abstract fun getConnectableSensorConnection(address: String): MocopiSensorConnection?

    abstract fun clearUnusedSensorConnection()

    @MocopiLibraryAPI
    abstract fun isConnected(address: String): Boolean

    @MocopiLibraryAPI
    abstract fun connectedSensorCount(): Int

    @SuppressLint("MissingPermission")
    fun isBondedSensor(address: String): Boolean {
        var isBonded = false
        val bondedSensors = bluetoothAdapter.bondedDevices
        if (!bondedSensors.isEmpty()) {
            isBonded = bondedSensors.any { it.address == address }
        }
        return isBonded
    }

    /**
     * BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed address;
     * createBond and connectSensor catch it in their try blocks.
     */
    protected fun getBluetoothDevice(address: String): BluetoothDevice = bluetoothAdapter.getRemoteDevice(address)

    @SuppressLint("MissingPermission")
    protected fun addToNotConnectedSensorList(sensor: BluetoothDevice): Boolean {
        var result = false
        if (isPermittedSensor(sensor.name)) {
            notConnectedSensorList.add(sensor)
            result = true
        }
        return result
    }

    protected fun removeFromNotConnectedSensorList(sensor: BluetoothDevice) {
        removeFromNotConnectedSensorList(sensor.address)
    }

    protected fun removeFromNotConnectedSensorList(address: String) {
        // Removes every entry with this address, so duplicates added earlier go together.
        notConnectedSensorList.removeIf { it.address == address }
    }

    protected fun containsNotConnectedSensorList(address: String) = notConnectedSensorList.any { it.address == address }

    @SuppressLint("MissingPermission")
    protected fun addToConnectedSensorList(sensor: BluetoothDevice): Boolean {
        var result = false
        if (isPermittedSensor(sensor.name)) {
            connectedSensorList.add(sensor)
            result = true
        }
        return result
    }

    protected fun removeFromConnectedSensorList(address: String) {
        connectedSensorList.removeIf { it.address == address }
    }

    protected fun containsConnectedSensorList(address: String) = connectedSensorList.any { it.address == address }

    private fun isPermittedSensor(sensor_name: String): Boolean {
        // A prefix match: with a filter of ["ab"], the names "abc" and "ab" pass and "xab" fails;
        // an empty filter permits no sensor.
        return Const.DEVICE_FILTER.any { sensor_name.startsWith(it) }
    }

    /**
     * May return null; createBond and activateSensor both treat null as a failed attempt.
     */
    abstract fun createConnection(): MocopiSensorConnection?



}
