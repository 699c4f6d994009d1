package com.draratro.mocopilibrary.network

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import com.draratro.mocopilibrary.Const
import com.draratro.mocopilibrary.Logger
import com.draratro.mocopilibrary.MocopiInterface
import com.draratro.mocopilibrary.MocopiInterfaceManager
import com.draratro.mocopilibrary.annotation.MocopiLibraryAPI
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.thread
import kotlin.concurrent.withLock

/*******
 * Class for managing Bluetooth Low Energy (BLE) connection.
 *
 * [MocopiBluetoothBleManager] extends [MocopiBluetoothManager] and adds the BLE specific functions and parameters.
 *
 * @property broadcastReceiver This is to know the bond state of BLE.
 * @property mBLELoopTimer Timer for discover BLE periodically.
 *
 */
@MocopiLibraryAPI
class MocopiBluetoothBleManager : MocopiBluetoothManager {
    protected override val tag = "MocopiBluetoothBleManager"
    protected override lateinit var context: Context
    var mBLELoopTimer: Timer? = null

    /**
     * Structural changes and counting happen under lock. getSensorConnection and isConnected copy
     * it under lock.
     */
    private val sensorBleConnections: ArrayList<MocopiSensorBleConnection> = arrayListOf()

    /**
     * Status values passed to onCancelSensorConnecting.
     */
    object CancelSensorConnectingStatus {
        const val SUCCESS = 0
        const val FAILED = 1
    }

