/*
 * Renders a settings screen whose rows read and assign the `.value` of keyed holders obtained from
 * `MmkvManager`. No other copy of the settings is kept on this screen. `NetworkScreen` builds the
 * layout and keeps two local flags that open the ping-method and test-URL dialogs, which are drawn
 * after the main content while their flag is set. IPv6 and MTU changes go through
 * `restartIfRunning`, which calls the caller's callback only while `isVpnRunning` is true. The
 * ping method, test URL and log level are written without that call. `ToggleRow`,
 * `RoundIconButton` and `MethodOption` are private row and button pieces used by this screen.
 */
package com.belvetec.ang.ui.vpnghost

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.handler.MmkvManager

// "Сеть" — параметры сети и диагностика в разделах: "Основные настройки"
// (IPv6, MTU) и "Диагностика и отладка" (способ замера пинга, тестовый URL,
// debug-логи). Все значения — через MmkvManager.
@Composable
fun NetworkScreen(
    onBack: () -> Unit,
    onOpenHome: () -> Unit,
    isVpnRunning: Boolean,
    onRestartIfRunning: () -> Unit,
) {
    // Each holder pairs a key with the default used when nothing is stored. Every setting change
    // on this screen is an assignment to one of their `.value` fields.
    val ipv6 = MmkvManager.rememberMmkvBool("pref_ipv6_enabled", false)
    // MTU is held as text, so it is parsed into `mtu` below rather than used as a number directly.
    val mtuText = MmkvManager.rememberMmkvString("pref_vpn_mtu", "1500")
    val pingViaProxy = MmkvManager.rememberMmkvBool("pref_ping_via_proxy", false)
    val testUrl = MmkvManager.rememberMmkvString("pref_delay_test_url", "https://www.gstatic.com/generate_204")
    val logLevel = MmkvManager.rememberMmkvString("pref_core_loglevel", "warning")

    // Dialog visibility is plain remembered UI state. It is not stored with the settings and
    // resets when the screen leaves composition.
    var showMethodDialog by remember { mutableStateOf(false) }
    var showUrlDialog by remember { mutableStateOf(false) }

    // This is recomputed on every composition, and unparsable text falls back to 1500, so a stored
    // "abc" is shown and stepped from 1500. A stored number outside 1000..1500, such as "1600", is
    // shown as is until a press clamps it: minus computes 1590, which `coerceIn` turns into 1500.
    val mtu = mtuText.value.toIntOrNull() ?: 1500

    VpnGhostBackground {
        Scaffold(
            bottomBar = { VpnGhostBottomBar(selected = 1, onHome = onOpenHome, onSettings = onBack) },
            containerColor = Color.Transparent,
        ) { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(horizontal = 16.dp),
            ) {
                VpnGhostHeader("Сеть", onBack = onBack)

                SectionLabel("Основные настройки")
                SectionCard {
                    // The new value is assigned before the restart request, so it is already
                    // stored when the restart callback runs.
                    ToggleRow(Icons.Filled.Language, "IPv6", checked = ipv6.value) {
                        ipv6.value = it
                        restartIfRunning(isVpnRunning, onRestartIfRunning)
                    }
                    // MTU — stepped by 10 and clamped to 1000..1500.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Straighten, null, Modifier.size(20.dp), tint = VpnGhostColors.accent)
                            Text(
                                "MTU",
                                color = VpnGhostColors.text,
                                fontSize = 15.sp,
                                modifier = Modifier.padding(start = 14.dp),
                            )
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = mtu.toString(),
                                color = VpnGhostColors.text,
                                fontSize = 15.sp,
                                modifier = Modifier.padding(end = 10.dp),
                            )
                            RoundIconButton(Icons.Filled.Remove) {
                                // The handlers step from the `mtu` of the composition that drew
                                // the buttons, then clamp. At 1000, minus computes 990 and
                                // `coerceIn` keeps 1000. At 1495, plus computes 1505 and stores
                                // 1500.
                                mtuText.value = (mtu - 10).coerceIn(1000, 1500).toString()
                                restartIfRunning(isVpnRunning, onRestartIfRunning)
                            }
                            Spacer(Modifier.size(8.dp))
                            RoundIconButton(Icons.Filled.Add) {
                                mtuText.value = (mtu + 10).coerceIn(1000, 1500).toString()
                                restartIfRunning(isVpnRunning, onRestartIfRunning)
                            }
                        }
                    }
                    // The start padding of 50dp equals the 16dp row padding plus the 20dp icon
                    // plus the 14dp gap, so this note lines up under the row titles.
                    Text(
                        text = "Изменения вступят в силу после переподключения",
                        color = VpnGhostColors.muted,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(start = 50.dp, end = 16.dp, bottom = 12.dp),
                    )
                }

                SectionLabel("Диагностика и отладка")
                SectionCard {
                    // The trailing text mirrors `pingViaProxy`: true shows the proxy GET label,
                    // false shows TCP ping. The choice itself is made in the dialog this row
                    // opens.
                    IconRow(Icons.Filled.NetworkCheck, "Способ замера", onClick = { showMethodDialog = true }) {
                        Text(
                            text = if (pingViaProxy.value) "Через прокси (GET)" else "TCP ping",
                            color = VpnGhostColors.muted,
                            fontSize = 13.sp,
                        )
                    }
                    // The whole column, including the URL line below, is the click target, so
                    // tapping the current URL also opens the edit dialog.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable { showUrlDialog = true }
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                    ) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Filled.Link, null, Modifier.size(20.dp), tint = VpnGhostColors.accent)
                                Text(
                                    "URL для проверки",
                                    color = VpnGhostColors.text,
                                    fontSize = 15.sp,
                                    modifier = Modifier.padding(start = 14.dp),
                                )
                            }
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = VpnGhostColors.muted)
                        }
                        // The 34dp start padding is the 20dp icon plus the 14dp gap, measured
                        // inside the column's own 16dp padding, so the URL sits under the title
                        // text.
                        Text(
                            text = testUrl.value,
                            color = VpnGhostColors.muted,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(start = 34.dp, top = 4.dp),
                        )
                    }
                    // Only the exact string "debug" counts as on. Any other stored level, such as
                    // "info", shows the switch off, and switching it off writes "warning" rather
                    // than the earlier level.
                    ToggleRow(
                        Icons.Filled.BugReport,
                        "Подробные логи",
                        checked = logLevel.value == "debug",
                        subtitle = "Включайте только для диагностики — постоянно включённые логи повышают расход батареи.",
                    ) {
                        logLevel.value = if (it) "debug" else "warning"
                    }
                }
            }
        }
    }

    // The dialogs are declared outside `VpnGhostBackground`. `AlertDialog` opens in its own
    // window, so its place in the tree does not affect the screen layout.
    if (showMethodDialog) {
        AlertDialog(
            onDismissRequest = { showMethodDialog = false },
            title = { Text("Способ замера") },
            text = {
                Column {
                    // Each option writes the setting and closes the dialog in one tap. The marked
                    // radio follows `pingViaProxy`, so exactly one of the two options appears
                    // selected.
                    MethodOption("TCP ping", !pingViaProxy.value) {
                        pingViaProxy.value = false
                        showMethodDialog = false
                    }
                    MethodOption("Через прокси (GET)", pingViaProxy.value) {
                        pingViaProxy.value = true
                        showMethodDialog = false
                    }
                }
            },
            confirmButton = { TextButton({ showMethodDialog = false }) { Text("Закрыть") } },
        )
    }
    if (showUrlDialog) {
        // `remember` sits inside the `if`, so the draft leaves composition when the dialog closes
        // and is seeded afresh from `testUrl.value` on the next open. An edit abandoned through
        // "Отмена" or an outside tap is therefore discarded.
        val draft = remember { mutableStateOf(testUrl.value) }
        AlertDialog(
            onDismissRequest = { showUrlDialog = false },
            title = { Text("URL для проверки") },
            text = { OutlinedTextField(value = draft.value, onValueChange = { draft.value = it }, singleLine = true) },
            confirmButton = {
                TextButton({
                    // A blank or whitespace-only draft leaves the saved URL unchanged but still
                    // closes the dialog. Otherwise surrounding spaces are trimmed, so "  abc  " is
                    // stored as "abc"; no URL format check happens here.
                    if (draft.value.isNotBlank()) testUrl.value = draft.value.trim()
                    showUrlDialog = false
                }) { Text("Сохранить") }
            },
            dismissButton = { TextButton({ showUrlDialog = false }) { Text("Отмена") } },
        )
    }
}

