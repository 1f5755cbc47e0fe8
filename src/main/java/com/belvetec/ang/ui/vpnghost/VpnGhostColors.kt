package com.belvetec.ang.ui.vpnghost

import androidx.compose.ui.graphics.Color

/**
 * Values are ARGB: PanelBorder's 0x40 alpha is about 25% opacity, Line's 0x1F about 12%.
 */
object VpnGhostColors {
    val Background = Color(0xFF060810)
    val GlowTop = Color(0xFF1E3A8A)
    val Panel = Color(0xFF12172E)
    val PanelBorder = Color(0x40348DFF)
    val PanelLight = Color(0xFF1B2140)
    val Accent = Color(0xFF348DFF)
    val AccentGlow = Color(0xFF5CA8FF)
    val Text = Color(0xFFF7F8FF)
    val Muted = Color(0xFF8B93B8)
    val Line = Color(0x1FFFFFFF)
    val Danger = Color(0xFFFF5C5C)
}
