package com.belvetec.ang.ui.base

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.core.content.ContextCompat
import com.belvetec.ang.enums.PermissionType

/** A Compose activity that shows [ScreenContent] and asks for runtime permissions. */
abstract class HelperBaseComponentActivity : ComponentActivity() {
    private var permissionCallback: ((Boolean) -> Unit)? = null
    private val requestPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            permissionCallback?.invoke(granted)
            permissionCallback = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { ScreenContent() }
    }

    @Composable
    abstract fun ScreenContent()

    fun checkAndRequestPermission(type: PermissionType, onResult: (Boolean) -> Unit) {
        if (Build.VERSION.SDK_INT < type.sinceSdk ||
            ContextCompat.checkSelfPermission(this, type.permission) == PackageManager.PERMISSION_GRANTED
        ) {
            onResult(true)
            return
        }
        permissionCallback = onResult
        requestPermission.launch(type.permission)
    }
}
