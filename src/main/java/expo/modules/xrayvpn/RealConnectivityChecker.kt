package expo.modules.xrayvpn

/**
 * Scores how well a live tunnel carries traffic.
 */
object RealConnectivityChecker {
    /** 50 at no traffic, one point more per KiB/s of average speed, at most 95 (Excellent). */
    fun live95ByAvgSpeed(avgSpeedBps: Double): Int = (50 + avgSpeedBps / 1024).toInt().coerceAtMost(95)
}
