package com.belvetec.ang.dto

import com.belvetec.ang.dto.entities.SubscriptionItem

/** A stored subscription under its id. */
data class SubscriptionCache(val guid: String, val subscription: SubscriptionItem)
