/*
 * Drives the module's connect path through Host: the consent and activity checks, the state events
 * it emits, pause and resume with the uptime carried over, the notification's buttons, teardown of
 * the state listener and per-app split tunnelling. Each test builds a fresh Host and closes it
 * afterwards. Closing runs the module's OnDestroy and destroys the service, so no tunnel or
 * listener outlives a test. States are read from the onStateChange events the host records, in the
 * order they were sent, so the assertions pin the exact sequence.
 */
package expo.modules.xrayvpn

import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService
import shadows.ShadowVpnServiceBuilder

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private val host = Host()
    /**
     * A single freedom (direct) outbound, the least config the core has to accept.
     */
    private val config = """{"outbounds":[{"protocol":"freedom"}]}"""

    @After
    fun close() = host.close()

    @Test
    fun consentGivenStartsTheServiceAndResolvesTrue() {
        // connect resolves only after the host has answered the consent dialog and delivered the
        // service intents, so both states are already recorded here.
        assertEquals(true, host.call("connect", config, 10808, "Test"))
        assertEquals(listOf("connecting", "connected"), host.states())
    }

    @Test
    fun connectIsRejectedWithoutConsentOrActivity() {
        host.consent = false
        // With consent refused, the host answers the consent request with RESULT_CANCELED.
        assertEquals("VPN_PERMISSION_DENIED", rejection { host.call("connect", config, 10808, "Test") })
        // A separate Host with a null current activity, so its events do not show in
        // host.states().
        assertEquals("NO_ACTIVITY", rejection { Host(withActivity = false).call("connect", config, 10808, "Test") })
        // Neither rejection sent a state.
        assertEquals(emptyList<String>(), host.states())
    }

    @Test
    fun consentAlreadyGivenBringsTheTunnelUp() {
        // A null prepare result means consent is already on record, so the module must not start
        // the consent activity, as the next check confirms.
        ShadowVpnService.setPrepareResult(null)
        assertEquals(true, host.call("connect", config, 10809, "Test"))
        assertNull(shadowOf(host.activity).nextStartedActivityForResult)
        assertEquals(listOf("connecting", "connected"), host.states())
        assertEquals(true, host.call("isConnected"))
        assertEquals("connected", host.call("getState"))
        // The hev-tun.yaml written to the cache directory carries the port passed to connect.
        assertTrue(File(host.app.cacheDir, "hev-tun.yaml").readText().contains("port: 10809"))
    }

    @Test
    fun aConfigTheCoreRefusesEndsInErrorThenDisconnected() {
        // An invalid config gives connecting, then a state starting with error:, then
        // disconnected.
        host.call("connect", "not json", 10808, "Test")
        val states = host.states()
        assertEquals(3, states.size)
        assertTrue(states[1].toString().startsWith("error:"))
        assertEquals("disconnected", states[2])
        assertEquals(false, host.call("isConnected"))
    }

    @Test
    fun pauseDropsTheTunnelAndResumeCarriesTheUptimeOn() {
        host.call("connect", config, 10808, "Test")
        // 65 s of connected time before the pause. Robolectric's clock moves only when advanced.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65))
        host.call("pause")
        assertEquals("paused", host.call("getState"))
        assertFalse(XrayVpnService.isRunning || GaldeVio.isRunning())
        // While paused, the notification stays posted with resume and stop buttons.
        assertEquals("Приостановлено | Test | Возобновить, Остановить", host.notification())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        host.call("resume")
        assertEquals("connected", host.call("getState"))
        // 01:05 is the 65 s from before the pause. The 30 s spent paused do not count.
        assertTrue(host.notification()!!.startsWith("Подключено · Test | 01:05"))
        host.call("disconnect")
        assertEquals("disconnected", host.call("getState"))
        // Disconnect removes the notification.
        assertNull(host.notification())
    }

    @Test
    fun notificationButtonsPauseResumeAndStop() {
        host.call("connect", config, 10808, "Test")
        // Each tap sends the button's PendingIntent, and the host then delivers the resulting
        // service intent.
        host.tap("Приостановить")
        assertEquals("paused", host.call("getState"))
        host.tap("Возобновить")
        assertEquals("connected", host.call("getState"))
        host.tap("Остановить")
        // Resume passes through connecting again before connected.
        assertEquals(listOf("connecting", "connected", "paused", "connecting", "connected", "disconnected"), host.states())
        assertNull(host.notification())
    }

    @Test
    fun aDestroyedModuleIsToldNoMoreStates() {
        host.call("connect", config, 10808, "Test")
        host.close()
        // After the module's OnDestroy, the service keeps no listener to send states to.
        assertNull(XrayVpnService.stateListener)
    }

    @Test
    fun excludeKeepsTheListedAppsAndThisOneOutOfTheTunnel() {
        host.install("com.example.mail", "Mail")
        host.install("com.example.bank", "Bank")
        host.call("saveString", "splitMode", "exclude")
        host.call("saveString", "splitApps", """["com.example.mail","com.example.bank"]""")
        host.call("connect", config, 10808, "Test")
        // This app's own package is disallowed ahead of the listed apps, which follow in the saved
        // order.
        assertEquals(
            listOf(host.app.packageName, "com.example.mail", "com.example.bank"),
            ShadowVpnServiceBuilder.getDisallowedApplications(),
        )
    }

    @Test
    fun includeTunnelsOnlyInstalledListedAppsOrElseAllButThisOne() {
        host.install("com.example.mail", "Mail")
        host.call("saveString", "splitMode", "include")
        host.call("saveString", "splitApps", """["com.example.mail","com.example.missing"]""")
        host.call("connect", config, 10808, "Test")
        // com.example.missing is not installed, so only the installed listed app is allowed.
        assertEquals(listOf("com.example.mail"), ShadowVpnServiceBuilder.getAllowedApplications())
        assertEquals(emptyList<String>(), ShadowVpnServiceBuilder.getDisallowedApplications())
        host.call("disconnect")
        host.call("saveString", "splitApps", """["com.example.missing"]""")
        host.call("connect", config, 10808, "Test")
        assertEquals(emptyList<String>(), ShadowVpnServiceBuilder.getAllowedApplications())
        // With no installed app left in the list, every app except this one goes through the
        // tunnel.
        assertEquals(listOf(host.app.packageName), ShadowVpnServiceBuilder.getDisallowedApplications())
    }

    /**
     * Runs the call, expects a Host.Rejection and returns its code.
     */
    private fun rejection(call: () -> Unit) = assertThrows(Host.Rejection::class.java, call).code

}
