package com.draratro.mocopilibrary.network

import android.annotation.SuppressLint
import android.content.Context
import com.draratro.mocopilibrary.Const
import com.draratro.mocopilibrary.Logger
import com.draratro.mocopilibrary.MocopiInterfaceManager
import com.draratro.mocopilibrary.annotation.MocopiLibraryAPI
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * A class that performs UDP communication.
 *
 * @constructor A constructor that takes context as an arguments.
 * @param context Instance of Context passed from App.
 */

@MocopiLibraryAPI
class UdpManager(private val context: Context) {

    companion object {
        const val PORT_MIN_RANGE = 0
        /**
         * The upper bound is exclusive: with until, valid ports are 0 through 65535.
         */
        const val PORT_MAX_RANGE = 65536
    }

    val tag = UdpManager::class.java.simpleName
    /**
     * Default destination, replaced by initialize.
     */
    private var viewerIp = InetAddress.getByName(Const.ConfigJsonDefault.VIEWER_IP)
    private var viewerPort = Const.ConfigJsonDefault.VIEWER_PORT
    private var socket: DatagramSocket? = null
    private var isSendUdp = false

    /**
     * Initialize UDP settings.
     *
     * @param viewer_ip UDP destination IP
     * @param viewer_port UDP destination port
     * @return Whether the initialization was successful
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun initialize(viewer_ip: String, viewer_port: Int): Boolean {
        try {
            // Throws for an unknown host; the catch then returns false.
            viewerIp = InetAddress.getByName(viewer_ip)
            // viewerIp has already been replaced here, so a rejected port still leaves the new
            // address in place.
            if (viewer_port in PORT_MIN_RANGE until PORT_MAX_RANGE) {
                viewerPort = viewer_port
            }
            else {
                return false
            }
            // The no-argument constructor binds to any free local port. A socket from an earlier
            // initialize is closed first.
            socket?.close()
            socket = DatagramSocket()
        } catch (e: Exception) {
            Logger.logError(tag, Logger.Udp.FAILED_TO_INITIALIZE, "Initialize error(e: $e)")
            return false
        }
        // Sending is enabled only after every step above has succeeded.
        isSendUdp = true
        Logger.logInfo(tag, "Initialize success")
        return true
    }

    /**
     * Send UDP packet.
     *
     * @param data byte array of data
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun sendUdp(data: ByteArray) {
        try {
            // Before initialize, or after a failure or finalize, packets are dropped with only a
            // warning.
            if (!isSendUdp) {
                Logger.logWarning(tag, Logger.Udp.INCOMPLETE_INITIALIZE, "Incomplete initialize")
                return
            }

            if (socket == null) {
                if (socket == null) {
                    Logger.logWarning(tag, Logger.Udp.SOCKET_IS_INITIALIZED, "Udp send failed(Initialized socket)")
                } else {
                    Logger.logWarning(tag, Logger.Udp.NETWORK_OFF, "Udp send failed(Network off)")
                }

                // Listeners are told once, because clearing isSendUdp makes later calls return at
                // the check above.
                MocopiInterfaceManager.onUdpSendFailed()
                isSendUdp = false

                return
            }

            // The whole array is the payload.
            val packet = DatagramPacket(data, data.size, viewerIp, viewerPort)
            socket?.send(packet)
        } catch (e: Exception) {
            Logger.logError(tag, Logger.Udp.FAILED_TO_SEND, "Send udp error(e: $e)")
            // Any send error disables further sends until initialize is called again.
            isSendUdp = false
            MocopiInterfaceManager.onUdpSendFailed()
        }
    }

    /**
     * Finalize UDP.
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun finalize() {
        if (socket != null) {
            socket?.close()
        }
        // Cleared even when already null, so finalize can be called more than once.
        socket = null
        isSendUdp = false
        Logger.logInfo(tag, "Finalize success")
    }
}
