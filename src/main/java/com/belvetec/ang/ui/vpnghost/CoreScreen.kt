/*
 * Builds a menu screen on the shared background. A transparent scaffold holds a bottom bar and a
 * column with a header and one card of five tappable rows. It keeps no state: each row, the header
 * and the bottom bar only call the navigation lambdas the caller passes in.
 */
package com.belvetec.ang.ui.vpnghost

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Router
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun CoreScreen(
    onBack: () -> Unit,
    onOpenHome: () -> Unit,
    onOpenLogs: () -> Unit,
    onOpenRouting: () -> Unit,
    onOpenPerAppProxy: () -> Unit,
    onOpenNetwork: () -> Unit,
    onOpenAutoconnect: () -> Unit,
) {
    VpnGhostBackground {
        // The container is transparent so the gradient drawn by VpnGhostBackground shows behind
        // the scaffold.
        Scaffold(
            containerColor = Color.Transparent,
            bottomBar = { VpnGhostBottomBar(1, onOpenHome, onBack) },
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The header and the bottom bar both receive onBack, so either one leads back the
                // same way.
                VpnGhostHeader("Core", onBack)
                // The rows are shown in the order written below, with fixed Russian labels.
                SectionCard {
                    IconRow(Icons.Filled.Description, "Логи", onOpenLogs)
                    IconRow(Icons.Filled.Public, "Сеть", onOpenNetwork)
                    IconRow(Icons.Filled.PowerSettingsNew, "Автоподключение", onOpenAutoconnect)
                    IconRow(Icons.Filled.Router, "Правила маршрутизации", onOpenRouting)
                    IconRow(Icons.Filled.Apps, "Приложения через VPN", onOpenPerAppProxy)
                }
            }
        }
    }
}
