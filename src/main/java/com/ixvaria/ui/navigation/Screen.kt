/*
 * Defines the fixed set of five navigation destinations, each pairing a route string with a
 * display label and an outlined and a filled icon. The route is the value that gets saved for the
 * current screen, so routes need to stay unique and stable.
 */
package com.ixvaria.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Star
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * icon holds the outlined variant and activeIcon the filled one, both from the Material icon set.
 */
sealed class Screen(val route: String, val label: String, val icon: ImageVector, val activeIcon: ImageVector) {
    object Home       : Screen("home",       "Home",     Icons.Outlined.Home,        Icons.Filled.Home)
    object FindJamaat : Screen("find",       "Find",     Icons.Outlined.LocationOn,   Icons.Filled.LocationOn)
    object Saved      : Screen("saved",      "Saved",    Icons.Outlined.Star,         Icons.Filled.Star)
    /**
     * The label shown here is Sadqa rather than the object name, while the route stays add.
     */
    object AddMasjid  : Screen("add",        "Sadqa",   Icons.Outlined.Add,          Icons.Filled.Add)
    object Profile    : Screen("profile",    "Profile",  Icons.Outlined.Person,       Icons.Filled.Person)
}
