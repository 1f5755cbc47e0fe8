package com.belvetec.ang.dto

/** The share-link schemes that subscriptions carry. */
enum class ConfigType(val scheme: String, val protocol: String) {
    VMESS("vmess://", "vmess"),
    VLESS("vless://", "vless"),
    TROJAN("trojan://", "trojan"),
    SHADOWSOCKS("ss://", "shadowsocks"),
}
