/*
 * Draws the autoconnect screen: a header with back, a line of help text, and one row that calls
 * onOpenSystemVpnSettings. The screen itself changes no setting. Navigation arrives as the three
 * callbacks, so the caller decides what back, home and the system settings row do.
 */
package com.belvetec.ang.ui.vpnghost

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Always-on VPN is a system setting: this screen explains that and opens it. */
@Composable
fun AutoconnectScreen(
    onBack: () -> Unit,
    onHome: () -> Unit,
    onOpenSystemVpnSettings: () -> Unit,
) {
    VpnGhostBackground {
        // The Scaffold is transparent so the VpnGhostBackground behind it shows through. Its
        // bottom bar marks item 1 as selected, and that item's tap runs onBack, the same action as
        // the header's back button.
        Scaffold(
            containerColor = Color.Transparent,
            bottomBar = { VpnGhostBottomBar(selected = 1, onHome = onHome, onSettings = onBack) },
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 16.dp),
            ) {
                VpnGhostHeader("Автоподключение", onBack)
                Text(
                    "Постоянное VPN-подключение включается в системных настройках VPN: выберите приложение " +
                        "и включите «Постоянная VPN».",
                    color = VpnGhostColors.muted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(start = 4.dp, bottom = 12.dp),
                )
                SectionCard {
                    // Passing a click handler makes IconRow clickable and adds its trailing arrow.
                    IconRow(Icons.Filled.PowerSettingsNew, "Системные настройки VPN", onOpenSystemVpnSettings)
                }
            }
        }
    }
}
