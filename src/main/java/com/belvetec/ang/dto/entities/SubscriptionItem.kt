package com.belvetec.ang.dto.entities

data class SubscriptionItem(
    val remarks: String = "",
    val url: String = "",
    val enabled: Boolean = true,
    val expireAtEpochSeconds: Long? = null,
    val usedTrafficBytes: Long? = null,
    val totalTrafficBytes: Long? = null,
)
