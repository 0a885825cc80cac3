package expo.modules.xrayvpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import java.io.File
import java.util.Locale
import org.json.JSONArray

/**
 * Foreground VPN service: owns the TUN device, the Xray core and the tun<->SOCKS5
 * bridge (hev-socks5-tunnel via Tun2socks).
 *
 * States driven by the notification:
 *   connecting -> connected -> [Приостановить] -> paused -> [Возобновить] -> connected
 *   any state -> [Остановить] -> disconnected
 *
 * Pausing tears the tunnel down but keeps the service (and notification) alive and
 * remembers the accumulated uptime so the timer freezes and continues on resume.
 */
class XrayVpnService : VpnService() {

    private var tun: ParcelFileDescriptor? = null

    /** Last connect params, kept so "Возобновить" can reconnect without the JS layer. */
    private var lastConfig: String? = null

    private var lastSocksPort: Int = 10808

    private var lastServer: String = "VPN"

    /** Background poller that refreshes the notification (speed + uptime) while connected. */
    @Volatile
    private var statsThread: Thread? = null

    /**
     * Uptime carried over across pause/resume cycles. Reset to 0 only on a fresh
     * connect (startVpn called with resetUptime=true).
     */
    private var accumulatedConnectedMs: Long = 0L

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_DISCONNECT -> {
                stopVpn()
                return START_NOT_STICKY
            }
            ACTION_PAUSE -> {
                pauseVpn()
                // After a restart this instance arrives with a null intent and stops, since no
                // config is delivered.
                return START_STICKY
            }
            ACTION_RESUME -> {
                resumeVpn()
                return START_REDELIVER_INTENT
            }
        }

        // A null intent, as after a sticky restart, falls through to here with no config. That
        // path stops the service.
        val config = intent?.getStringExtra(EXTRA_CONFIG)
        val socksPort = intent?.getIntExtra(EXTRA_SOCKS_PORT, 10808) ?: 10808
        val server = intent?.getStringExtra(EXTRA_SERVER) ?: "VPN"
        if (config.isNullOrEmpty()) {
            stopVpn()
            return START_NOT_STICKY
        }
        startVpn(config, socksPort, server, resetUptime = true)
        // A redelivered intent carries the config again, so a restart reconnects, with uptime
        // reset.
        return START_REDELIVER_INTENT
    }

    private fun startVpn(config: String, socksPort: Int, server: String, resetUptime: Boolean) {
        // A start request while the tunnel is up is ignored completely, even one with a different
        // config. It neither reconnects nor updates lastConfig.
        if (isRunning) return
        lastConfig = config
        lastSocksPort = socksPort
        lastServer = server
        if (resetUptime) accumulatedConnectedMs = 0L
        resetTraffic(session = resetUptime)

        setState(STATE_CONNECTING)
        try {
            // The service goes foreground before the tunnel setup, and the notification shows
            // connecting in the meantime.
            startForeground(NOTIF_ID, buildNotification(STATE_CONNECTING, server, null))

            val builder = Builder()
                .setSession(server)
                .setMtu(VPN_MTU)
                .addAddress(PRIVATE_VLAN4, 30)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("1.1.1.1")
                .addDnsServer("8.8.8.8")

            try {
                // IPv6 setup sits in its own try, so a failure here keeps the IPv4 address and
                // route already added.
                builder.addAddress(PRIVATE_VLAN6, 126).addRoute("::", 0)
            } catch (_: Exception) {
                // IPv6 unavailable — continue IPv4-only
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)

            applySplitTunnel(builder)

            // establish() returns null when VPN permission is not granted. Throwing sends this
            // into the catch below, which emits an error and stops.
            val vpn = builder.establish()
                ?: throw IllegalStateException("establish() returned null")
            // The TUN is stored before the core and bridge start, so the stopVpn in the catch
            // still closes it if a later step throws.
            tun = vpn

            // 1) Start Xray core.
            GaldeVio.start(config)

            // 2) Start the userspace tun<->SOCKS5 bridge.
            val hevConfig = writeHevConfig(socksPort)
            Tun2socks.TProxyStartService(hevConfig.absolutePath, vpn.fd)

            // isRunning becomes true only after every step has succeeded. A failure leaves it
            // false.
            isRunning = true
            // The anchor is set back by the uptime already carried over, so now minus anchor
            // counts the whole session. If 90 000 ms were accumulated, the timer shows 01:30 as
            // soon as the resume succeeds and keeps counting from there.
            connectedAnchorMs = System.currentTimeMillis() - accumulatedConnectedMs
            setState(STATE_CONNECTED)
            updateNotification()
            startStatsPoller()
        } catch (e: Exception) {
            // The listener receives "error:" followed by the exception message, then gets a
            // disconnected state from stopVpn.
            emit("error:${e.message}")
            stopVpn()
        }
    }

    /**
     * Configure per-app routing for the TUN.
     *  - "all"     : everything goes through the VPN (default).
     *  - "exclude" : selected packages bypass the tunnel (addDisallowedApplication).
     *  - "include" : ONLY selected packages are tunneled (addAllowedApplication).
     * Outside "include" mode our own package is excluded from the tunnel.
     */
    private fun applySplitTunnel(builder: Builder) {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val mode = prefs.getString(KEY_SPLIT_MODE, "all") ?: "all"
        val apps = parsePackages(prefs.getString(KEY_SPLIT_APPS, "[]"))

        // Android does not allow allowed and disallowed applications on one Builder. For that
        // reason self-exclusion happens only when nothing was allowed. With an empty list,
        // "include" takes the else branch and tunnels every app except this one.
        if (mode == "include" && apps.isNotEmpty()) {
            var added = 0
            for (pkg in apps) {
                try {
                    // Packages that are not installed throw here. They are skipped and not
                    // counted.
                    builder.addAllowedApplication(pkg)
                    added++
                } catch (_: Exception) {
                }
            }
            // If every selected package is missing/invalid, don't blackhole all traffic —
            // fall back to excluding ourselves so the tunnel still works.
            if (added == 0) disallowSelf(builder)
        } else {
            disallowSelf(builder)
            if (mode == "exclude") {
                for (pkg in apps) {
                    try {
                        builder.addDisallowedApplication(pkg)
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    private fun disallowSelf(builder: Builder) {
        try {
            builder.addDisallowedApplication(packageName)
        } catch (_: Exception) {
        }
    }

    /**
     * Null, blank or malformed JSON gives an empty list, and blank entries are dropped. For
     * example, ["a.b","","c.d"] gives [a.b, c.d]. Duplicates are kept.
     */
    private fun parsePackages(json: String?): List<String> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            val out = ArrayList<String>(arr.length())
            for (i in 0 until arr.length()) {
                val pkg = arr.optString(i, "")
                if (pkg.isNotBlank()) out.add(pkg)
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Connected -> paused: drop the tunnel but keep the service + notification. */
    private fun pauseVpn() {
        // Pause applies only to a connected tunnel. Requests in the connecting or paused state are
        // ignored.
        if (currentState != STATE_CONNECTED) return
        stopStatsPoller()
        // Freezes the total uptime so far. The next startVpn folds it back into the anchor,
        // provided resetUptime is false.
        accumulatedConnectedMs = System.currentTimeMillis() - connectedAnchorMs
        connectedAnchorMs = 0L
        tearDownTunnel()
        setState(STATE_PAUSED)
        updateNotification()
    }

    /** Paused -> connected: rebuild the tunnel; uptime continues from accumulated. */
    private fun resumeVpn() {
        // This instance has no saved config, so resume cannot reconnect and stops instead.
        val config = lastConfig
        if (config == null) {
            stopVpn()
            return
        }
        startVpn(config, lastSocksPort, lastServer, resetUptime = false)
    }

    /** Full teardown: drop tunnel, reset uptime, stop the service entirely. */
    private fun stopVpn() {
        // The poller stops first so it cannot post a connected notification once teardown begins.
        stopStatsPoller()
        tearDownTunnel()
        accumulatedConnectedMs = 0L
        connectedAnchorMs = 0L
        resetTraffic(session = true)
        setState(STATE_DISCONNECTED)
        // STOP_FOREGROUND_REMOVE also removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Stops the bridge, the core and closes the TUN. Safe to call repeatedly. */
    private fun tearDownTunnel() {
        // The bridge stops first because it reads the TUN fd and forwards to the core. Each step
        // has its own try, so one failure does not skip the rest.
        try {
            Tun2socks.TProxyStopService()
        } catch (_: Exception) {
        }
        try {
            GaldeVio.stop()
        } catch (_: Exception) {
        }
        try {
            tun?.close()
        } catch (_: Exception) {
        }
        tun = null
        isRunning = false
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Closing the app from Recents does NOT stop the VPN.
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        stopStatsPoller()
        // The state is set directly rather than through setState, so the listener is not told
        // about this transition.
        if (isRunning) tearDownTunnel()
        connectedAnchorMs = 0L
        currentState = STATE_DISCONNECTED
        super.onDestroy()
    }

    override fun onRevoke() {
        stopVpn()
        super.onRevoke()
    }

    /** While connected, refresh the notification every 1.5 s so speed/uptime tick. */
    private fun startStatsPoller() {
        stopStatsPoller()
        val thread = Thread {
            try {
                // The loop also ends once the state leaves connected, for example on pause.
                while (!Thread.currentThread().isInterrupted && currentState == STATE_CONNECTED) {
                    updateNotification()
                    Thread.sleep(STATS_INTERVAL_MS)
                }
            } catch (_: Exception) {
                // interrupted -> exit quietly
            }
        }
        thread.isDaemon = true
        statsThread = thread
        thread.start()
    }

    private fun stopStatsPoller() {
        // Waits for the poller, so a notification it is posting cannot land after this returns.
        statsThread?.let { it.interrupt(); it.join() }
        statsThread = null
    }

    /** Minimal hev-socks5-tunnel config, written to the cache dir. */
    private fun writeHevConfig(socksPort: Int): File {
        val yaml = """
            tunnel:
              mtu: $VPN_MTU
            socks5:
              port: $socksPort
              address: 127.0.0.1
              udp: udp
            misc:
              task-stack-size: 20480
        """.trimIndent()

        // The same file is overwritten on every connect.
        val file = File(cacheDir, "hev-tun.yaml")
        file.writeText(yaml)
        return file
    }

    private fun updateNotification() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val stats = if (currentState == STATE_CONNECTED) readStats() else null
        nm.notify(NOTIF_ID, buildNotification(currentState, lastServer, stats))
    }

    /** Reads tunnel byte counters from hev; returns [up, down] or null if unavailable. */
    private fun readStats(): LongArray? = try {
        val s = Tun2socks.TProxyGetStats()
        // Only elements 1 and 3 are used, as [up, down]. A missing array or one shorter than 4
        // yields null.
        if (s != null && s.size >= 4) longArrayOf(s[1], s[3]).also { recordTraffic(it[0], it[1]) } else null
    } catch (_: Throwable) {
        // Stats unavailable — show no traffic rather than crash.
        null
    }

    /**
     * Updates the traffic figures that the module reports from one poll of the bridge's counters.
     * Speeds are bytes per second since the last poll at which elapsedRealtime had moved.
     */
    private fun recordTraffic(tx: Long, rx: Long) {
        synchronized(speedWindow) {
            val now = SystemClock.elapsedRealtime()
            if (tx > lastTx || rx > lastRx) lastTrafficRealtime = now
            if (rx > lastRx) lastVerifiedAt = System.currentTimeMillis()
            lastTx = tx
            lastRx = rx
            val elapsedMs = now - sampleRealtime
            if (elapsedMs <= 0L) return
            lastTxSpeed = (tx - sampleTx) * 1000.0 / elapsedMs
            lastRxSpeed = (rx - sampleRx) * 1000.0 / elapsedMs
            sampleTx = tx
            sampleRx = rx
            sampleRealtime = now
            speedWindow.addLast(lastTxSpeed + lastRxSpeed)
            if (speedWindow.size > SPEED_WINDOW) speedWindow.removeFirst()
        }
    }

    /**
     * The bridge counts from zero each time it starts. A fresh connect or a stop also forgets the
     * session's speeds and traffic times.
     */
    private fun resetTraffic(session: Boolean) {
        synchronized(speedWindow) {
            lastTx = 0L
            lastRx = 0L
            sampleTx = 0L
            sampleRx = 0L
            sampleRealtime = SystemClock.elapsedRealtime()
            if (!session) return
            lastTxSpeed = 0.0
            lastRxSpeed = 0.0
            lastTrafficRealtime = 0L
            lastVerifiedAt = 0L
            speedWindow.clear()
        }
    }

    /**
     * Builds the foreground notification. Shows live traffic + uptime while connected,
     * server/“Приостановлено” while paused, and “Подключение…” while connecting.
     */
    private fun buildNotification(state: String, server: String, stats: LongArray?): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW
            ).apply { setShowBadge(false) }
            nm.createNotificationChannel(channel)
        }

        val title: String
        val text: String
        when (state) {
            STATE_CONNECTED -> {
                // An anchor of 0 means no connected session, so no uptime is shown.
                val uptime = if (connectedAnchorMs > 0L)
                    formatDuration(System.currentTimeMillis() - connectedAnchorMs) else null
                val speed = if (stats != null)
                    "↓ ${formatBytes(stats[1])}   ↑ ${formatBytes(stats[0])}"
                else "Трафик защищён"
                title = "Подключено · $server"
                // Uptime goes in front of the traffic text.
                text = if (uptime != null) "$uptime   ·   $speed" else speed
            }
            STATE_CONNECTING -> { title = "Подключение…"; text = server }
            STATE_PAUSED -> { title = "Приостановлено"; text = server }
            else -> { title = "Burning Ember VPN"; text = server }
        }

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this)

        builder
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .setOnlyAlertOnce(true)

        contentIntent()?.let { builder.setContentIntent(it) }

        when (state) {
            STATE_CONNECTED -> {
                // Request codes stay fixed per action. "Остановить" uses 2 in every state.
                builder.addAction(0, "Приостановить", serviceAction(ACTION_PAUSE, 1))
                builder.addAction(0, "Остановить", serviceAction(ACTION_DISCONNECT, 2))
            }
            STATE_PAUSED -> {
                builder.addAction(0, "Возобновить", serviceAction(ACTION_RESUME, 3))
                builder.addAction(0, "Остановить", serviceAction(ACTION_DISCONNECT, 2))
            }
            else -> {
                builder.addAction(0, "Остановить", serviceAction(ACTION_DISCONNECT, 2))
            }
        }
        return builder.build()
    }

    /** Tapping the notification (not an action) opens the app's launch activity. */
    private fun contentIntent(): PendingIntent? {
        val launch = packageManager.getLaunchIntentForPackage(packageName) ?: return null
        launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(
            this, 100, launch, pendingIntentFlags()
        )
    }

    private fun serviceAction(action: String, requestCode: Int): PendingIntent {
        val intent = Intent(this, XrayVpnService::class.java).setAction(action)
        return PendingIntent.getService(this, requestCode, intent, pendingIntentFlags())
    }

    /**
     * 1023 gives "1023 B" and 1536 gives "1.5 KB". Values past 1024 TB stay in TB.
     */
    private fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes.toDouble() / 1024.0
        var i = 0
        while (value >= 1024.0 && i < units.size - 1) {
            value /= 1024.0
            i++
        }
        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        return String.format(Locale.US, "%.1f %s", value, units[i])
    }

    /**
     * 65 000 ms gives "01:05" and 3 725 000 ms gives "1:02:05". Negative input gives "00:00".
     */
    private fun formatDuration(ms: Long): String {
        val total = if (ms < 0) 0L else ms / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%02d:%02d", m, s)
    }

    private fun setState(state: String) {
        currentState = state
        // Always-on lockdown blocks all traffic while the tunnel is not up.
        lockdownReason = if (state != STATE_CONNECTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            isLockdownEnabled) LOCKDOWN_REASON else null
        emit(state)
    }

    private fun emit(state: String) {
        stateListener?.invoke(state)
    }

    /** FLAG_IMMUTABLE is required from Android 12 on for PendingIntents. */
    private fun pendingIntentFlags(): Int {
        return PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }

    companion object {
        const val ACTION_CONNECT = "expo.modules.xrayvpn.CONNECT"
        const val ACTION_DISCONNECT = "expo.modules.xrayvpn.DISCONNECT"
        const val ACTION_PAUSE = "expo.modules.xrayvpn.PAUSE"
        const val ACTION_RESUME = "expo.modules.xrayvpn.RESUME"
        const val EXTRA_CONFIG = "xrayConfig"
        const val EXTRA_SOCKS_PORT = "socksPort"
        const val EXTRA_SERVER = "serverRemark"

        const val STATE_CONNECTING = "connecting"
        const val STATE_CONNECTED = "connected"
        const val STATE_PAUSED = "paused"
        const val STATE_DISCONNECTED = "disconnected"

        private const val VPN_MTU = 1500
        private const val NOTIF_ID = 1
        private const val CHANNEL_ID = "xray_vpn"
        private const val STATS_INTERVAL_MS = 1500L
        private const val SPEED_WINDOW = 5
        private const val LOCKDOWN_REASON = "Постоянный VPN с блокировкой: без туннеля трафик закрыт"

        private const val PRIVATE_VLAN4 = "172.19.0.1"
        private const val PRIVATE_VLAN6 = "fdfe:dcba:9876::1"

        private const val PREFS_NAME = "xrayvpn"
        private const val KEY_SPLIT_MODE = "splitMode"
        private const val KEY_SPLIT_APPS = "splitApps"

        @Volatile
        var isRunning: Boolean = false
            private set

        @Volatile
        var currentState: String = STATE_DISCONNECTED
            private set

        /** Epoch-ms the current connected session is anchored to; 0 when not connected. */
        @Volatile
        var connectedAnchorMs: Long = 0L
            private set

        /** Receives service state changes and "error:" messages. */
        var stateListener: ((String) -> Unit)? = null

        /** Why traffic is blocked (always-on lockdown while not connected); null otherwise. */
        @Volatile
        var lockdownReason: String? = null
            private set

        /** Bytes up and down, as the bridge last counted them. */
        @Volatile
        var lastTx: Long = 0L
            private set

        @Volatile
        var lastRx: Long = 0L
            private set

        /** Bytes per second up and down at the last poll. */
        @Volatile
        var lastTxSpeed: Double = 0.0
            private set

        @Volatile
        var lastRxSpeed: Double = 0.0
            private set

        /** elapsedRealtime of the last poll at which either counter grew; 0 when none did. */
        @Volatile
        var lastTrafficRealtime: Long = 0L
            private set

        /** Epoch-ms of the last poll at which received bytes grew; 0 when unset. */
        @Volatile
        var lastVerifiedAt: Long = 0L
            private set

        /** Up+down speeds of the last polls, and the counters and time the next speed starts from. */
        private val speedWindow = ArrayDeque<Double>()
        private var sampleTx = 0L
        private var sampleRx = 0L
        private var sampleRealtime = 0L

        /** Average up+down bytes per second over the last [SPEED_WINDOW] polls. */
        fun getAvgSpeedBps(): Double = synchronized(speedWindow) {
            if (speedWindow.isEmpty()) 0.0 else speedWindow.average()
        }

        /** [connectedAnchorMs] on the elapsedRealtime clock: where the session's uptime began. */
        fun pinnedLiveElapsedRealtime(): Long =
            SystemClock.elapsedRealtime() - (System.currentTimeMillis() - connectedAnchorMs)
    }
}
