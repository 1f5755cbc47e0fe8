/*
 * Renders a server picker for the group that MainViewModel's uiState marks as selected. Rows come
 * from serversForGroup and are highlighted by selectedServerGuid. The row text is chosen from
 * testingGuids and each server's testDelayMillis. Tapping a row only passes its guid to
 * onSelectServer. The header buttons start a ping test, whose kind depends on a stored preference,
 * or run a subscription update followed by a group refresh. pingColor colours measured delays, and
 * CircleIconBtn draws each round header button.
 */
package com.belvetec.ang.ui.vpnghost

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.main.MainAction
import com.belvetec.ang.ui.main.MainViewModel
import com.belvetec.ang.ui.subscription.SubscriptionsViewModel

@Composable
fun ServersScreen(
    mainViewModel: MainViewModel,
    subscriptionsViewModel: SubscriptionsViewModel,
    onSelectServer: (String) -> Unit,
    onBack: () -> Unit
) {
    val state by mainViewModel.uiState.collectAsStateWithLifecycle()
    // The list source is looked up with the current state.selectedGroupId, so a change of selected
    // group in uiState changes which servers are shown.
    val servers by mainViewModel.serversForGroup(state.selectedGroupId).collectAsStateWithLifecycle()
    // Stored preference, default false, that decides whether the ping button sends the
    // real-connection test or the plain test for all servers.
    val pingViaProxy by MmkvManager.rememberMmkvBool("pref_ping_via_proxy", false)

    // Keyed on Unit, so the refresh runs once when the screen enters composition and is not
    // repeated on later recompositions.
    LaunchedEffect(Unit) { mainViewModel.onAction(MainAction.RefreshGroups) }

    VpnGhostBackground {
        Scaffold(containerColor = Color.Transparent) { padding ->
            Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircleIconBtn(Icons.AutoMirrored.Filled.ArrowBack, "Назад", onBack)
                        Text(
                            "Выбор сервера",
                            modifier = Modifier.padding(start = 12.dp),
                            color = VpnGhostColors.text,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Row(verticalAlignment = Alignment.Top) {
                        // pingViaProxy is read inside the click lambda, so the test kind follows
                        // the preference value at the moment of the tap.
                        CircleIconBtn(Icons.Filled.NetworkCheck, "Проверить пинг") {
                            mainViewModel.onAction(
                                if (pingViaProxy) MainAction.TestRealAllServers
                                else MainAction.TestAllServers
                            )
                        }
                        Spacer(Modifier.size(8.dp))
                        CircleIconBtn(Icons.Filled.Refresh, "Обновить список") {
                            // RefreshGroups is sent only when updateSubscriptionsOnly invokes this
                            // lambda, not directly on tap.
                            subscriptionsViewModel.updateSubscriptionsOnly {
                                mainViewModel.onAction(MainAction.RefreshGroups)
                            }
                        }
                    }
                }

                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Keying by guid keeps each row's identity when the list reorders. LazyColumn
                    // rejects duplicate keys, so guids in one list must be unique.
                    items(servers, key = { it.guid }) { cache ->
                        val isCurrent = cache.guid == state.selectedServerGuid
                        val borderColor = if (isCurrent) VpnGhostColors.accent else VpnGhostColors.panelBorder
                        val containerColor = if (isCurrent)
                            // The current server gets the accent colour at 14% opacity as its
                            // fill, with a full-accent border.
                            VpnGhostColors.accent.copy(alpha = 0.14f)
                        else
                            VpnGhostColors.panel

                        // clip comes before background, border and clickable so that the fill and
                        // the ripple follow the rounded corners. clickable comes before padding,
                        // so the 12dp inset is part of the tap target.
                        Row(
                            Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(16.dp))
                                .background(containerColor)
                                .border(1.dp, borderColor, RoundedCornerShape(16.dp))
                                .clickable { onSelectServer(cache.guid) }
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The status dot is always drawn in the accent colour, whatever the
                            // row's test state.
                            Box(Modifier.size(10.dp).clip(CircleShape).background(VpnGhostColors.accent))
                            // weight(1f) lets the text column take the leftover width, so long
                            // descriptions ellipsize instead of pushing the "current" label off
                            // the row.
                            Column(Modifier.padding(start = 10.dp).weight(1f)) {
                                Text(
                                    cache.profile.description,
                                    color = VpnGhostColors.text,
                                    fontWeight = FontWeight.Medium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // Only a positive delay counts as measured. A zero or negative
                                // delay falls through to the config type name unless the row is
                                // being tested.
                                val hasDelay = cache.testDelayMillis > 0L
                                // "Testing" needs both membership in testingGuids and a delay of
                                // exactly 0. For example, a guid in testingGuids with delay 212
                                // already shows "212 ms" in amber, while a delay of -1 shows the
                                // config type name in muted colour.
                                val testing = cache.guid in state.testingGuids && cache.testDelayMillis == 0L
                                Text(
                                    when {
                                        testing -> "проверка…"
                                        hasDelay -> "${cache.testDelayMillis} ms"
                                        else -> cache.profile.configType.name
                                    },
                                    color = when {
                                        testing -> VpnGhostColors.muted
                                        hasDelay -> pingColor(cache.testDelayMillis)
                                        else -> VpnGhostColors.muted
                                    },
                                    fontSize = 12.sp
                                )
                            }
                            // The "current" label appears only on the row matching
                            // selectedServerGuid.
                            if (isCurrent) Text("текущий", color = VpnGhostColors.accent, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Thresholds are inclusive: 150 ms gives green, 151–300 ms gives amber, and anything above 300 ms
 * uses the danger colour. The caller passes only positive delays.
 */
private fun pingColor(delayMillis: Long): Color = when {
    delayMillis <= 150 -> Color(0xFF4CD964)
    delayMillis <= 300 -> Color(0xFFFFB020)
    else -> VpnGhostColors.danger
}

/**
 * Draws a 36dp round button on the panel colour with an 18dp icon tinted in the text colour;
 * description becomes the icon's accessibility contentDescription.
 */
@Composable
internal fun CircleIconBtn(icon: ImageVector, description: String, onClick: () -> Unit) {
    // clip precedes background and clickable, so both the fill and the ripple stay inside the
    // circle.
    Box(
        Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(VpnGhostColors.panel)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = description, modifier = Modifier.size(18.dp), tint = VpnGhostColors.text)
    }
}