/** Restarts the tunnel only when it is running. */
private fun restartIfRunning(isVpnRunning: Boolean, onRestartIfRunning: () -> Unit) {
    // The flag is the value `NetworkScreen` received in the composition that built the calling
    // click handler.
    if (isVpnRunning) onRestartIfRunning()
}

@Composable
private fun MethodOption(label: String, selected: Boolean, onClick: () -> Unit) {
    // The `Row` and the `RadioButton` receive the same `onClick`, so tapping the label or the
    // radio runs one handler.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = selected,
            onClick = onClick,
            colors = RadioButtonDefaults.colors(selectedColor = VpnGhostColors.accent),
        )
        Text(label, color = VpnGhostColors.text, fontSize = 14.sp)
    }
}

@Composable
private fun ToggleRow(
    icon: ImageVector,
    title: String,
    checked: Boolean,
    subtitle: String? = null,
    onChange: (Boolean) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `weight(1f)` gives the icon and text the width left after the `Switch`, so a long
        // subtitle wraps instead of pushing the switch off the row.
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(20.dp), tint = VpnGhostColors.accent)
            Column(Modifier.padding(start = 14.dp)) {
                Text(title, color = VpnGhostColors.text, fontSize = 15.sp)
                if (subtitle != null) Text(subtitle, color = VpnGhostColors.muted, fontSize = 12.sp)
            }
        }
        // `onChange` receives the requested state. The `Switch` shows only what `checked` says, so
        // a handler that does not store the value leaves the switch where it was.
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedTrackColor = VpnGhostColors.accent),
        )
    }
}

@Composable
private fun RoundIconButton(icon: ImageVector, onClick: () -> Unit) {
    // `clip` comes before `background` and `clickable`, so both the fill and the press ripple are
    // cut to the circle. The touch area is 28dp around a 14dp icon.
    Box(
        Modifier
            .size(28.dp)
            .clip(CircleShape)
            .background(VpnGhostColors.panelLight)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(14.dp), tint = VpnGhostColors.text)
    }
}
