package expo.modules.xrayvpn

import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModuleTest {
    private val host = Host()

    @Test
    fun savedStringsComeBackAndAMissingKeyGivesTheDefault() {
        host.call("saveString", "splitMode", "exclude")
        assertEquals("exclude", host.call("getString", "splitMode", "all"))
        assertEquals("all", host.call("getString", "splitApps", "all"))
    }

    @Test
    fun versionsComeFromThePackage() {
        assertEquals("1.0.0 (1)", host.call("appVersion"))
        assertEquals(1, host.call("versionCode"))
    }

    @Test
    fun testConfigTakesAJsonObjectOnly() {
        assertEquals(true, host.call("testConfig", """{"outbounds":[]}"""))
        assertEquals(false, host.call("testConfig", "outbounds"))
    }

    @Test
    fun tcpPingTimesConnectsToAListeningPort() {
        ServerSocket(0, 10, InetAddress.getLoopbackAddress()).use { server ->
            val result = host.call("tcpPing", "127.0.0.1", server.localPort, 1) as Map<*, *>
            assertEquals(0.0, result["loss"])
            assertEquals(1, (result["rtts"] as List<*>).size)
            assertTrue(result["avg"] as Double > 0)
        }
    }

    @Test
    fun tcpPingToAClosedPortLosesEveryConnect() {
        val port = ServerSocket(0, 10, InetAddress.getLoopbackAddress()).use { it.localPort }
        val result = host.call("tcpPing", "127.0.0.1", port, 2) as Map<*, *>
        assertEquals(100.0, result["loss"])
        assertEquals(emptyList<Double>(), result["rtts"])
        assertEquals(0.0, result["avg"])
        assertEquals("PING_ERROR", assertThrows(Host.Rejection::class.java) { host.call("tcpPing", "127.0.0.1", 70000, 1) }.code)
    }
}
