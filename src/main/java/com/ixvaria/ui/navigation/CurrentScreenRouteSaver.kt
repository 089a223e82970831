/*
 * Turns a Screen into its route string so the current screen can be saved.
 */
package com.ixvaria.ui.navigation

import androidx.compose.runtime.saveable.SaverScope

private object CurrentScreenRouteSaver : (SaverScope, Screen) -> String {
    override fun invoke(saverScope: SaverScope, screen: Screen): String = screen.route
}
