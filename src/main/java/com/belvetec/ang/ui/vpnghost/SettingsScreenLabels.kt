/*
 * Fixed Compose label lambdas for the settings screen, stored as top-level values so each screen
 * slot gets ready-made content. Button labels use a RowScope receiver to fit button content slots,
 * and the rest are plain. Muted color comes from VpnGhostColors.
 */
package com.belvetec.ang.ui.vpnghost

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val settingsAddButtonLabel: @Composable RowScope.() -> Unit = { Text("Добавить") }

/**
 * The version shown is a literal, not read from build data, so it changes only when this text is
 * edited.
 */
internal val settingsVersionText: @Composable () -> Unit = { Text("1.0.2", color = VpnGhostColors.muted, fontSize = 14.sp) }

/**
 * The padding sits on the Text itself, so any background a caller puts behind the badge keeps 8dp
 * sides and 3dp top and bottom.
 */
internal val settingsTelegramBadge: @Composable () -> Unit =
    {
        Text(
            "Telegram",
            color = VpnGhostColors.muted,
            fontSize = 11.sp,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        )
    }

internal val settingsAddSubscriptionTitle: @Composable () -> Unit = { Text("Добавить подписку") }

internal val settingsSubscriptionUrlLabel: @Composable () -> Unit = { Text("Ссылка на подписку") }

internal val settingsCancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }
