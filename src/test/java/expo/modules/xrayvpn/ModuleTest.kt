/*
 * Calls the module's non-VPN functions through a Host and checks them against local servers and
 * Robolectric's package manager: saved settings, versions, config validation, TCP ping, an
 * internet probe through SOCKS, the launchable-app list, update download and install, and the
 * notification permission. Servers bind to the loopback address on port 0 so the system picks a
 * free port. A closed port is found by binding one and closing it again. Async functions are
 * awaited by the host, so every result can be asserted directly.
 */
package expo.modules.xrayvpn

import android.Manifest
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModuleTest {
    private val host = Host()

    @Test
    fun savedStringsComeBackAndAMissingKeyGivesTheDefault() {
        host.call("saveString", "splitMode", "exclude")
        // The third argument is the default, returned only for a key that was never saved.
        assertEquals("exclude", host.call("getString", "splitMode", "all"))
        assertEquals("all", host.call("getString", "splitApps", "all"))
    }

    @Test
    fun versionsComeFromThePackageAndTheCore() {
        // The name, then the code in parentheses.
        assertEquals("1.0.0 (1)", host.call("appVersion"))
        assertEquals(1, host.call("versionCode"))
        // Compared with the core's own answer rather than a fixed string.
        assertEquals(GaldeVio.version(), host.call("xrayVersion"))
    }

    @Test
    fun testConfigTakesAJsonObjectOnly() {
        // Any JSON object passes, even one with no outbounds. Text that is not a JSON object gives
        // false, not a rejection.
        assertEquals(true, host.call("testConfig", """{"outbounds":[]}"""))
        assertEquals(false, host.call("testConfig", "outbounds"))
    }

    @Test
    fun tcpPingTimesConnectsToAListeningPort() {
        // A listening socket completes connects into its backlog, so the pings succeed without any
        // accept call.
        ServerSocket(0, 10, InetAddress.getLoopbackAddress()).use { server ->
            val result = host.call("tcpPing", "127.0.0.1", server.localPort, 3) as Map<*, *>
            // All 3 connects succeed: loss is 0 and each gives one RTT.
            assertEquals(0.0, result["loss"])
            assertEquals(3, (result["rtts"] as List<*>).size)
            assertTrue(result["avg"] as Double > 0)
        }
    }

    @Test
    fun tcpPingToAClosedPortLosesEveryConnect() {
        // Binding a port and closing it again leaves a port that refuses connects.
        val port = ServerSocket(0, 10, InetAddress.getLoopbackAddress()).use { it.localPort }
        val result = host.call("tcpPing", "127.0.0.1", port, 2) as Map<*, *>
        // Both connects fail: loss is 100, there are no RTTs, and the average is 0 rather than
        // NaN.
        assertEquals(100.0, result["loss"])
        assertEquals(emptyList<Double>(), result["rtts"])
        assertEquals(0.0, result["avg"])
        // 70000 is above the highest port, 65535, so the call rejects instead of reporting loss.
        assertEquals("PING_ERROR", rejection { host.call("tcpPing", "127.0.0.1", 70000, 1) })
    }

    @Test
    fun probeInternetAsksThroughTheSocksProxy() {
        socks204Server().use { server ->
            val result = host.call("probeInternet", server.localPort, 2000) as Map<*, *>
            assertEquals(true, result["generate204OK"])
            assertEquals(true, result["googleOK"])
            assertTrue(result["firstByteMs"] as Int >= 0)
        }
        val closed = ServerSocket(0, 10, InetAddress.getLoopbackAddress()).use { it.localPort }
        // With the proxy unreachable, both checks fail and firstByteMs is -1, with no rejection.
        val none = mapOf("generate204OK" to false, "googleOK" to false, "firstByteMs" to -1)
        assertEquals(none, host.call("probeInternet", closed, 2000))
    }

    @Test
    fun installedAppsAreTheOtherLaunchableAppsSortedByLabel() {
        host.install("com.example.zeta", "Zeta")
        // Lowercase and still first, because the sort ignores case. A case-sensitive order would
        // put Zeta first.
        host.install("com.example.alpha", "alpha")
        // Installed but not launchable, so it is left out.
        host.install("com.example.daemon", "Daemon", launchable = false)
        // This app is made launchable, so leaving it out can only be because it is this app.
        host.launchable(host.app.packageName)
        @Suppress("UNCHECKED_CAST")
        val apps = host.call("getInstalledApps") as List<Map<String, String>>
        assertEquals(listOf("com.example.alpha", "com.example.zeta"), apps.map { it["packageName"] })
        assertEquals(listOf("alpha", "Zeta"), apps.map { it["label"] })
        // Each icon is a PNG data URI.
        assertTrue(apps.all { it["icon"]!!.startsWith("data:image/png;base64,") })
    }

    @Test
    fun downloadUpdateWritesTheFileWithRisingProgressOrRejectsAnHttpError() {
        // 300 000 bytes, enough for the more-than-two progress events asserted below. The contents
        // are byte values cycling through 0..255.
        val body = ByteArray(300_000) { it.toByte() }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/update.apk") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}"
            // Resolves with the path of the written file.
            val path = host.call("downloadUpdate", "$url/update.apk") as String
            assertArrayEquals(body, File(path).readBytes())
            val progress = updateProgress()
            assertTrue(progress.size > 2)
            // Progress never falls: the list equals itself sorted.
            assertEquals(progress.map { it["progress"] as Int }.sorted(), progress.map { it["progress"] })
            // The last event carries 100 and the path.
            assertEquals(mapOf("progress" to 100, "path" to path), progress.last())
            // No context serves /missing.apk, so the server answers 404.
            assertEquals("HTTP_ERROR", rejection { host.call("downloadUpdate", "$url/missing.apk") })
            // A failed download ends with progress -1 and an empty path.
            assertEquals(mapOf("progress" to -1, "path" to ""), updateProgress().last())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun installUpdateAsksForInstallPermissionThenChecksTheSignature() {
        // A file under cacheDir/updates whose text is no archive at all.
        val file = File(host.app.cacheDir, "updates/update.apk").apply {
            parentFile!!.mkdirs()
            writeText("not an archive signed by this app")
        }
        // Without permission to install packages, the call resolves false and opens the
        // unknown-sources settings for this package.
        assertEquals(false, host.call("installUpdate", file.path))
        val settings = shadowOf(host.app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${host.app.packageName}", settings.dataString)
        // With the permission granted, the file itself is examined and the call rejects.
        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("INSTALL_ERROR", rejection { host.call("installUpdate", file.path) })
    }

    @Test
    fun notificationPermissionIsRequestedUntilGranted() {
        host.consent = false
        // Refused: the result is false, and the request named only POST_NOTIFICATIONS.
        assertEquals(false, host.call("requestNotificationPermission"))
        val request = shadowOf(host.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        host.consent = true
        // The host grants only after the function has answered, so this call still gives false and
        // the next one sees the grant.
        assertEquals(false, host.call("requestNotificationPermission"))
        assertEquals(true, host.call("requestNotificationPermission"))
    }

    private fun rejection(call: () -> Unit) = assertThrows(Host.Rejection::class.java, call).code

    /**
     * The body of each onUpdateProgress event, in order.
     */
    private fun updateProgress() = host.events.filter { it.first == "onUpdateProgress" }.map { it.second!! }

    /** A SOCKS5 proxy on 127.0.0.1 that answers every HTTP request with 204. */
    private fun socks204Server(): ServerSocket {
        val server = ServerSocket(0, 10, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (true) {
                // accept throws once use closes the server socket, which ends the thread.
                val socket = runCatching { server.accept() }.getOrNull() ?: return@thread
                socket.use {
                    val input = DataInputStream(it.getInputStream())
                    val output = it.getOutputStream()
                    input.readUnsignedByte() // version
                    input.readFully(ByteArray(input.readUnsignedByte())) // methods
                    // SOCKS5 method choice: version 5, method 0, no authentication.
                    output.write(byteArrayOf(5, 0))
                    input.readFully(ByteArray(4)) // version, command, reserved, address type (a name)
                    input.readFully(ByteArray(input.readUnsignedByte() + 2)) // the name and port
                    // Success reply: version 5, status 0, reserved, IPv4 type, then a zero address
                    // and port.
                    output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
                    val request = input.bufferedReader()
                    // Skips the HTTP request headers up to the blank line.
                    while (request.readLine().isNotEmpty()) continue
                    // Every request gets a 204 with an empty body.
                    output.write("HTTP/1.1 204 No Content\r\nContent-Length: 0\r\n\r\n".toByteArray())
                }
            }
        }
        return server
    }
}
