/*
 * Connects once per test, then reads getStats, connectedSince and the notification while moving
 * Robolectric's clock by hand and passing bytes through the tunnel. The poller runs on its own
 * thread in real time, so each check first waits, up to 5 s of real time, for the service's
 * counters to reach the expected values.
 */
package expo.modules.xrayvpn

import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** Robolectric's clocks move only when advanced; the service's poller reads them every 1.5 s. */
@RunWith(RobolectricTestRunner::class)
class StatsTest {
    private val host = Host()

    @Before
    fun connect() {
        host.call("connect", """{"outbounds":[]}""", 10808, "Test")
    }

    @After
    fun close() = host.close()

    @Test
    fun statsAreZeroWhileHandshaking() {
        host.traffic(20, 0)
        // The poller has counted the 20 bytes, yet getStats still gives all zeros this soon after
        // connect.
        waitFor { XrayVpnService.lastTx == 20L }
        assertEquals(mapOf("up" to 0L, "down" to 0L, "upSpeed" to 0.0, "downSpeed" to 0.0, "quality" to 0.0), host.call("getStats"))
    }

    @Test
    fun liveStatsGiveTheCountersSpeedsAndAQualityFromTheAverageSpeed() {
        trafficOneSecond(3072, 6144)
        // 59 is live95ByAvgSpeed at 9216 B/s, the up and down speeds together: 50 + 9216 / 1024 =
        // 59.
        val stats = mapOf("up" to 3072L, "down" to 6144L, "upSpeed" to 3072.0, "downSpeed" to 6144.0, "quality" to 59.0)
        assertEquals(stats, host.call("getStats"))
    }

    @Test
    fun idleQualityFallsBelowExcellentPast5SecondsAndNeverBelowZero() {
        trafficOneSecond(1_000_000, 1_000_000)
        // 4 s after the traffic, with a poll of none in the average.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        // Waits for a poll that saw no new bytes.
        waitFor { XrayVpnService.lastRxSpeed == 0.0 }
        // 2 000 000 B/s is far past the cap, and 4 s idle has not yet lowered the score from 95.
        assertEquals(95.0, quality())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        // 2 s further on, 6 s after the traffic, the score reads 89.
        assertEquals(89.0, quality())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(200))
        // 200 s more would take the score below zero, and it stops at 0.
        assertEquals(0.0, quality())
    }

    @Test
    fun connectedSinceIsTheSessionStartPlusTheSettleWindow() {
        // connectedAnchorMs is read right after connect, as the base of connectedSince.
        val start = XrayVpnService.connectedAnchorMs
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        // The value stays anchored: 60 s later it is still the start plus 10 000 ms.
        assertEquals(start + 10_000.0, host.call("connectedSince"))
        host.call("pause")
        // 0 while paused.
        assertEquals(0.0, host.call("connectedSince"))
        // The 30 s spent paused move the anchor forward by exactly that much.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        host.call("resume")
        // The 60 s connected before the pause carry on.
        assertEquals(start + 30_000 + 10_000.0, host.call("connectedSince"))
    }

    @Test
    fun notificationShowsTheUptimeAndTheTraffic() {
        // 3 725 s is 1 h 2 min 5 s, shown as 1:02:05. ConnectTest's 01:05 shows that the hour
        // field is dropped under an hour.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3_725_000))
        host.traffic(1023, 1536)
        // 1536 B shows as 1.5 KB, while 1023 B, under 1 KiB, stays in bytes.
        waitFor { host.notification()!!.contains("KB") }
        assertEquals("Подключено · Test | 1:02:05   ·   ↓ 1.5 KB   ↑ 1023 B | Приостановить, Остановить", host.notification())
    }

    /** Traffic the poller counts, then a second for the next poll to time it over. */
    private fun trafficOneSecond(txBytes: Long, rxBytes: Long) {
        host.traffic(txBytes, rxBytes)
        // Waits for the poll that counts the bytes, then moves the clock 1 s, so the next poll
        // divides them by one second.
        waitFor { XrayVpnService.lastRx == rxBytes }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        waitFor { XrayVpnService.lastRxSpeed > 0 }
    }

    private fun quality() = (host.call("getStats") as Map<*, *>)["quality"]

    /** Waits for the poller, on the real clock. */
    private fun waitFor(condition: () -> Boolean) {
        // 500 tries 10 ms apart: up to 5 s of real time.
        repeat(500) {
            if (condition()) return
            Thread.sleep(10)
        }
        fail("The service's poller did not get there")
    }
}
