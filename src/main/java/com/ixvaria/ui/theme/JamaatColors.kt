package com.ixvaria.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Every field has a default, so JamaatColors() gives the dark-green palette and copy() can
 * override single colors. Values are 0xAARRGGBB: borderGreen is accentGreen at 0x88 alpha (about
 * 53%) and borderGold is accentGold at 0x55 (about 33%).
 */
data class JamaatColors(
    val bgPrimary: Color = Color(0xFF0A1A0F),      // Dark green
    val bgSecondary: Color = Color(0xFF112517),     // Medium dark green
    val bgCard: Color = Color(0xFF1A3324),           // Card green
    val bgCream: Color = Color(0xFFFAF6ED),          // Cream background
    val bgCardLight: Color = Color(0xFFF5F0E6),      // Light cream
    val textPrimary: Color = Color(0xFFF5F0E6),      // Cream text on dark
    val textSecondary: Color = Color(0xFFA8C4B0),    // Muted green text
    val textDark: Color = Color(0xFF1A3324),         // Dark text on cream
    val accentGold: Color = Color(0xFFC9A84C),       // Gold accent
    val accentGreen: Color = Color(0xFF2D7A4A),      // Green accent
    val accentGreenLight: Color = Color(0xFF3D9A5A), // Lighter green
    val borderGreen: Color = Color(0x882D7A4A),
    val borderGold: Color = Color(0x55C9A84C),
    val white: Color = Color.White,
    val black: Color = Color.Black
)