    override val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val sensor: BluetoothDevice?
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        sensor = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        sensor = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    }
                    if (sensor == null) return
                    // Bond changes for devices with no tracked connection are ignored.
                    val sensorConnection = getSensorConnection(sensor.address!!) ?: return
                    when (sensor.bondState) {
                        BluetoothDevice.BOND_NONE -> {
                            Logger.logDebug(tag, "Sensor bond state(${sensor.name}) = BOND_NONE")
                            // BOND_NONE while BONDING means pairing ended without a bond, so it is
                            // reported as a connection failure.
                            if (sensorConnection.state == MocopiSensorConnection.SensorState.BONDING) {
                                sensorConnection.state = MocopiSensorConnection.SensorState.NONE
                                MocopiInterfaceManager.onSensorConnectionFailed(sensor.address!!, Const.SensorConnectionErrorCode.BONDING_FAILED)
                            } else if (sensorConnection.state == MocopiSensorConnection.SensorState.CONNECTING) {
                                sensorConnection.state = MocopiSensorConnection.SensorState.REMOVED_PAIRING_KEY
                                sensorConnection.stopAllThread()
                                sensorConnection.closeSensor()
                            }
                        }

                        BluetoothDevice.BOND_BONDING -> {
                            Logger.logDebug(tag, "Sensor bond state(${sensor.name}) = BOND_BONDING")
                        }

                        BluetoothDevice.BOND_BONDED -> {
                            Logger.logDebug(tag, "Sensor bond state(${sensor.name}) = BOND_BONDED")
                            // Only a bond that this manager started (state BONDING) is reported.
                            // The sensor leaves the not-connected list and its connection returns
                            // to NONE.
                            if (sensorConnection.state == MocopiSensorConnection.SensorState.BONDING) {
                                removeFromNotConnectedSensorList(sensor)
                                sensorConnection.state = MocopiSensorConnection.SensorState.NONE
                                MocopiInterfaceManager.onSensorBonded(sensor.address!!)
                            }
                        }
                    }
                }
            }
        }
    }

    val bluetoothSettingReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val extras: Bundle? = intent.extras
                // Throws if the intent carries no extras. A missing EXTRA_STATE reads as 0, which
                // matches none of the branches below.
                val state = extras!!.getInt(BluetoothAdapter.EXTRA_STATE)
                when (state) {
                    BluetoothAdapter.STATE_OFF -> Logger.logDebug(tag, "Bluetooth state = STATE_OFF")
                    BluetoothAdapter.STATE_TURNING_OFF -> {
                        Logger.logDebug(tag, "Bluetooth state = STATE_TURNING_OFF")
                        // Every connection is set to NONE before the disconnects, so any entry
                        // still left afterwards is dropped by clearUnusedSensorConnection.
                        lock.withLock {
                            sensorBleConnections.forEach { conn ->
                                conn.state = MocopiSensorConnection.SensorState.NONE
                            }
                        }
                        disconnectSensors()
                    }

                    BluetoothAdapter.STATE_TURNING_ON -> Logger.logDebug(tag, "Bluetooth state = STATE_TURNING_ON")
                    BluetoothAdapter.STATE_ON -> Logger.logDebug(tag, "Bluetooth state = STATE_ON")
                }
            }
        }
    }

    private val mLeScanCallback: ScanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val sensor = result.device
            // Unnamed devices are skipped. Each address is reported once, and only while it is in
            // neither list.
            if (sensor.name != null && sensor.address != null) {
                if (!containsNotConnectedSensorList(sensor.address) && !containsConnectedSensorList(sensor.address)) {
                    // onSensorFound fires only when the add succeeds, so a rejected add is never
                    // reported.
                    if (addToNotConnectedSensorList(sensor)) {
                        MocopiInterfaceManager.onSensorFound(sensor.address, sensor.name)
                    }
                }
            }
        }
    }

    @MocopiLibraryAPI
    constructor(context: Context, rawDataFlag: Boolean, buildTarget: Int) : super(context, rawDataFlag, buildTarget) {
        this.context = context
        // context must be assigned before Initialize, which reads it to get services and register
        // receivers.
        this.Initialize(rawDataFlag, buildTarget)
        this.PermissionCheck()
    }

    @MocopiLibraryAPI
    constructor(context: Context, mocopiInterface: MocopiInterface? = null, rawDataFlag: Boolean, buildTarget: Int) : super(context, mocopiInterface, rawDataFlag, buildTarget) {
        this.context = context
        // The interface is set before Initialize registers receivers, so their callbacks can reach
        // it.
        MocopiInterfaceManager.mocopiInterface = mocopiInterface
        this.Initialize(rawDataFlag, buildTarget)
        this.PermissionCheck()
    }

    override fun Initialize(rawDataFlag: Boolean, buildTarget: Int) {
        // Stored in the companion object, so every instance shares these values and the latest
        // instance overwrites them.
        MocopiBluetoothBleManager.rawDataFlag = rawDataFlag
        MocopiBluetoothBleManager.buildTarget = buildTarget

        bluetoothManager = context.getSystemService(BluetoothManager::class.java)
        bluetoothAdapter = bluetoothManager.adapter
        // Fails if the Bluetooth service is not available
        context.getSystemService(Context.BLUETOOTH_SERVICE)!!

        // Bond changes drive the BONDING and CONNECTING transitions, and adapter state changes
        // trigger disconnecting on power-off.
        context.registerReceiver(broadcastReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
        context.registerReceiver(bluetoothSettingReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    /**
     * Start the Bluetooth Low Energy (BLE) discovery
     *
     * Scan results can be obtained by implementing an interface.
     *
     * @return Scan start result
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    override fun startDiscovery(): Boolean {
        try {
            // A second call while scanning keeps the existing timer and still returns true.
            if (!isScanning) {
                isScanning = true
                // Clearing the found list lets sensors already seen be reported again in this
                // scan.
                notConnectedSensorList.clear()
                mBLELoopTimer = Timer()
                // The first run is immediate, then the LE scan is stopped and started again every
                // 6000 ms on the timer's thread. Exceptions there are not caught by this try. Ticks
                // while the adapter is off do nothing.
                mBLELoopTimer!!.schedule(object : TimerTask() {
                    override fun run() {
                        if (bluetoothAdapter.isEnabled) {
                            val scanner = bluetoothAdapter.bluetoothLeScanner
                            if (isScanning) {
                                scanner.stopScan(mLeScanCallback)
                            }
                            scanner.startScan(mLeScanCallback)
                        }
                    }
                }, Const.LOOP_TIMER_DELAY, Const.LOOP_TIMER_PERIOD)
            }
        } catch (e: Exception) {
            Logger.logError(tag, Logger.Bluetooth.FAILED_DISCOVERY_SCAN, "Discovery failed(e: $e)")
            return false
        }

        Logger.logInfo(tag, "Discovery start success")
        return true
    }

    /**
     * Stop the scan that is already running
     *
     * @return Scan stop result
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    override fun stopDiscovery(): Boolean {
        try {
            if (isScanning) {
                isScanning = false
                // Cancelling the timer first keeps later ticks from starting the scan again after
                // it is stopped.
                if (mBLELoopTimer != null) {
                    mBLELoopTimer!!.cancel()
                    mBLELoopTimer = null
                }
                val scanner = bluetoothAdapter.bluetoothLeScanner
                scanner.stopScan(mLeScanCallback)
            }
        } catch (e: Exception) {
            Logger.logError(tag, Logger.Bluetooth.FAILED_DISCOVERY_STOP, "Discovery failed(e: $e)")
            return false
        }

        Logger.logInfo(tag, "Discovery stop success")
        return true
    }

    /**
     * Disconnect sensor by specifying the sensor address
     *
     * @param address The address of the sensor to disconnect
     * @return Result of sensor disconnection
     */
    @MocopiLibraryAPI
    override fun disconnectSensor(address: String): Boolean {
        val conn = getSensorConnection(address)
        // The address leaves the connected list even when no connection exists, and the call then
        // returns false.
        removeFromConnectedSensorList(address)
        if (conn != null) {
            conn.stopAllThread()
            conn.closeSensor()
            lock.withLock {
                sensorBleConnections.remove(conn)
            }
            // The disconnect time is recorded per address, and only for a connection that existed.
            disconnectedTimeList[address] = System.currentTimeMillis()
            MocopiInterfaceManager.onSensorDisconnected(address)
            return true
        }
        return false
    }

    /**
     * Send command to the sensor to start sensor data transmission
     *
     * Response to this operation can be obtained by implementing an interface.
     *
     * @param address The address of the sensor to use
     * @return Start sensor result
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    override fun startSensor(address: String): Boolean {
        val conn = getSensorConnection(address)

        if (conn != null) {
            conn.startSensor()
            return true
        }
        return false
    }

    /**
     * Send command to the sensor to stop sensor data transmission
     *
     * Response to this operation can be obtained by implementing an interface.
     *
     * @param address The address of the sensor to use
     * @return Stop sensor result
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    override fun stopSensor(address: String): Boolean {
        val conn = getSensorConnection(address)

        if (conn != null) {
            conn.stopSensor()
            return true
        }
        return false
    }

    override fun getSensorConnection(address: String): MocopiSensorBleConnection? {
        // Searches a copy of the list, taken under the lock, so adds or removes made during the
        // search don't touch the list being iterated.
        val tmpList = arrayListOf<MocopiSensorBleConnection>().apply { lock.withLock { addAll(sensorBleConnections) } }
        return tmpList.firstOrNull { (it.sensorAddress == address) }
    }

    override fun getConnectableSensorConnection(address: String): MocopiSensorBleConnection? {
        return lock.withLock {
            // Only a connection that is free and has this address can be reused, and the lookup
            // holds the lock.
            sensorBleConnections.firstOrNull { it.sensorAddress == address && it.isFree }
        }
    }

    override fun clearUnusedSensorConnection() {
        lock.withLock {
            // Drops connections with an empty address or in state NONE. It runs while holding
            // lock.
            sensorBleConnections.removeIf { it.sensorAddress == "" || it.nonSynchronizedGetState() == MocopiSensorConnection.SensorState.NONE }
        }
    }

    /**
     * Check if sensor is connected with a specific address
     *
     * @param address The address of the sensor to check
     * @return Is the sensor connected
     */
    @MocopiLibraryAPI
    override fun isConnected(address: String): Boolean {
        // Same snapshot as getSensorConnection. It is true only when a connection with this
        // address both exists and reports connected.
        val tmpList = arrayListOf<MocopiSensorBleConnection>().apply { lock.withLock { addAll(sensorBleConnections) } }
        return tmpList.firstOrNull { it.sensorAddress == address && it.isConnected } != null
    }

    /**
     * Get current count of connected sensors
     *
     * @return Number of connected sensors
     */
    @MocopiLibraryAPI
    override fun connectedSensorCount(): Int {
        return lock.withLock {
            sensorBleConnections.count { it.isConnected }
        }
    }

    override fun createConnection(): MocopiSensorBleConnection? {
        // Returns null while Bluetooth is off, so callers must handle a missing connection.
        if (!bluetoothAdapter.isEnabled) {
            return null
        }

        val connection = MocopiSensorBleConnection(handler)
        if (connection.state == MocopiSensorConnection.SensorState.NONE) {
            connection.stopAllThread()
        }

        // A new connection is registered under the lock, so later lookups by address can find it.
        lock.withLock {
            sensorBleConnections.add(connection)
        }
        return connection
    }

    /**
     * Get firmware version of a specific sensor
     *
     * @param address The address of the sensor to use
     * @return Sensor firmware version
     */
    fun getFirmwareVersion(address: String): String? {
        val conn = this.getSensorConnection(address)
        // Returns null, with a warning, when the sensor is unknown or not connected.
        if (conn != null && conn.isConnected) {
            return conn.sensorVersion
        }

        Logger.logWarning(tag, Logger.FwUpdate.FAILED_TO_CHECK_VERSION, "Failed to get firmware version")
        return null
    }

    /**
     * Start sensor firmware update
     *
     * Response to the result of this operation can be obtained by implementing the interface.
     *
     * @param address The address of the sensor to be updated
     */
    fun startFirmwareUpdate(address: String) {
        val conn = this.getSensorConnection(address)
        if (conn == null || !conn.isConnected) {
            Logger.logWarning(tag, Logger.FwUpdate.FAILED_TO_UPDATE_NOT_CONNECTED, "Sensor not connected")
            // A sensor that is not connected gets its failure through the firmware-update
            // callback, because the method returns nothing.
            MocopiInterfaceManager.onSensorFirmwareUpdated(address, Const.FirmwareUpdateStatus.ERROR_SENSOR_NOT_CONNECTED, 0)
            return
        }

        // Runs on a background thread, so the method returns at once. It polls every second until
        // fewer than 4 connections are updating.
        thread {
            while (true) {
                val firmwareUpdatCount = lock.withLock {
                    sensorBleConnections.count { it.isFirmwareUpdating }
                }

                // Wait to start firmware update while 4 or more sensors are being updated.
                if (firmwareUpdatCount >= Const.PARALLEL_UPDATE_SIZE) {
                    Thread.sleep(1000)
                } else {
                    // Start firmware update when firmwareUpdatCount is less than 4.
                    break
                }
            }
            conn.startFirmwareUpdate(context)
        }
    }

    /**
     * Get battery level of a specific sensor
     *
     * Response to the result of this operation can be obtained by implementing an interface.
     *
     * @param address The address of the sensor to be obtained
     * @return Is it able to get the battery level of the sensor
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun getBatteryLevel(address: String): Boolean {
        val conn = this.getSensorConnection(address)

        // true only means the request was sent. The level itself arrives through the interface.
        if (conn != null && conn.isConnected) {
            conn.getSensorBatteryLevel()
            return true
        }
        return false
    }

    /**
     * Abort the sensor connection
     *
     * Response to the result of this operation can be obtained by implementing an interface.
     *
     * @param address The address of the sensor to cancel connection
     * @return Is it able to cancel the connecting to the sensor
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    override fun cancelSensorConnecting(address: String): Boolean {
        // The work runs on a new thread, so the return value is always true. The outcome arrives
        // only through onCancelSensorConnecting.
        val cancelThread = object : Thread() {
            override fun run() {
                val conn = getSensorConnection(address)

                // Once the connection is marked canceled, SUCCESS is reported only if a start
                // thread exists and its cancel() does not throw.
                if (conn != null && conn.isConnecting) {
                    conn.connectionCanceled = true
                    conn.state = MocopiSensorConnection.SensorState.CONNECT_CANCEL
                    if (conn.getBleStartThread() != null) {
                        try {
                            conn.getBleStartThread()!!.cancel()
                            MocopiInterfaceManager.onCancelSensorConnecting(
                                address,
                                CancelSensorConnectingStatus.SUCCESS
                            )
                            return
                        } catch (e: Exception) {
                            Logger.logError(tag, Logger.Bluetooth.FAILED_CONNECT_ERROR, "cancel sensor connecting failed(e: $e)")
                            MocopiInterfaceManager.onCancelSensorConnecting(
                                address,
                                CancelSensorConnectingStatus.FAILED
                            )
                            return
                        }
                    }
                }

                // Also reached when the connection was marked canceled but had no start thread, so
                // it reports FAILED in that case too.
                Logger.logWarning(tag, Logger.Bluetooth.FAILED_CONNECT_ERROR, "failed to cancel, sensor is connected")
                MocopiInterfaceManager.onCancelSensorConnecting(address, CancelSensorConnectingStatus.FAILED)
            }
        }
        cancelThread.start()
        return true
    }

    /**
     * Change calibration parameter
     *
     * @param address The address of the sensor to modify calibration parameters
     * @param stableTimeSec Required stable time(sec) for calibration at sensor side
     * @param range Range for recognizing motionless state for calibration at sensor side
     * @param timeoutSec Timeout time(sec) for calibration at sensor side
     * @return Is it able to modify calibration parameters
     */
    @MocopiLibraryAPI
    fun modifyCalibrationParameters(address: String, stableTimeSec: Float, range: Float, timeoutSec: Float): Boolean {
        val conn = this.getSensorConnection(address)

        if (conn == null || !conn.isConnected) {
            return false
        } else {
            conn.modifyCalibrationParameters(stableTimeSec, range, timeoutSec)
            return true
        }
    }

    /**
     * Set single/double/triple notify
     *
     * @param address The address of the sensor to switch button notify
     * @param isActiveSingle flag of single notify
     * @param isActiveDouble flag of double notify
     * @param isActiveTriple flag of triple notify
     * @return Is it able to switch button notify
     */
    @MocopiLibraryAPI
    fun switchButtonNotify(address: String, isActiveSingle: Boolean, isActiveDouble: Boolean, isActiveTriple: Boolean): Boolean {
        val conn = this.getSensorConnection(address)

        if (conn == null || !conn.isConnected) {
            return false
        } else {
            conn.switchButtonNotify(isActiveSingle, isActiveDouble, isActiveTriple)
            return true
        }
    }

    @MocopiLibraryAPI
    fun isSensorConnectedStably(address: String): Boolean {
        val conn = this.getSensorConnection(address)

        if (conn == null || !conn.isConnected) {
            return false
        } else {
            return conn.isSensorConnectedStably()
        }
    }

    /**
     * Change build target
     *
     * @param buildTarget build target
     * @return Is it able to change build target
     */
    @MocopiLibraryAPI
    fun setBuildTarget(buildTarget: Int): Boolean {
        // Changes the shared companion value for all instances and always returns true.
        MocopiBluetoothBleManager.buildTarget = buildTarget

        return true
    }

    private fun disconnectSensors() {
        lock.withLock {
            // disconnectSensor removes each entry from sensorBleConnections, so walking from the
            // last index down keeps the indices not yet visited valid. disconnectSensor takes lock
            // again while it is held here.
            for (i in sensorBleConnections.count() - 1 downTo 0) {
                disconnectSensor(sensorBleConnections[i].sensorAddress)
            }
        }
    }

    companion object {
        var rawDataFlag = false
        var buildTarget = 0
    }
}
