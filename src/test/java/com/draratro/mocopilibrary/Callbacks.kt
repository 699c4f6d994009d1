package com.draratro.mocopilibrary

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The host's part in the tests: a MocopiInterface, registered as the host registers it, that
 * records every callback with its arguments.
 */
class Callbacks {
    val calls = CopyOnWriteArrayList<Pair<String, List<Any?>>>()

    val mocopiInterface = Proxy.newProxyInstance(
        MocopiInterface::class.java.classLoader, arrayOf(MocopiInterface::class.java)
    ) { _, method, args ->
        calls.add(method.name to (args?.toList() ?: emptyList()))
        null
    } as MocopiInterface

    fun register(): Callbacks {
        MocopiInterfaceManager.mocopiInterface = mocopiInterface
        return this
    }

    fun of(name: String): List<List<Any?>> = calls.filter { it.first == name }.map { it.second }

    /**
     * Idles the main looper and polls until a callback [name] whose arguments match arrives, for at
     * most [timeoutMs]; fails when none does.
     */
    fun await(name: String, timeoutMs: Long = 15000, match: (List<Any?>) -> Boolean = { true }): List<Any?> {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            of(name).firstOrNull(match)?.let { return it }
            if (System.currentTimeMillis() > deadline) {
                throw AssertionError("no $name within $timeoutMs ms; got $calls")
            }
            Thread.sleep(5)
        }
    }
}
