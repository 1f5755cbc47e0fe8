package com.belvetec.ang.core

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.belvetec.ang.service.V2RayVpnService

/** Starts and stops the VPN service. */
object LauncherManager {
    fun startService(context: Context) {
        ContextCompat.startForegroundService(context, Intent(context, V2RayVpnService::class.java))
    }

    fun stopService(context: Context) {
        context.startService(Intent(context, V2RayVpnService::class.java).setAction(V2RayVpnService.ACTION_STOP))
    }

    /** Stops and starts the service so it picks up new settings; does nothing while it is off. */
    fun restartService(context: Context) {
        if (!V2RayVpnService.isRunning.value) return
        stopService(context)
        startService(context)
    }
}
