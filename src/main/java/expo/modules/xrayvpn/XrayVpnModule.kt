/*
 * Exposes a VPN service to JavaScript as an Expo module named "XrayVpn". State and traffic queries
 * read static fields of XrayVpnService, and connect, disconnect, pause and resume send intents to
 * that service. OnCreate installs a listener that turns each service state change into an
 * "onStateChange" event. Connecting may first need the system VPN consent screen; the request
 * waits in pendingConnect and pendingPrepare until OnActivityResult settles it. The module also
 * downloads an APK update with progress events, checks its signature before installing, stores
 * strings in private preferences, and runs ping and connectivity probes on background threads.
 */
package expo.modules.xrayvpn

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import android.util.Base64
import androidx.core.content.FileProvider
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class XrayVpnModule : Module() {

    /**
     * Throws ReactContextLost once the React context is gone, so every function that touches
     * context or prefs fails with that error instead of running on null.
     */
    internal val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    /**
     * Looked up again on every access; all keys share the one private "xrayvpn" preferences file.
     */
    private val prefs: SharedPreferences
        get() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Can be null when no activity is in the foreground; connect and requestNotificationPermission
     * both handle that case.
     */
    private val currentActivity get() = appContext.currentActivity

    override fun definition() = ModuleDefinition {
        Name("XrayVpn")

        Events("onStateChange", "onUpdateProgress")

        OnCreate {
            // Replaces any earlier listener. lockdownReason is read when each event is sent, so it
            // reflects the service at that moment, not when the listener was set.
            XrayVpnService.stateListener = { state ->
                sendEvent("onStateChange", buildMap {
                    put("state", state)
                    put("lockdown", XrayVpnService.lockdownReason)
                })
            }
        }

        OnDestroy(XrayVpnModuleDefinitionLambda27InlinedOnDestroy1())

        // ── Version ────────────────────────────────────────────────────────

        Function("xrayVersion") { GaldeVio.version() }

        Function("isConnected") { XrayVpnService.isRunning }
        Function("getState") { XrayVpnService.currentState }

        // Returns 0.0 while stopped or still in the handshake, otherwise the wall-clock epoch
        // milliseconds that the UI should treat as the connection start.
        Function("connectedSince") {
            if (!XrayVpnService.isRunning) return@Function 0.0
            val idle = android.os.SystemClock.elapsedRealtime() - XrayVpnService.lastTrafficRealtime
            // The same handshake test as in getStats: traffic within the last 3 s, but under 1
            // byte received and under 30 bytes sent. Both copies must agree, or the timer and the
            // stats will disagree about being connected.
            val isHandshake = idle < 3_000 && XrayVpnService.lastRx < 1 && XrayVpnService.lastTx < 30
            if (isHandshake) return@Function 0.0
            // Earlier of the pinned-live time and the last verified time, shifted by the settle window.
            val pinnedRealtime = XrayVpnService.pinnedLiveElapsedRealtime()
            val settleMs = 10_000L
            val nowRealtime = android.os.SystemClock.elapsedRealtime()
            // The gap is measured on the elapsed-realtime clock and only then subtracted from the
            // wall clock, so a change to the wall clock cannot stretch or shrink the interval.
            val realEpoch = (System.currentTimeMillis() - (nowRealtime - pinnedRealtime)).toDouble()
            val verifiedEpoch = XrayVpnService.lastVerifiedAt.toDouble()
            // A lastVerifiedAt of zero or less counts as unset. For example, realEpoch 1000 and
            // verifiedEpoch 800 give base 800, and the function returns 10800.
            val base = minOf(realEpoch, if (verifiedEpoch > 0) verifiedEpoch else realEpoch)
            base + settleMs
        }

        Function("getStats") {
            val idle = android.os.SystemClock.elapsedRealtime() - XrayVpnService.lastTrafficRealtime
            // Handshake: recent traffic but no received bytes yet, so no proof of remote liveness.
            val isHandshake = idle < 3_000 && XrayVpnService.lastRx < 1 && XrayVpnService.lastTx < 30
            if (isHandshake) {
                // Connected but no verified traffic — show 0
                mapOf(
                    "up" to 0L,
                    "down" to 0L,
                    "upSpeed" to 0.0,
                    "downSpeed" to 0.0,
                    "quality" to 0.0,
                )
            } else {
                // Quality from the average traffic speed in the sliding window, which falls as idle
                // polls enter it.
                val avgSpeed = XrayVpnService.getAvgSpeedBps()
                // The score from live95ByAvgSpeed is checked against 95 below, which caps it while
                // traffic is stale.
                val rawQuality = RealConnectivityChecker.live95ByAvgSpeed(avgSpeed).toDouble()
                // Never show Excellent (>=95) when the last traffic is more than 5 s old.
                val mappedQuality = if (rawQuality >= 95.0 && idle > 5_000) {
                    // For example, idle 7 000 ms maps to 95 - 7 = 88. Past 95 s idle it stays at 0.
                    (95.0 - (idle / 1000.0)).coerceAtLeast(0.0)
                } else {
                    rawQuality
                }
                mapOf(
                    "up" to XrayVpnService.lastTx,
                    "down" to XrayVpnService.lastRx,
                    "upSpeed" to XrayVpnService.lastTxSpeed,
                    "downSpeed" to XrayVpnService.lastRxSpeed,
                    "quality" to mappedQuality,
                )
            }
        }

        // The task runs on its own new thread. It receives the module so it can reach context and
        // drawableToDataUri, and it settles the promise itself.
        AsyncFunction("getInstalledApps") { promise: Promise ->
            Thread(InstalledAppsTask(this@XrayVpnModule, promise)).start()
        }

        // Any failure, such as the package lookup throwing, returns an empty string.
        Function("appVersion") {
            try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                // longVersionCode exists only from API 28; older systems fall back to the int
                // versionCode.
                val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode else @Suppress("DEPRECATION") pInfo.versionCode.toLong()
                "${pInfo.versionName} ($code)"
            } catch (e: Exception) { "" }
        }

        // toInt keeps only the low 32 bits of longVersionCode, dropping any versionCodeMajor. Any
        // failure returns 0.
        Function("versionCode") {
            try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode else @Suppress("DEPRECATION") pInfo.versionCode.toLong()).toInt()
            } catch (e: Exception) { 0 }
        }

        // Streams the URL to cache/updates/update.apk on a background thread. Every outcome ends
        // with one final onUpdateProgress event: progress -1 with an empty path on failure, or 100
        // with the file path on success.
        AsyncFunction("downloadUpdate") { url: String, promise: Promise ->
            Thread {
                var connection: HttpURLConnection? = null
                try {
                    connection = URL(url).openConnection() as HttpURLConnection
                    // The 120 s read timeout limits each wait between reads, not the whole
                    // download.
                    connection.connectTimeout = 15_000
                    connection.readTimeout = 120_000
                    connection.connect()

                    // Any status other than 200 rejects without writing a file.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        sendEvent("onUpdateProgress", mapOf("progress" to -1, "path" to ""))
                        promise.reject("HTTP_ERROR", "Server returned ${connection.responseCode}", null)
                        return@Thread
                    }

                    // This is -1 when the server sends no length; then no percentage events are
                    // sent, only the final one.
                    val contentLength = connection.contentLengthLong
                    val downloadDir = File(context.cacheDir, "updates")
                    if (!downloadDir.exists()) downloadDir.mkdirs()

                    // The fixed name means each download overwrites the previous one.
                    val file = File(downloadDir, "update.apk")

                    FileOutputStream(file).use { output ->
                        connection.inputStream.use { input ->
                            val buffer = ByteArray(65536)
                            var downloaded = 0L
                            var bytesRead: Int
                            var lastProgress = -1

                            while (input.read(buffer).also { bytesRead = it } != -1) {
                                output.write(buffer, 0, bytesRead)
                                downloaded += bytesRead

                                if (contentLength > 0) {
                                    // Multiplying before dividing keeps the integer percentage
                                    // exact. For example, 3,000,000 of 10,000,000 bytes gives 30;
                                    // Long arithmetic keeps downloaded * 100 from overflowing.
                                    val progress = ((downloaded * 100) / contentLength).toInt()
                                    // An event goes out only when the whole percentage changes, so
                                    // there are at most about 101 events however many chunks
                                    // arrive.
                                    if (progress != lastProgress) {
                                        lastProgress = progress
                                        sendEvent("onUpdateProgress", mapOf(
                                            "progress" to progress,
                                            "path" to ""
                                        ))
                                    }
                                }
                            }
                        }
                    }

                    sendEvent("onUpdateProgress", mapOf("progress" to 100, "path" to file.absolutePath))
                    promise.resolve(file.absolutePath)
                } catch (e: Exception) {
                    sendEvent("onUpdateProgress", mapOf("progress" to -1, "path" to ""))
                    promise.reject("DOWNLOAD_ERROR", e.message ?: "Download failed", e)
                } finally {
                    // Runs on the early HTTP-error return as well.
                    connection?.disconnect()
                }
            }.start()
        }

        // Resolves false after opening the unknown-sources settings when install permission is
        // missing, so the caller must call again once the user grants it. Resolves true once the
        // installer has been launched.
        AsyncFunction("installUpdate") { filePath: String, promise: Promise ->
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!context.packageManager.canRequestPackageInstalls()) {
                        val intent = Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${context.packageName}")
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                        promise.resolve(false)
                        return@AsyncFunction
                    }
                }

                val file = File(filePath)
                // The signature is checked before the file is exposed to any other app.
                if (!isSignedByThisApp(file)) {
                    promise.reject("INSTALL_ERROR", "Update package is not signed by this app's certificate", null)
                    return@AsyncFunction
                }
                // The authority must match a FileProvider declared for this package. If it does
                // not, or the path is outside that provider's paths, getUriForFile throws and the
                // catch below rejects.
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.updateprovider",
                    file
                )
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // NEW_TASK is needed to start an activity from a non-activity context; the
                    // read grant lets the installer open the content URI.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(intent)
                promise.resolve(true)
            } catch (e: Exception) {
                promise.reject("INSTALL_ERROR", e.message ?: "Install failed", e)
            }
        }

        // apply writes to disk asynchronously, but the in-memory map updates at once, so an
        // immediate getString already sees the new value.
        Function("saveString") { key: String, value: String ->
            prefs.edit().putString(key, value).apply()
        }

        // The elvis also covers a key that stores null.
        Function("getString") { key: String, defaultValue: String ->
            prefs.getString(key, defaultValue) ?: defaultValue
        }

        AsyncFunction("tcpPing") { host: String, port: Int, pingCount: Int, promise: Promise ->
            Thread {
                try {
                    val result = readyprobe.Readyprobe.tcpPing(host, port.toLong(), pingCount.toLong())
                    // RTTs arrive as a comma-separated string.
                    val rtts = if (result.rtTsCsv.isEmpty()) emptyList<Double>()
                        else result.rtTsCsv.split(",").map { it.toDouble() }
                    promise.resolve(mapOf(
                        "avg" to result.avg,
                        "loss" to result.loss,
                        "jitter" to result.jitter,
                        "rtts" to rtts
                    ))
                } catch (e: Exception) {
                    promise.reject("PING_ERROR", e.message ?: "Ping failed", e)
                }
            }.start()
        }

        AsyncFunction("probeInternet") { socksPort: Int, requestTimeoutMs: Int, promise: Promise ->
            Thread {
                try {
                    val result = readyprobe.Readyprobe.probeInternet(
                        socksPort.toLong(), requestTimeoutMs.toLong()
                    )
                    // firstByteMs is narrowed to Int before it crosses to JavaScript.
                    promise.resolve(mapOf(
                        "generate204OK" to result.generate204OK,
                        "googleOK" to result.googleOK,
                        "firstByteMs" to result.firstByteMs.toInt()
                    ))
                } catch (e: Exception) {
                    promise.reject("PROBE_ERROR", e.message ?: "Probe failed", e)
                }
            }.start()
        }

        // Returns true only when testConfig returns without throwing; any exception gives false.
        Function("testConfig") { config: String ->
            try { readyprobe.Readyprobe.testConfig(config); true } catch (e: Exception) { false }
        }

        // VpnService.prepare returns null when consent is already granted. Otherwise the service
        // start is deferred until the consent screen returns.
        AsyncFunction("connect") { config: String, socksPort: Int, serverRemark: String, promise: Promise ->
            val prepareIntent = VpnService.prepare(context)
            if (prepareIntent != null) {
                pendingConnect = { startService(config, socksPort, serverRemark) }
                pendingPrepare = promise
                val activity = currentActivity
                if (activity == null) {
                    promise.reject("NO_ACTIVITY", "No current activity for VPN prepare", null)
                    pendingConnect = null
                    pendingPrepare = null
                    return@AsyncFunction
                }
                // The answer arrives in OnActivityResult under VPN_REQUEST_CODE.
                activity.startActivityForResult(prepareIntent, VPN_REQUEST_CODE)
            } else {
                startService(config, socksPort, serverRemark)
                // Resolves as soon as the start is requested, not when the tunnel is up; the
                // actual state arrives through onStateChange.
                promise.resolve(true)
            }
        }

        // Stop, pause and resume all send an action intent with startService to the running
        // service.
        AsyncFunction("disconnect") { promise: Promise ->
            val intent = Intent(context, XrayVpnService::class.java).apply { action = XrayVpnService.ACTION_DISCONNECT }
            context.startService(intent)
            promise.resolve(true)
        }

        // Resolves with the permission state as it was before asking; the user's answer to the
        // prompt is not reported. Below API 33 no runtime permission exists, so the result is
        // true.
        AsyncFunction("requestNotificationPermission") { promise: Promise ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val activity = currentActivity
                // With no activity this is false: no request is made and the promise resolves
                // false.
                val hasPermission = activity?.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                if (!hasPermission && activity != null) {
                    try {
                        activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIF_PERM_CODE)
                    } catch (_: Exception) {}
                }
                promise.resolve(hasPermission)
            } else {
                promise.resolve(true)
            }
        }

        AsyncFunction("pause") { promise: Promise ->
            val intent = Intent(context, XrayVpnService::class.java).apply { action = XrayVpnService.ACTION_PAUSE }
            context.startService(intent)
            promise.resolve(true)
        }

        AsyncFunction("resume") { promise: Promise ->
            val intent = Intent(context, XrayVpnService::class.java).apply { action = XrayVpnService.ACTION_RESUME }
            context.startService(intent)
            promise.resolve(true)
        }

        // Only the VPN consent code is handled. Both pending fields are cleared after either
        // outcome, so a later result cannot start the service again.
        OnActivityResult { _, payload ->
            if (payload.requestCode == VPN_REQUEST_CODE) {
                if (payload.resultCode == Activity.RESULT_OK) {
                    pendingConnect?.invoke()
                    pendingPrepare?.resolve(true)
                } else {
                    pendingPrepare?.reject("VPN_PERMISSION_DENIED", "User denied VPN permission", null)
                }
                pendingConnect = null
                pendingPrepare = null
            }
        }
    }

    /**
     * Set only by connect. Cleared in OnActivityResult, or straight away when there is no activity
     * to show consent.
     */
    private var pendingConnect: (() -> Unit)? = null
    private var pendingPrepare: Promise? = null

    /**
     * Draws the drawable into a 96x96 ARGB bitmap, scaled by its bounds whatever its intrinsic
     * size. The bitmap is encoded as lossless PNG in a base64 data URI and recycled once it has
     * been compressed.
     */
    internal fun drawableToDataUri(drawable: Drawable): String {
        val size = 96
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        bitmap.recycle()
        return "data:image/png;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * From API 28, the archive must carry this app's package name and at least one signer, and
     * each signer must be a certificate of the installed package. Older systems instead require
     * the archive's signature set to equal the installed one.
     */
    private fun isSignedByThisApp(file: File): Boolean {
        val pm = context.packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val archive = pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                ?: return false
            if (archive.packageName != context.packageName) return false
            val signers = archive.signingInfo?.apkContentsSigners ?: return false
            return signers.isNotEmpty() && signers.all {
                pm.hasSigningCertificate(context.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
            }
        }
        @Suppress("DEPRECATION")
        val archive = pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != context.packageName) return false
        @Suppress("DEPRECATION")
        val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        @Suppress("DEPRECATION")
        val archiveSigs = archive.signatures?.toSet()
        @Suppress("DEPRECATION")
        val installedSigs = installed.signatures?.toSet()
        // A missing or empty archive signature set fails, even if the installed set is also
        // missing.
        return !archiveSigs.isNullOrEmpty() && archiveSigs == installedSigs
    }

    /**
     * The extras carry the config, SOCKS port and server remark. startForegroundService requires
     * the service to call startForeground soon after starting, or the system stops it.
     */
    internal fun startService(config: String, socksPort: Int, serverRemark: String) {
        val intent = Intent(context, XrayVpnService::class.java).apply {
            action = XrayVpnService.ACTION_CONNECT
            putExtra(XrayVpnService.EXTRA_CONFIG, config)
            putExtra(XrayVpnService.EXTRA_SOCKS_PORT, socksPort)
            putExtra(XrayVpnService.EXTRA_SERVER, serverRemark)
        }
        context.startForegroundService(intent)
    }

    companion object {
        private const val PREFS_NAME = "xrayvpn"
        /**
         * These request codes tell the VPN consent result and the notification permission result
         * apart.
         */
        private const val VPN_REQUEST_CODE = 3866
        private const val NOTIF_PERM_CODE = 3867
    }
}
