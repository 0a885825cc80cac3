/*
 * Runs one timed TCP connect and always reports the outcome by resolving the promise, never by
 * rejecting it.
 */
package expo.modules.xrayvpn

import expo.modules.kotlin.Promise
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Times a TCP connect to host:port; resolves the elapsed milliseconds,
 * or -1 on failure.
 */
class TcpPingTask(
    private val promise: Promise,
    private val host: String,
    private val port: Int,
    private val timeoutMs: Int
) : Runnable {
    override fun run() {
        val start = System.nanoTime()
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), timeoutMs)
            }
            // The time is read after use closes the socket, so it covers the connect and the
            // close; for example, 12,500,000 ns divides down to 12 ms.
            val elapsedMs = (System.nanoTime() - start) / 1_000_000
            promise.resolve(elapsedMs.toInt())
        } catch (e: Exception) {
            promise.resolve(-1)
        }
    }
}
