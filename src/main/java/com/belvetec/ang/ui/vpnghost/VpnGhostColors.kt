package com.belvetec.ang.ui.vpnghost

import androidx.compose.ui.graphics.Color

/**
 * Values are ARGB: panelBorder's 0x40 alpha is about 25% opacity, line's 0x1F about 12%.
 */
object VpnGhostColors {
    val background = Color(0xFF060810)
    val glowTop = Color(0xFF1E3A8A)
    val panel = Color(0xFF12172E)
    val panelBorder = Color(0x40348DFF)
    val panelLight = Color(0xFF1B2140)
    val accent = Color(0xFF348DFF)
    val accentGlow = Color(0xFF5CA8FF)
    val text = Color(0xFFF7F8FF)
    val muted = Color(0xFF8B93B8)
    val line = Color(0x1FFFFFFF)
    val danger = Color(0xFFFF5C5C)
}
