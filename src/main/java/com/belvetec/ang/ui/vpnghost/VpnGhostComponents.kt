/*
 * Small Compose building blocks for screens: a header with a round back button and a bold title, a
 * section label, a rounded panel that stacks its children in a Column, and an icon row. All
 * colours come from VpnGhostColors, so screens built from these pieces share one look.
 */
package com.belvetec.ang.ui.vpnghost

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun VpnGhostHeader(title: String, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button's description "Назад" is also the text tests use to find it.
        CircleIconBtn(Icons.AutoMirrored.Filled.ArrowBack, "Назад", onBack)
        Text(
            title,
            modifier = Modifier.padding(start = 12.dp),
            color = VpnGhostColors.text,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
fun SectionLabel(text: String) {
    // The 20 dp top padding against 8 dp below sets each label apart from the card above it and
    // keeps it close to the card it names.
    Text(
        text,
        color = VpnGhostColors.muted,
        fontSize = 13.sp,
        modifier = Modifier.padding(start = 4.dp, top = 20.dp, bottom = 8.dp),
    )
}

@Composable
fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = VpnGhostColors.panel,
        shape = RoundedCornerShape(18.dp),
    ) {
        // content is a ColumnScope extension, so callers stack children vertically and can use
        // Column modifiers such as weight.
        Column(content = content)
    }
}

/** A row with an icon and a title; clickable, with an arrow, only when it has an [onClick]. */
@Composable
fun IconRow(
    icon: ImageVector,
    title: String,
    onClick: (() -> Unit)?,
    trailing: (@Composable () -> Unit)? = null,
) {
    // clickable is added only when onClick is set, so a row without it takes no taps and shows no
    // ripple. Because the padding comes after clickable, the whole padded area responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the icon and title all the leftover width, which pushes the trailing
        // content and the arrow to the end edge.
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // A null content description marks the icon as decorative; the title already names the
            // row.
            Icon(icon, null, Modifier.size(20.dp), tint = VpnGhostColors.accent)
            Text(title, color = VpnGhostColors.text, fontSize = 15.sp, modifier = Modifier.padding(start = 14.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            trailing?.invoke()
            if (onClick != null) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = VpnGhostColors.muted)
            }
        }
    }
}
