/*
 * Builds the home screen from two view models. It shows a subscription card with expiry and
 * traffic progress, a power button whose look depends on whether the service is running, a pill
 * naming the selected server, and a bottom bar. HomeScreen collects the main UI state and the
 * subscription list, loads the selected server's config from MmkvManager, and passes only plain
 * values down to the private composables. Clicks go back out through the callbacks HomeScreen
 * receives, and no composable here keeps state of its own, so every change on screen comes from
 * the two flows.
 */
package com.belvetec.ang.ui.vpnghost

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.main.MainViewModel
import com.belvetec.ang.ui.subscription.SubscriptionsViewModel
import com.belvetec.ang.util.Utils

/**
 * Entry composable for the home tab. It does not start or stop anything itself: the power button
 * calls onToggleService, the server pill calls onOpenServers and the settings tab calls
 * onOpenSettings. The caller decides what those actions do.
 */
@Composable
fun HomeScreen(
    mainViewModel: MainViewModel,
    subscriptionsViewModel: SubscriptionsViewModel,
    onToggleService: () -> Unit,
    onOpenServers: () -> Unit,
    onOpenSettings: () -> Unit
) {
    // Both flows are collected with lifecycle awareness, so updates pause while the screen is
    // below STARTED. Any new emission recomposes the whole screen.
    val state = mainViewModel.uiState.collectAsStateWithLifecycle()
    val subscriptions = subscriptionsViewModel.subsFlow.collectAsStateWithLifecycle()
    // Prefers the first subscription with a non-blank URL and falls back to the first entry of any
    // kind. For [A(url=""), B(url="x")] it picks B. For [A(url="")] it picks A, and for an empty
    // list it gives null.
    val firstSub = subscriptions.value.firstOrNull { it.subscription.url.isNotBlank() }
        ?: subscriptions.value.firstOrNull()

    val selectedServerGuid = state.value.selectedServerGuid
    // The server config is decoded from storage again on every recomposition, because the result
    // is not remembered. A null GUID skips the lookup entirely.
    val selectedServer = selectedServerGuid?.let { MmkvManager.decodeServerConfig(it) }
    // A missing config and a config without remarks both end up with the fallback label.
    val serverLabel = selectedServer?.remarks ?: "Сервер не выбран"

    // Three cases: no subscription gives the no-subscription text, blank remarks give "VPN Ghost",
    // and otherwise the remarks are shown as stored.
    val subName = firstSub?.subscription?.remarks?.ifBlank { "VPN Ghost" } ?: "Нет подписки"
    val expireAt = firstSub?.subscription?.expireAtEpochSeconds
    val usedTraffic = firstSub?.subscription?.usedTrafficBytes
    val totalTraffic = firstSub?.subscription?.totalTrafficBytes

    // The Scaffold is transparent so it does not paint over what VpnGhostBackground draws behind
    // it.
    VpnGhostBackground {
        // The bottom bar is fixed to index 0 with a no-op home action, because this screen already
        // is the home tab.
        Scaffold(
            containerColor = Color.Transparent,
            bottomBar = {
                VpnGhostBottomBar(
                    selected = 0,
                    onHome = { },
                    onSettings = onOpenSettings
                )
            }
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(20.dp))

                Image(
                    painter = painterResource(R.drawable.ic_gclient_logo),
                    contentDescription = "GClient",
                    modifier = Modifier.size(56.dp)
                )

                Spacer(modifier = Modifier.height(24.dp))

                SubscriptionCard(subName, expireAt, usedTraffic, totalTraffic)

                // This spacer and the one after the button share the leftover height equally. That
                // centres the power button vertically between the card and the server pill on any
                // screen height.
                Spacer(modifier = Modifier.weight(1f))

                PowerButton(state.value.isRunning, onToggleService)

                Spacer(modifier = Modifier.weight(1f))

                ServerPill(serverLabel, onOpenServers)

                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }
}

/**
 * Takes nullable values so that a missing subscription or missing traffic data still renders a
 * complete card.
 */
