/*
 * Fixed Compose label lambdas for the network screen, stored as values. Button labels take a
 * RowScope receiver, and titles take none, to fit their matching slots.
 */
package com.belvetec.ang.ui.vpnghost

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches the Material3 button content slot, so this can be passed straight
 * in as a button's content.
 */
internal val networkCancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

internal val networkPingMethodTitle: @Composable () -> Unit = { Text("Способ замера пинга") }

internal val networkSaveButtonLabel: @Composable RowScope.() -> Unit = { Text("Сохранить") }

internal val networkDoneButtonLabel: @Composable RowScope.() -> Unit = { Text("Готово") }

internal val networkCheckUrlLabel: @Composable () -> Unit = { Text("URL для проверки") }
