/*
 * Small helpers: open a URI in a viewer app, format a timestamp, make a random id.
 */
package com.belvetec.ang.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object Utils {
    fun openUri(context: Context, uri: String) {
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as the application,
        // start the viewer.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Formats epoch milliseconds in the device's time zone. */
    fun formatTimestamp(millis: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))

    /**
     * Removing the dashes leaves 32 lowercase hex characters.
     */
    fun getUuid(): String = UUID.randomUUID().toString().replace("-", "")
}
