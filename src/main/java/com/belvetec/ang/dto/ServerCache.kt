package com.belvetec.ang.dto

/** A server of a group with its last test result: 0 untested, -1 failed, else milliseconds. */
data class ServerCache(val guid: String, val profile: ProfileItem, val testDelayMillis: Long = 0L)
