package com.belvetec.ang.core

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.belvetec.ang.service.VpnGhostService

/** Starts and stops the VPN service. */
object LauncherManager {
    fun startService(context: Context) {
        ContextCompat.startForegroundService(context, Intent(context, VpnGhostService::class.java))
    }

    fun stopService(context: Context) {
        context.startService(Intent(context, VpnGhostService::class.java).setAction(VpnGhostService.ACTION_STOP))
    }

    /** Stops and starts the service so it picks up new settings; does nothing while it is off. */
    fun restartService(context: Context) {
        if (!VpnGhostService.isRunning.value) return
        stopService(context)
        startService(context)
    }
}
