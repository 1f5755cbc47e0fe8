/*
 * A Compose screen for choosing the app language: system default, Russian or English. The current
 * choice is read from MMKV settings under "pref_language", falling back to the AUTO code, and is
 * held in Compose state. Each row click updates that state and passes the chosen code to
 * AppLocaleManager. LanguageRow keeps no state; it only draws a flag or globe, a label and a check
 * mark from what the caller passes in.
 */
package com.belvetec.ang.ui.vpnghost

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belvetec.ang.enums.Language
import com.belvetec.ang.handler.AppLocaleManager
import com.belvetec.ang.handler.MmkvManager

@Composable
fun LanguageScreen(
    onBack: () -> Unit,
    onOpenHome: () -> Unit
) {
    // remember with no keys reads the setting only on first composition; after that the check mark
    // follows this local state, not a fresh read of the setting.
    var selected by remember {
        mutableStateOf(
            Language.fromCode(MmkvManager.decodeSettingsString("pref_language") ?: Language.AUTO.code)
        )
    }
    VpnGhostBackground {
        // The bottom bar is given selected = 1, and its settings action reuses onBack.
        Scaffold(
            containerColor = Color.Transparent,
            bottomBar = { VpnGhostBottomBar(selected = 1, onHome = onOpenHome, onSettings = onBack) },
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                VpnGhostHeader(title = "Выбор языка", onBack = onBack)
                SectionCard {
                    LanguageRow("🌐", "Системный", selected == Language.AUTO) {
                        // Each row sets the local state before calling AppLocaleManager, so the
                        // check mark moves on the next recomposition; the other two rows follow
                        // the same pattern with their own enum value.
                        selected = Language.AUTO
                        AppLocaleManager.setApplicationLanguage(Language.AUTO.code)
                    }
                    LanguageRow("🇷🇺", "Русский", selected == Language.RUSSIAN) {
                        selected = Language.RUSSIAN
                        AppLocaleManager.setApplicationLanguage(Language.RUSSIAN.code)
                    }
                    LanguageRow("🇬🇧", "English", selected == Language.ENGLISH) {
                        selected = Language.ENGLISH
                        AppLocaleManager.setApplicationLanguage(Language.ENGLISH.code)
                    }
                }
            }
        }
    }
}

@Composable
private fun LanguageRow(flag: String, label: String, selectedValue: Boolean, onClick: () -> Unit) {
    // clickable comes before padding in the modifier chain, so the touch area covers the padded
    // region too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The globe string marks the system option and is replaced by the muted Public icon;
            // any other flag string is drawn as 18sp text.
            if (flag == "🌐") {
                Icon(
                    imageVector = Icons.Filled.Public,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = VpnGhostColors.muted,
                )
            } else {
                Text(flag, fontSize = 18.sp)
            }
            Text(label, color = VpnGhostColors.text, fontSize = 15.sp, modifier = Modifier.padding(start = 14.dp))
        }
        // The caller compares one selected value against three distinct enums, so at most one row
        // shows the accent check.
        if (selectedValue) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = VpnGhostColors.accent,
            )
        }
    }
}
