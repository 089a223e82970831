/*
 * Gives composable code the JamaatColors supplied by LocalJamaatColors.
 */
package com.ixvaria.ui.theme

import androidx.compose.runtime.Composable

object IxvaRiaTheme {
    val colors: JamaatColors
        /**
         * Composable getter, so read only from composable code.
         */
        @Composable get() = LocalJamaatColors.current
}
