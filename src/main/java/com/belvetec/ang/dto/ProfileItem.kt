package com.belvetec.ang.dto

/**
 * A server from a share link. [password] holds the link's user id or password, [method] the
 * shadowsocks cipher, and [params] the link's query (type, security, sni, flow, …).
 */
data class ProfileItem(
    val configType: ConfigType = ConfigType.VLESS,
    val subscriptionId: String = "",
    val remarks: String = "",
    val server: String = "",
    val serverPort: Int = 0,
    val password: String = "",
    val method: String = "",
    val params: Map<String, String> = emptyMap(),
) {
    val description: String
        get() = remarks.ifBlank { "$server:$serverPort" }
}
