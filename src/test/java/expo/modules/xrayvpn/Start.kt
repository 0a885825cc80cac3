/*
 * Runs every call in order on one Host. A rejection or failure of one call is printed and the rest
 * still run, and the host is closed at the end.
 */
package expo.modules.xrayvpn

import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the calls in -Dcalls through the host, e.g.
 * `-Dcalls='connect "{}" 10808 "Test"; traffic 2048 8192; sleep 2000; getStats; disconnect'`.
 * Calls are split by `;`, arguments are JSON values. Beside the module's functions the host takes
 * `traffic TX RX` (bytes through the tunnel), `sleep MS` (time passes), `notification` (prints
 * it), `tap "BUTTON"` (a notification button) and `install "PACKAGE" "LABEL"` (a launchable app).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val host = Host()
        // With the property unset there are no calls, so the run only builds and closes the host.
        for (call in parse(System.getProperty("calls", ""))) {
            val name = call[0] as String
            val args = call.drop(1)
            try {
                when (name) {
                    "traffic" -> host.traffic((args[0] as Number).toLong(), (args[1] as Number).toLong())
                    "sleep" -> host.sleep((args[0] as Number).toLong())
                    "notification" -> println("notification ${host.notification()}")
                    "tap" -> host.tap(args[0] as String)
                    "install" -> host.install(args[0] as String, args[1] as String)
                    else -> host.call(name, *args.toTypedArray())
                }
            } catch (e: Host.Rejection) {
                // printed by the host
            } catch (e: Exception) {
                // Other failures, such as a wrongly typed argument, are printed with the call's
                // name.
                println("$name failed: $e")
            }
        }
        host.close()
    }

    private fun parse(text: String): List<List<Any?>> {
        val tokens = JSONTokener(text)
        // Starts with one empty call, and each ; opens another. Empty calls are dropped at the
        // end, so "a;;b;" gives two calls.
        val calls = mutableListOf(mutableListOf<Any?>())
        while (true) {
            // nextClean skips whitespace and returns the zero char at the end of the text.
            when (tokens.nextClean()) {
                '\u0000' -> return calls.filter { it.isNotEmpty() }
                ';' -> calls += mutableListOf<Any?>()
                else -> {
                    // The char just read begins a value, so it is pushed back before nextValue
                    // reads it whole. An unquoted word such as connect comes back as a string.
                    tokens.back()
                    calls.last() += tokens.nextValue()
                }
            }
        }
    }
}
