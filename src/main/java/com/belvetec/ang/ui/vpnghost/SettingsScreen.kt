/*
 * Renders a scrollable settings screen that lists the stored subscriptions and lets the user
 * refresh, add or delete them. It also offers rows that hand navigation off to callbacks supplied
 * by the caller. Subscription data arrives from the view model's subsFlow as lifecycle-aware
 * state, so the list recomposes whenever the flow emits. Adding a subscription goes through a
 * local flag. The flag shows a dialog that returns a trimmed URL, which is persisted under a fresh
 * id and synced, and then the view model is asked to reload. The private helpers below supply the
 * spacer, the round icon button and the dialog used by the main composable.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionUpdater
import com.belvetec.ang.ui.subscription.SubscriptionsViewModel
import com.belvetec.ang.util.Utils

@Composable
fun SettingsScreen(
    subscriptionsViewModel: SubscriptionsViewModel,
    onOpenHome: () -> Unit,
    onOpenLanguage: () -> Unit,
    onOpenCore: () -> Unit,
    onOpenSupport: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenTerms: () -> Unit
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // list only follows the flow while the screen is visible.
    val subs by subscriptionsViewModel.subsFlow.collectAsStateWithLifecycle()
    // Held with remember rather than rememberSaveable, so the flag resets to false after a
    // configuration change and the dialog closes.
    var showAddDialog by remember { mutableStateOf(false) }

    VpnGhostBackground {
        // The transparent container lets the background drawn by VpnGhostBackground show through.
        // The bar marks index 1 as selected, and its settings action does nothing because this is
        // already the settings screen.
        Scaffold(
            containerColor = Color.Transparent,
            bottomBar = {
                VpnGhostBottomBar(
                    selected = 1,
                    onHome = onOpenHome,
                    onSettings = {}
                )
            }
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The column aligns children to Start, so fillMaxWidth is what lets
                // TextAlign.Center center the title across the screen rather than only within the
                // text's own width.
                Text(
                    text = "Настройки",
                    color = VpnGhostColors.text,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 20.dp)
                )

                // This panel groups the subscription header with one card per subscription.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = VpnGhostColors.panel,
                    shape = RoundedCornerShape(18.dp)
                ) {
                    Column(Modifier.padding(16.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("Все подписки", color = VpnGhostColors.text, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                            Row(verticalAlignment = Alignment.Top) {
                                // Refresh starts the update through the view model only; any
                                // change reaches this screen through subsFlow, not through a
                                // return value.
                                CircleIconButton(icon = Icons.Filled.Refresh) {
                                    subscriptionsViewModel.updateSubscriptionsOnly()
                                }
                                // An 8dp empty box keeps the two round buttons from touching.
                                Box(modifier = Modifier.size(8.dp))
                                // Setting the flag makes the dialog block at the end of
                                // SettingsScreen compose on the next recomposition.
                                CircleIconButton(icon = Icons.Filled.Add) { showAddDialog = true }
                            }
                        }

                        VerticalSpacer(12.dp)
                        // A plain forEach, not a lazy list, so every subscription is composed on
                        // each pass. With an empty list, only the header row shows.
                        subs.forEach { cache ->
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(bottom = 8.dp)
                                    .border(1.dp, VpnGhostColors.accent.copy(alpha = 0.5f), RoundedCornerShape(14.dp)),
                                shape = RoundedCornerShape(14.dp),
                                color = VpnGhostColors.panelLight
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            // The remarks string is shown exactly as stored, with
                                            // no fallback when it is empty.
                                            Text(cache.subscription.remarks, color = VpnGhostColors.text, fontSize = 15.sp)
                                        }
                                        // Expiry is stored in seconds; formatter expects milliseconds
                                        val expiryLabel = cache.subscription.expireAtEpochSeconds?.let { raw ->
                                            Utils.formatTimestamp(raw * 1000L, "dd.MM.yyyy")
                                        }
                                        VerticalSpacer(6.dp)
                                        Surface(shape = RoundedCornerShape(8.dp), color = VpnGhostColors.line) {
                                            // The badge text is fixed, so every row shows it
                                            // whatever the subscription's state.
                                            Text("Active", color = VpnGhostColors.text, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
                                        }
                                        // A null expiry gives a null label, so the date line and
                                        // its spacer are skipped entirely.
                                        if (!expiryLabel.isNullOrBlank()) {
                                            VerticalSpacer(4.dp)
                                            Text("До $expiryLabel", color = VpnGhostColors.muted, fontSize = 12.sp)
                                        }
                                    }

                                    // Deletion goes straight to the view model by guid, with no
                                    // confirmation step.
                                    CircleIconButton(icon = Icons.Filled.Delete) { subscriptionsViewModel.remove(cache.guid) }
                                }
                            }
                        }
                    }
                }

                // Each of the following rows forwards one of the caller's callbacks unchanged, so
                // this screen does no navigation of its own.
                SectionLabel("Настройки")
                SectionCard {
                    IconRow(icon = Icons.Filled.Translate, title = "Выбор языка", onClick = onOpenLanguage)
                    IconRow(icon = Icons.Filled.Settings, title = "Core", onClick = onOpenCore)
                }

                SectionLabel("Поддержка")
                SectionCard {
                    IconRow(icon = Icons.Filled.Send, title = "Написать в Telegram", onClick = onOpenSupport)
                }

                SectionLabel("Документы")
                SectionCard {
                    IconRow(icon = Icons.Filled.PrivacyTip, title = "Политика конфиденциальности", onClick = onOpenPrivacy)
                    IconRow(icon = Icons.Filled.Description, title = "Пользовательское соглашение", onClick = onOpenTerms)
                    // This row passes a null onClick and a fixed trailing text instead of a
                    // navigation callback.
                    IconRow(icon = Icons.Filled.Info, title = "Версия", onClick = null, trailing = { Text("1.0.77", color = VpnGhostColors.text) })
                }

                // The trailing gap keeps the last card from sitting flush against the end of the
                // scroll area.
                VerticalSpacer(24.dp)
            }
        }
    }

    // The dialog is composed as a sibling of the background, outside the scrolling column.
    // AlertDialog opens in its own window, so its placement here does not affect the layout.
    if (showAddDialog) {
        // The order inside onSave matters. The item is written to storage before syncOne so the
        // sync can find it by id. reload runs afterwards so the list includes the new entry, and
        // only then is the dialog closed. Every new item gets the same fixed remarks and starts
        // enabled.
        AddSubscriptionDialog(
            onDismiss = { showAddDialog = false },
            onSave = { url ->
                val id = Utils.getUuid()
                val sub = SubscriptionItem(remarks = "VPN Ghost", url = url, enabled = true)
                MmkvManager.encodeSubscription(id, sub)
                SubscriptionUpdater.syncOne(subId = id)
                subscriptionsViewModel.reload()
                showAddDialog = false
            }
        )
    }
}

@Composable
private fun VerticalSpacer(height: Dp) {
    // Modifier.size sets both width and height to the given value. Inside a Column, only the
    // height contributes to the vertical gap.
    Spacer(Modifier.size(height))
}

@Composable
private fun CircleIconButton(icon: ImageVector, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the click ripple are cut to
    // the circle. Placing it after them would leave square corners.
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(CircleShape)
            .background(VpnGhostColors.panelLight)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // With a null contentDescription, screen readers get no label for these icon-only buttons.
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = VpnGhostColors.text)
    }
}

@Composable
private fun AddSubscriptionDialog(onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // The field state lives only while the dialog is composed. Closing it drops the state, so each
    // opening starts with an empty field.
    var text by remember { mutableStateOf("") }

    // A dismiss request, such as a tap outside or the back action, calls the same onDismiss as the
    // cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                if (text.isNotBlank()) {
                    // Blank input leaves the dialog open without saving. Otherwise the surrounding
                    // spaces are removed, so "  abc  " reaches onSave as "abc".
                    onSave(text.trim())
                }
            }) { Text("Добавить") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена") }
        },
        title = { Text("Добавить подписку") },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text("Subscription URL") },
                singleLine = true
            )
        }
    )
}
