/*
 * Records every MocopiInterface callback in a thread-safe list and lets tests block until a given
 * callback appears. await filters the list by method name and a predicate. waitFor loops, idling
 * Robolectric's main looper between checks, so callbacks queued there get delivered.
 */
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
    /**
     * Copy-on-write, since callbacks can be added from sensor threads while the test thread
     * filters the list.
     */
    val calls = CopyOnWriteArrayList<Pair<String, List<Any?>>>()

    val mocopiInterface = Proxy.newProxyInstance(
        MocopiInterface::class.java.classLoader, arrayOf(MocopiInterface::class.java)
    ) { _, method, args ->
        calls.add(method.name to (args?.toList() ?: emptyList()))
        null
    } as MocopiInterface

    fun register(): Callbacks {
        // Sets the library-wide interface, which Logger messages go through, as LoggerTest shows;
        // the last registered Callbacks wins.
        MocopiInterfaceManager.mocopiInterface = mocopiInterface
        return this
    }

    fun of(name: String): List<List<Any?>> = calls.filter { it.first == name }.map { it.second }

    /**
     * Waits for a callback [name] whose arguments match, for at most [timeoutMs]; fails when none
     * arrives.
     */
    fun await(name: String, timeoutMs: Long = 15000, match: (List<Any?>) -> Boolean = { true }): List<Any?> {
        var found: List<Any?>? = null
        waitFor(timeoutMs, { "no $name; got $calls" }) { of(name).firstOrNull(match).also { found = it } != null }
        // This cannot be null: waitFor returns only after the condition has stored a match, and
        // throws otherwise.
        return found!!
    }

    companion object {
        /**
         * Idles the main looper and polls until [condition] holds, for at most [timeoutMs]; fails
         * with [failure] when it never does.
         */
        fun waitFor(timeoutMs: Long = 15000, failure: () -> String = { "condition not met" }, condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                // Pending main-looper work runs only when the test idles the looper, so callbacks
                // posted there appear only after this call.
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                if (System.currentTimeMillis() > deadline) throw AssertionError("${failure()} within $timeoutMs ms")
                Thread.sleep(5)
            }
        }
    }
}
