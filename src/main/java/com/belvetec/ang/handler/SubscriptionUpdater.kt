package com.belvetec.ang.handler

import com.belvetec.ang.dto.ConfigType
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.util.Base64

/** Downloads subscriptions and turns their share links into servers. */
object SubscriptionUpdater {
    private const val TAG = "SubscriptionUpdater"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _synced = MutableSharedFlow<String>(extraBufferCapacity = 16)

    /** The id of each subscription whose download was stored. */
    val synced: SharedFlow<String> = _synced

    fun syncOne(subId: String): Job = scope.launch { update(subId) }

    /**
     * Downloads the subscription and replaces its servers. Blocks; returns false and keeps what
     * was stored when the download fails or yields no server.
     */
    fun update(subId: String): Boolean {
        val sub = MmkvManager.decodeSubscription(subId) ?: return false
        try {
            val conn = URL(sub.url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            try {
                if (conn.responseCode !in 200..299) {
                    LogUtil.w(TAG, "Subscription $subId: HTTP ${conn.responseCode}")
                    return false
                }
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val profiles = parseBody(body, subId)
                if (profiles.isEmpty()) {
                    LogUtil.w(TAG, "Subscription $subId: no server found")
                    return false
                }
                MmkvManager.removeServersBySubId(subId)
                val guids = profiles.map { profile -> Utils.getUuid().also { MmkvManager.encodeServerConfig(it, profile) } }
                MmkvManager.encodeServerList(subId, guids)
                MmkvManager.encodeSubscription(subId, applyUserInfo(sub, conn.getHeaderField("subscription-userinfo")))
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "Subscription $subId failed", e)
            return false
        }
        _synced.tryEmit(subId)
        return true
    }

    /** A body of share links, one a line, plain or base64 as a whole. */
    fun parseBody(body: String, subId: String): List<ProfileItem> {
        val text = if (body.contains("://")) body else decodeBase64(body)
        return text.lines().mapNotNull { parseLink(it.trim(), subId) }
    }

    /** One share link, or null when its scheme is unknown or it is broken. */
    fun parseLink(line: String, subId: String): ProfileItem? = try {
        when {
            line.startsWith(ConfigType.VMESS.scheme) -> parseVmess(line, subId)
            line.startsWith(ConfigType.VLESS.scheme) -> parseUriLink(ConfigType.VLESS, line, subId)
            line.startsWith(ConfigType.TROJAN.scheme) -> parseUriLink(ConfigType.TROJAN, line, subId)
            line.startsWith(ConfigType.SHADOWSOCKS.scheme) -> parseUriLink(ConfigType.SHADOWSOCKS, line, subId)
            else -> null
        }
    } catch (e: Exception) {
        LogUtil.w(TAG, "Skipped a broken link: ${e.message}")
        null
    }

    /** "upload=…; download=…; total=…; expire=…" sets used (upload + download), total and expiry. */
    fun applyUserInfo(sub: SubscriptionItem, header: String?): SubscriptionItem {
        if (header.isNullOrBlank()) return sub
        val values = header.split(';').mapNotNull { part ->
            val (key, value) = part.split('=', limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
            value.trim().toLongOrNull()?.let { key.trim() to it }
        }.toMap()
        val upload = values["upload"]
        val download = values["download"]
        return sub.copy(
            usedTrafficBytes = if (upload == null && download == null) sub.usedTrafficBytes else (upload ?: 0) + (download ?: 0),
            totalTrafficBytes = values["total"] ?: sub.totalTrafficBytes,
            expireAtEpochSeconds = values["expire"] ?: sub.expireAtEpochSeconds,
        )
    }

    private fun parseVmess(line: String, subId: String): ProfileItem {
        val json = JsonParser.parseString(decodeBase64(line.removePrefix(ConfigType.VMESS.scheme))).asJsonObject
        fun field(name: String) = json.get(name)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
        val params = mapOf(
            "type" to field("net"), "security" to field("tls"), "sni" to field("sni"),
            "host" to field("host"), "path" to field("path"),
        ).filterValues { it.isNotEmpty() }
        return ProfileItem(
            configType = ConfigType.VMESS,
            subscriptionId = subId,
            remarks = field("ps"),
            server = field("add").ifEmpty { error("no address") },
            serverPort = field("port").toInt(),
            password = field("id"),
            params = params,
        )
    }

    /** scheme://user@host:port?query#remarks; a shadowsocks user is "method:password", maybe base64. */
    private fun parseUriLink(type: ConfigType, line: String, subId: String): ProfileItem {
        val uri = URI(line)
        val user = uri.rawUserInfo?.let { URLDecoder.decode(it, "UTF-8") } ?: error("no user")
        require(uri.host != null && uri.port > 0) { "no host or port" }
        val params = uri.rawQuery?.split('&')?.mapNotNull { pair ->
            val kv = pair.split('=', limit = 2)
            if (kv.size == 2) kv[0] to URLDecoder.decode(kv[1], "UTF-8") else null
        }?.toMap().orEmpty()
        var method = ""
        var password = user
        if (type == ConfigType.SHADOWSOCKS) {
            val plain = if (user.contains(':')) user else decodeBase64(user)
            method = plain.substringBefore(':')
            password = plain.substringAfter(':', "").ifEmpty { error("no password") }
        }
        return ProfileItem(
            configType = type,
            subscriptionId = subId,
            remarks = uri.fragment.orEmpty(),
            server = uri.host.removeSurrounding("[", "]"),
            serverPort = uri.port,
            password = password,
            method = method,
            params = params,
        )
    }

    private fun decodeBase64(text: String): String {
        val clean = text.filterNot { it.isWhitespace() }.replace('-', '+').replace('_', '/').trimEnd('=')
        return String(Base64.getDecoder().decode(clean.padEnd((clean.length + 3) / 4 * 4, '=')))
    }
}