@Composable
private fun SubscriptionCard(
    name: String,
    expireAt: Long?,
    usedBytes: Long?,
    totalBytes: Long?
) {
    // Expiry arrives in epoch seconds and is converted to milliseconds before formatting
    // (1_700_000_000 becomes 1_700_000_000_000). A null value or a blank formatted result shows a
    // dash instead.
    val expireText = expireAt
        ?.let { Utils.formatTimestamp(it * 1000, "dd.MM.yyyy") }
        ?.takeIf { it.isNotBlank() }
        ?: "—"

    val used = usedBytes ?: 0L
    val total = totalBytes ?: 0L
    // Fraction of traffic used, clamped to 0..1. For example, used 3 GB of 10 GB gives 0.3, and
    // used 12 of 10 gives 1. An unknown or zero total gives 0 instead of dividing by zero.
    val progress = if (total > 0) (used.toFloat() / total.toFloat()).coerceIn(0f, 1f) else 0f

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, VpnGhostColors.panelBorder, RoundedCornerShape(24.dp)),
        shape = RoundedCornerShape(24.dp),
        color = VpnGhostColors.panel
    ) {
        Column(modifier = Modifier.padding(18.dp), horizontalAlignment = Alignment.Start) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(name, color = VpnGhostColors.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(
                    text = "Истекает: $expireText",
                    color = VpnGhostColors.muted,
                    fontSize = 12.sp
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            // Track of the progress bar. Clipping it bounds the filled bar drawn inside to the
            // same rounded shape.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(5.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(VpnGhostColors.line)
            ) {
                // The fill never drops below 2% of the width, so a thin sliver stays visible even
                // at zero usage. fillMaxWidth(fraction) fixes the width first, then fillMaxSize
                // stretches the bar to the track's 5 dp height.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress.coerceAtLeast(0.02f))
                        .fillMaxSize()
                        .clip(RoundedCornerShape(3.dp))
                        .background(VpnGhostColors.accent)
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row {
                    Text(
                        text = "Использовано: ",
                        color = VpnGhostColors.muted,
                        fontSize = 13.sp
                    )
                    // Receives the raw nullable value, not the zero-defaulted one used for the
                    // bar, so formatBytes decides how unknown usage reads.
                    Text(
                        text = formatBytes(usedBytes),
                        color = VpnGhostColors.text,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                // The total is shown on the right without a label, opposite the "used" figure.
                Text(
                    text = formatBytes(totalBytes),
                    color = VpnGhostColors.text,
                    fontSize = 13.sp
                )
            }
        }
    }
}

/**
 * Draws one of two layouts based on isRunning. In both, only the inner circle is clickable and it
 * calls the same onClick, so the caller's callback alone decides whether a tap connects or
 * disconnects.
 */
@Composable
private fun PowerButton(isRunning: Boolean, onClick: () -> Unit) {
    if (!isRunning) {
        // Idle layout: a tall capsule with an up-arrow hint above a muted power circle.
        Surface(
            modifier = Modifier
                .width(130.dp)
                .height(220.dp)
                .border(1.dp, VpnGhostColors.panelBorder, RoundedCornerShape(65.dp)),
            shape = RoundedCornerShape(65.dp),
            color = VpnGhostColors.panel
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(vertical = 20.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    Icons.Filled.KeyboardArrowUp,
                    contentDescription = null,
                    tint = VpnGhostColors.muted,
                    modifier = Modifier.size(22.dp)
                )
                // The clip comes before the background and clickable, so both the fill and the
                // touch ripple stay circular.
                Box(
                    modifier = Modifier
                        .size(92.dp)
                        .clip(CircleShape)
                        .background(VpnGhostColors.panelLight)
                        .border(1.dp, VpnGhostColors.line, CircleShape)
                        .clickable { onClick() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Filled.PowerSettingsNew,
                        contentDescription = "Подключить",
                        tint = VpnGhostColors.muted,
                        modifier = Modifier.size(36.dp)
                    )
                }
            }
        }
    } else {
        // Running layout: concentric circles with a down-arrow hint below.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The three circles are stacked in one centred Box. The 240 dp and 180 dp rings are
            // outline-only, with the outer one fainter, and the 120 dp filled circle on top is the
            // touch target.
            Box(contentAlignment = Alignment.Center) {
                Box(
                    modifier = Modifier
                        .size(240.dp)
                        .clip(CircleShape)
                        .border(1.dp, VpnGhostColors.accent.copy(alpha = 0.18f), CircleShape)
                )
                Box(
                    modifier = Modifier
                        .size(180.dp)
                        .clip(CircleShape)
                        .border(1.dp, VpnGhostColors.accent.copy(alpha = 0.35f), CircleShape)
                )
                Box(
                    modifier = Modifier
                        .size(120.dp)
                        .clip(CircleShape)
                        .background(VpnGhostColors.accent)
                        .clickable { onClick() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Filled.PowerSettingsNew,
                        contentDescription = "Отключить",
                        tint = Color.White,
                        modifier = Modifier.size(44.dp)
                    )
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            Icon(
                Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                tint = VpnGhostColors.muted,
                modifier = Modifier.size(22.dp)
            )
        }
    }
}

@Composable
private fun ServerPill(name: String, onClick: () -> Unit) {
    // The whole pill is the tap target for opening the server list, not only the arrow.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
        shape = RoundedCornerShape(28.dp),
        color = VpnGhostColors.panel
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(name, color = VpnGhostColors.text, fontSize = 15.sp)
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = VpnGhostColors.muted,
                modifier = Modifier.size(20.dp)
            )
        }
    }
}

/**
 * Public, so other screens can show the same bar. Index 0 highlights the home tab and 1 highlights
 * settings; any other value highlights neither.
 */
@Composable
fun VpnGhostBottomBar(selected: Int, onHome: () -> Unit, onSettings: () -> Unit) {
    Surface(
        modifier = Modifier.padding(20.dp),
        shape = RoundedCornerShape(28.dp),
        color = VpnGhostColors.panel
    ) {
        Row(
            modifier = Modifier.padding(6.dp),
            horizontalArrangement = Arrangement.Start
        ) {
            // Each item is told whether it is active by comparing its fixed index with selected.
            BottomBarItem("Главная", Icons.Filled.Home, selected == 0, onHome)
            BottomBarItem("Настройки", Icons.Filled.Settings, selected == 1, onSettings)
        }
    }
}

@Composable
private fun BottomBarItem(
    label: String,
    icon: ImageVector,
    active: Boolean,
    onClick: () -> Unit
) {
    // The clip comes first so that the highlight background and the ripple share the rounded
    // shape. Padding is applied after clickable so the padded area also responds to touch.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(22.dp))
            .then(if (active) Modifier.background(VpnGhostColors.panelLight) else Modifier)
            .clickable { onClick() }
            .padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The active item gets the accent tint and a bold, brighter label. Inactive items use the
        // muted colour for both.
        Icon(
            icon,
            contentDescription = null,
            tint = if (active) VpnGhostColors.accent else VpnGhostColors.muted,
            modifier = Modifier.size(18.dp)
        )
        Text(
            label,
            modifier = Modifier.padding(start = 8.dp),
            color = if (active) VpnGhostColors.text else VpnGhostColors.muted,
            fontSize = 14.sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal
        )
    }
}
