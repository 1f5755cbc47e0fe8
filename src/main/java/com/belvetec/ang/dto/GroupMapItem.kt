package com.belvetec.ang.dto

/** A server group: one subscription's id and remarks. */
data class GroupMapItem(val id: String, val remarks: String)
