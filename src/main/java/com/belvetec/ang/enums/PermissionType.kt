package com.belvetec.ang.enums

import android.Manifest
import android.os.Build

/** A runtime permission and the first SDK that asks for it. */
enum class PermissionType(val permission: String, val sinceSdk: Int) {
    POST_NOTIFICATIONS(Manifest.permission.POST_NOTIFICATIONS, Build.VERSION_CODES.TIRAMISU)
}
