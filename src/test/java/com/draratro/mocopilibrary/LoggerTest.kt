/*
 * Checks how Logger formats the messages it sends to the registered interface, and that debug
 * messages are dropped.
 */
package com.draratro.mocopilibrary

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    @Test
    fun messagesReachTheInterfaceWithTagAndStatus() {
        val callbacks = Callbacks().register()
        Logger.logInfo("Tag", "hello")
        Logger.logWarning("Tag", 0x0102, "careful")
        Logger.logError("Tag", -1, "broken")
        Logger.logDebug("Tag", "dropped outside debug mode")

        assertEquals(listOf(listOf("[Tag] hello")), callbacks.of("onMessageInfo"))
        assertEquals(listOf(listOf("[Tag:0102] careful")), callbacks.of("onMessageWarning"))
        // Status is printed in hexadecimal: 0x0102 as 0102, and -1 as its 32-bit two's complement
        // FFFFFFFF.
        assertEquals(listOf(listOf("[Tag:FFFFFFFF] broken")), callbacks.of("onMessageError"))
        assertTrue(callbacks.of("onMessageDebug").isEmpty())
    }
}
