package com.belvetec.ang.handler

import com.belvetec.ang.dto.ConfigType
import com.belvetec.ang.dto.ProfileItem
import com.google.gson.GsonBuilder

/** Builds the proxy core's JSON config for a server. */
object CoreConfigManager {
    const val PREF_ROUTING_DIRECT = "pref_routing_direct"
    const val SOCKS_PORT = 10808
    private val ipPattern = Regex("^[0-9a-fA-F.:]+(/\\d+)?$")

    fun build(profile: ProfileItem): String {
        val entries = (MmkvManager.decodeSettingsString(PREF_ROUTING_DIRECT) ?: "")
            .lines().map { it.trim() }.filter { it.isNotEmpty() }
        val (ips, domains) = entries.partition { ipPattern.matches(it) }
        val rules = listOfNotNull(
            domains.takeIf { it.isNotEmpty() }?.let { mapOf("type" to "field", "domain" to it, "outboundTag" to "direct") },
            ips.takeIf { it.isNotEmpty() }?.let { mapOf("type" to "field", "ip" to it, "outboundTag" to "direct") },
        )
        val config = mapOf(
            "log" to mapOf("loglevel" to (MmkvManager.decodeSettingsString("pref_core_loglevel") ?: "warning")),
            "inbounds" to listOf(
                mapOf(
                    "tag" to "socks", "listen" to "127.0.0.1", "port" to SOCKS_PORT, "protocol" to "socks",
                    "settings" to mapOf("udp" to true),
                )
            ),
            "outbounds" to listOf(proxyOutbound(profile), mapOf("tag" to "direct", "protocol" to "freedom")),
            "routing" to mapOf("domainStrategy" to "IPIfNonMatch", "rules" to rules),
        )
        return GsonBuilder().setPrettyPrinting().create().toJson(config)
    }

    private fun proxyOutbound(profile: ProfileItem): Map<String, Any> {
        val settings = when (profile.configType) {
            ConfigType.VMESS, ConfigType.VLESS -> {
                val user = mutableMapOf<String, Any>("id" to profile.password)
                if (profile.configType == ConfigType.VMESS) user["security"] = "auto" else user["encryption"] = "none"
                profile.params["flow"]?.let { user["flow"] = it }
                mapOf("vnext" to listOf(mapOf("address" to profile.server, "port" to profile.serverPort, "users" to listOf(user))))
            }
            ConfigType.TROJAN -> mapOf(
                "servers" to listOf(mapOf("address" to profile.server, "port" to profile.serverPort, "password" to profile.password))
            )
            ConfigType.SHADOWSOCKS -> mapOf(
                "servers" to listOf(
                    mapOf("address" to profile.server, "port" to profile.serverPort, "method" to profile.method, "password" to profile.password)
                )
            )
        }
        val security = profile.params["security"] ?: "none"
        val stream = mutableMapOf<String, Any>("network" to (profile.params["type"] ?: "tcp"), "security" to security)
        profile.params["sni"]?.let { stream["${security}Settings"] = mapOf("serverName" to it) }
        return mapOf("tag" to "proxy", "protocol" to profile.configType.protocol, "settings" to settings, "streamSettings" to stream)
    }
}
