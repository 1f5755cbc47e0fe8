/*
 * Lists every installed app except this one and lets the user tick apps, storing the ticked
 * package names as a string set in settings under PREF_PER_APP_PROXY_SET. The app list and the
 * ticked set are each built once with remember. Every tick rewrites the whole set at once, so
 * there is no save step and leaving the screen keeps every change.
 */
package com.belvetec.ang.ui.perappproxy

import android.content.pm.PackageManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.base.HelperBaseComponentActivity
import com.belvetec.ang.ui.vpnghost.VpnGhostBackground
import com.belvetec.ang.ui.vpnghost.VpnGhostColors
import com.belvetec.ang.ui.vpnghost.VpnGhostHeader

/** The installed apps with a check each; when any is checked, the tunnel takes only those. */
class PerAppProxyActivity : HelperBaseComponentActivity() {
    companion object {
        const val PREF_PER_APP_PROXY_SET = "pref_per_app_proxy_set"
    }

    @Composable
    override fun ScreenContent() {
        // Each app becomes a (label, packageName) pair sorted by label ignoring case, so "browser"
        // comes before "Camera". The list is loaded once, so an app installed while the screen is
        // open appears only after the screen is built again.
        val apps = remember {
            packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
                .filter { it.packageName != packageName }
                .map { it.loadLabel(packageManager).toString() to it.packageName }
                .sortedBy { it.first.lowercase() }
        }
        // Held as Compose state so that a new value redraws every checkbox; it is read from
        // settings only when the screen first composes.
        val checked = remember { mutableStateOf(MmkvManager.decodeSettingsStringSet(PREF_PER_APP_PROXY_SET)) }
        VpnGhostBackground {
            Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                VpnGhostHeader("Приложения через VPN", onBack = ::finish)
                LazyColumn {
                    // Package names are unique among installed apps, so they work as stable row
                    // keys.
                    items(apps, key = { it.second }) { (label, pkg) ->
                        val toggle: () -> Unit = {
                            checked.value = if (pkg in checked.value) checked.value - pkg else checked.value + pkg
                            MmkvManager.encodeSettings(PREF_PER_APP_PROXY_SET, checked.value)
                        }
                        // The row and its checkbox share one toggle, so a tap anywhere flips the
                        // app. With {a} ticked, tapping b gives {a, b} and tapping a then gives
                        // {b}; each result is written straight to settings.
                        Row(
                            Modifier.fillMaxWidth().clickable(onClick = toggle).padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked = pkg in checked.value, onCheckedChange = { toggle() })
                            Column(Modifier.weight(1f)) {
                                Text(label, color = VpnGhostColors.text, fontSize = 15.sp)
                                Text(pkg, color = VpnGhostColors.muted, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
