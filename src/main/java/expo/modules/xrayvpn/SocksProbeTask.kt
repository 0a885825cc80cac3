package expo.modules.xrayvpn

import expo.modules.kotlin.Promise
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * Probes the local SOCKS inbound on [socksPort] and sends a small HTTP HEAD
 * through it. Resolves the elapsed milliseconds, -2 on a timeout, or -1 on
 * any other failure.
 */
class SocksProbeTask(
    private val promise: Promise,
    private val socksPort: Int,
    private val timeoutMs: Int
) : Runnable {
    override fun run() {
        val start = System.currentTimeMillis()
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress("", socksPort), 2000)
                socket.soTimeout = timeoutMs
                val out = socket.getOutputStream()
                val inp = socket.getInputStream()

                out.write(byteArrayOf())
                out.flush()
                val greet = ByteArray(2)
                if (inp.read(greet) < 2 || greet[1].toInt() != 0x00) {
                    promise.resolve(-1)
                    return
                }

                out.write(byteArrayOf())
                out.flush()

                // Reply: VER, REP, RSV, ATYP, BND.ADDR(4), BND.PORT(2) -> 10B
                val resp = ByteArray(10)
                if (inp.read(resp) < 2 || resp[1].toInt() != 0x00) {
                    promise.resolve(-1)
                    return
                }

                // A plain HEAD exchange over the connected pipe.
                val host = "one.one.one.one"
                val httpReq = "HEAD / HTTP/1.0\r\nHost: $host\r\n\r\n".toByteArray()
                out.write(httpReq)
                out.flush()
                val reply = ByteArray(64)
                val n = inp.read(reply)
                if (n > 0) {
                    promise.resolve((System.currentTimeMillis() - start).toInt())
                } else {
                    promise.resolve(-1)
                }
            }
        } catch (e: SocketTimeoutException) {
            promise.resolve(-2)
        } catch (e: Exception) {
            promise.resolve(-1)
        }
    }
}
