package com.belvetec.ang.handler

object SettingsManager {
    const val PREF_MODE = "pref_mode"
    const val MODE_VPN = "VPN"

    /** VPN mode tunnels the device; any other mode only runs the local proxy. Unset means VPN. */
    val isVpnMode: Boolean
        get() = (MmkvManager.decodeSettingsString(PREF_MODE) ?: MODE_VPN) == MODE_VPN
}
