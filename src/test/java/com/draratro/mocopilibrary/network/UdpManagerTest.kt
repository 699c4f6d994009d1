/*
 * Checks UdpManager against a loopback socket acting as the viewer. It covers one datagram per
 * send in order, refusal of bad targets, and sends before a good initialize or after finalize
 * delivering nothing. Each test registers a fresh Callbacks because JUnit builds a new instance
 * per test.
 */
package com.draratro.mocopilibrary.network

import com.draratro.mocopilibrary.Callbacks
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
class UdpManagerTest {
    private val callbacks = Callbacks().register()
    private val udpManager = UdpManager(RuntimeEnvironment.getApplication())
    // The viewer: a socket on this machine.
    private val viewer = DatagramSocket(0, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 3000 }

    @After
    fun tearDown() {
        udpManager.finalize()
        viewer.close()
    }

    private fun receive(): ByteArray {
        val packet = DatagramPacket(ByteArray(1024), 1024)
        viewer.receive(packet)
        // Copies only the received length, since the 1024-byte buffer is larger than any datagram
        // sent here.
        return packet.data.copyOf(packet.length)
    }

    @Test
    fun eachSendIsOneDatagramToTheViewer() {
        assertTrue(udpManager.initialize("127.0.0.1", viewer.localPort))
        udpManager.sendUdp(byteArrayOf(1, 2, 3))
        // Even 600 bytes arrive as a single datagram.
        udpManager.sendUdp(ByteArray(600) { it.toByte() })
        assertArrayEquals(byteArrayOf(1, 2, 3), receive())
        assertArrayEquals(ByteArray(600) { it.toByte() }, receive())
        assertTrue(callbacks.of("onUdpSendFailed").isEmpty())
    }

    @Test
    fun badTargetsAreRefusedAndNothingIsSentUninitialized() {
        // 70000 lies past the highest UDP port, 65535, and a .invalid host name never resolves.
        assertFalse(udpManager.initialize("127.0.0.1", 70000))
        assertFalse(udpManager.initialize("no-such-host.invalid", viewer.localPort))
        udpManager.sendUdp(byteArrayOf(9))
        // The final timeout proves that neither the byte 9 nor the byte 8 was delivered, since
        // either would still be waiting at the viewer.
        assertTrue(callbacks.of("onMessageWarning").any { it[0].toString().contains("Incomplete initialize") })

        assertTrue(udpManager.initialize("127.0.0.1", viewer.localPort))
        udpManager.finalize()
        udpManager.sendUdp(byteArrayOf(8))
        viewer.soTimeout = 300
        assertTrue(runCatching { receive() }.exceptionOrNull() is SocketTimeoutException)
    }
}
