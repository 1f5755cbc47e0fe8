/*
 * Edits one free-text setting, CoreConfigManager.PREF_ROUTING_DIRECT, as a single multi-line
 * string. The text loads once into local state and edits stay only in that state. Save trims the
 * text, writes it and closes the screen. The header's back button closes the screen without
 * writing.
 */
package com.belvetec.ang.ui.routing

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.handler.CoreConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.base.HelperBaseComponentActivity
import com.belvetec.ang.ui.vpnghost.SectionCard
import com.belvetec.ang.ui.vpnghost.VpnGhostBackground
import com.belvetec.ang.ui.vpnghost.VpnGhostColors
import com.belvetec.ang.ui.vpnghost.VpnGhostHeader

/** Edits the domains and IPs that go direct, past the proxy, one a line. */
class RoutingSettingActivity : HelperBaseComponentActivity() {
    @Composable
    override fun ScreenContent() {
        // orEmpty gives a blank field when nothing has been stored yet.
        val draft = remember { mutableStateOf(MmkvManager.decodeSettingsString(CoreConfigManager.PREF_ROUTING_DIRECT).orEmpty()) }
        VpnGhostBackground {
            Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                VpnGhostHeader("Правила маршрутизации", onBack = ::finish)
                Text(
                    "Напрямую, мимо прокси: домены и IP, по одному в строке",
                    color = VpnGhostColors.muted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                )
                SectionCard {
                    // The minimum height of 160 dp keeps several lines visible even when the field
                    // is empty.
                    OutlinedTextField(
                        value = draft.value,
                        onValueChange = { draft.value = it },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp).padding(12.dp),
                    )
                    // trim removes only leading and trailing whitespace, including blank lines at
                    // the ends, so "  a.com\nb.com\n" is stored as "a.com\nb.com". Inner lines
                    // keep their own spacing.
                    TextButton(
                        onClick = {
                            MmkvManager.encodeSettings(CoreConfigManager.PREF_ROUTING_DIRECT, draft.value.trim())
                            finish()
                        },
                        modifier = Modifier.padding(start = 8.dp, bottom = 8.dp),
                    ) { Text("Сохранить") }
                }
            }
        }
    }
}
