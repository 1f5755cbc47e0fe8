/*
 * Shared UI helpers for the VpnGhost screens: a formatter that turns a byte count into short text
 * with units, a full-screen backdrop that lays a radial glow over a solid color before drawing the
 * caller's content, and a filled shield icon.
 */
package com.belvetec.ang.ui.vpnghost

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp

fun formatBytes(bytes: Long?): String {
    // Null, zero and negative counts all give the same zero label, so callers need no null check.
    if (bytes == null || bytes <= 0) return "0 Б"
    val kb = 1024.0
    val mb = kb * 1024
    val gb = mb * 1024
    return when {
        // Gigabytes keep one decimal while smaller units are rounded to whole numbers, so 1536
        // bytes (1.5 KB) prints as "2 КБ".
        bytes >= gb -> "%.1f ГБ".format(bytes / gb)
        bytes >= mb -> "%.0f МБ".format(bytes / mb)
        else -> "%.0f КБ".format(bytes / kb)
    }
}

@Composable
fun VpnGhostBackground(content: @Composable () -> Unit) {
    // The second background draws over the first, so the translucent glow tints the solid color
    // instead of being hidden by it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(VpnGhostColors.background)
            .background(
                Brush.radialGradient(
                    colors = listOf(VpnGhostColors.glowTop.copy(alpha = 0.55f), Color.Transparent),
                    center = Offset(x = 0.5f, y = 0f),
                    radius = 900f
                )
            )
    ) {
        content()
    }
}

@Composable
fun ShieldLogo(modifier: Modifier = Modifier, color: Color = VpnGhostColors.text) {
    Canvas(modifier = modifier.size(40.dp)) {
        val w = size.width
        val h = size.height
        // Vertices are fractions of the canvas size, so the outline runs from the top center down
        // the right edge to the bottom tip and back up the left.
        val path = Path().apply {
            moveTo(w * 0.5f, h * 0.02f)
            lineTo(w * 0.92f, h * 0.20f)
            lineTo(w * 0.92f, h * 0.55f)
            lineTo(w * 0.5f, h * 0.98f)
            lineTo(w * 0.08f, h * 0.55f)
            lineTo(w * 0.08f, h * 0.20f)
            close()
        }
        drawPath(path = path, color = color)
    }
}
