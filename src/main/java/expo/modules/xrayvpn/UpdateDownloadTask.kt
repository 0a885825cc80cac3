/*
 * Downloads url to update/update.apk in the app's external files directory, sends onUpdateProgress
 * events along the way, and resolves with the file's absolute path. A non-2xx status or any
 * exception rejects with DOWNLOAD_ERROR, and finally disconnects any connection that was opened.
 */
package expo.modules.xrayvpn

import expo.modules.kotlin.Promise
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class UpdateDownloadTask(
    private val module: XrayVpnModule,
    private val url: String,
    private val promise: Promise
) : Runnable {
    override fun run() {
        var conn: HttpURLConnection? = null
        try {
            val outDir = File(module.context.getExternalFilesDir(null), "update")
            outDir.mkdirs()
            val outFile = File(outDir, "update.apk")

            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 30000
                instanceFollowRedirects = true
            }
            conn.connect()
            // The status is checked before the output file is opened, so an error body is never
            // saved.
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException("HTTP ${conn.responseCode}")
            }
            // This is -1 when the server sends no length, and progress then jumps straight to the
            // final 1.0.
            val total = conn.contentLengthLong
            conn.inputStream.use { input ->
                FileOutputStream(outFile).use { out ->
                    val buf = ByteArray(64 * 1024)
                    var downloaded = 0L
                    var progress = 0.0
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        downloaded += n
                        if (total > 0) {
                            val newProgress = downloaded.toDouble() / total
                            // Limits events to 1% steps: with a total of 200,000 bytes, one fires
                            // after each further 2,000 or more bytes.
                            if (newProgress - progress >= 0.01) {
                                progress = newProgress
                                module.sendEvent("onUpdateProgress", mapOf("progress" to progress))
                            }
                        }
                    }
                }
            }
            // Sent after the loop so that completion is always reported, even when the total was
            // unknown.
            module.sendEvent("onUpdateProgress", mapOf("progress" to 1.0))
            promise.resolve(outFile.absolutePath)
        } catch (e: Exception) {
            promise.reject("DOWNLOAD_ERROR", e.message ?: "Download failed", e)
        } finally {
            conn?.disconnect()
        }
    }
}
