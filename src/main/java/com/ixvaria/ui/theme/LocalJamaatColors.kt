/*
 * Composition local carrying JamaatColors, defaulting to JamaatColors() when nothing provides one.
 */
package com.ixvaria.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

val LocalJamaatColors = staticCompositionLocalOf { JamaatColors() }
