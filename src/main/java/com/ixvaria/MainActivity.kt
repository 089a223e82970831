/*
 * Activity entry point that sets up the whole Compose UI. It builds one JamaatColors palette and
 * provides it through LocalJamaatColors. It maps the same palette onto a Material3 dark color
 * scheme, so custom and Material components draw from one set of colors. It then hosts
 * IxvaRiaNavHost inside a Surface.
 */
package com.ixvaria

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import com.ixvaria.ui.navigation.IxvaRiaNavHost
import com.ixvaria.ui.theme.JamaatColors
import com.ixvaria.ui.theme.LocalJamaatColors
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created in onCreate rather than remembered, so a recreated activity builds a fresh
        // palette.
        val colors = JamaatColors()
        setContent {
            // Composables that read LocalJamaatColors get this same instance that feeds the
            // Material scheme below.
            CompositionLocalProvider(LocalJamaatColors provides colors) {
                MaterialTheme(
                    colorScheme = darkColorScheme(
                        primary = colors.accentGold,
                        onPrimary = colors.textDark,
                        secondary = colors.accentGreen,
                        tertiary = colors.accentGreenLight,
                        background = colors.bgPrimary,
                        onBackground = colors.textPrimary,
                        surface = colors.bgPrimary,
                        onSurface = colors.textPrimary,
                        surfaceVariant = colors.bgCard,
                        onSurfaceVariant = colors.textSecondary,
                    )
                ) {
                    // bgPrimary matches the scheme's background and surface, so screens without
                    // their own background blend in.
                    Surface(color = colors.bgPrimary) { IxvaRiaNavHost() }
                }
            }
        }
    }
}
