/*
 * Sends each log call to android.util.Log and also keeps it as a formatted line in a bounded
 * in-memory buffer, which lines copies out.
 */
package com.belvetec.ang.util

import android.util.Log

/** Logs to android.util.Log and keeps the recent lines for the logs screen. */
object LogUtil {
    private const val MAX_LINES = 500
    /**
     * Every read and write locks on this deque, since logging can come from any thread.
     */
    private val recent = ArrayDeque<String>()

    /** The kept lines, oldest first. */
    val lines: List<String>
        get() = synchronized(recent) { recent.toList() }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
        // A throwable is kept only as its toString after a colon; no stack trace is stored.
        keep("E", tag, if (tr == null) msg else "$msg: $tr")
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
        keep("W", tag, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        keep("I", tag, msg)
    }

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
        keep("D", tag, msg)
    }

    private fun keep(level: String, tag: String, msg: String) {
        // A kept line reads like "14:05:09 E/Tag: message", with the time in the device's zone.
        val line = "${Utils.formatTimestamp(System.currentTimeMillis(), "HH:mm:ss")} $level/$tag: $msg"
        synchronized(recent) {
            recent.addLast(line)
            // Holds at most 500 lines: adding the 501st drops the oldest.
            if (recent.size > MAX_LINES) recent.removeFirst()
        }
    }
}
