// Stand-in for the proxy core, a native library that can't be had here. It does not proxy: it
// keeps the config it runs with, and measures a delay as the time of a plain HTTP GET of the url.
package proxycore

import java.net.HttpURLConnection
import java.net.URL

object ProxyCore {
    /** The config of the running core, or null when stopped. */
    @Volatile
    var runningConfig: String? = null
        private set

    val isRunning: Boolean
        get() = runningConfig != null

    /** Starts with [config]; [tunFd] is the tunnel's descriptor, or -1 in proxy-only mode. */
    fun start(config: String, tunFd: Int): Boolean {
        runningConfig = config
        return true
    }

    fun stop() {
        runningConfig = null
    }

    /** Milliseconds until the url answers, or -1 when it fails. */
    fun measureDelay(config: String, url: String): Long = try {
        val started = System.nanoTime()
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 5_000
        conn.readTimeout = 5_000
        try {
            if (conn.responseCode in 200..399) ((System.nanoTime() - started) / 1_000_000).coerceAtLeast(1) else -1
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        -1
    }
}
