/*
 * Hosts the app's five-tab navigation in one composable, where a saveable current screen and an
 * optional selected mosque id decide what fills the area above a custom bottom bar. Screens report
 * navigation through callbacks that write these two state values. Every tap on the bar sets the
 * screen and clears the mosque id. Each screen's saveable state is kept under its route, so
 * leaving a tab and coming back restores it. The bar measures its own pixel height, and that
 * height pads the content so nothing is drawn beneath the bar.
 */
package com.ixvaria.ui.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvaria.ui.screens.AddMasjidScreen
import com.ixvaria.ui.screens.FindJamaatScreen
import com.ixvaria.ui.screens.HomeScreen
import com.ixvaria.ui.screens.ProfileScreen
import com.ixvaria.ui.screens.SavedScreen
import com.ixvaria.ui.theme.IxvaRiaTheme

@Composable
fun IxvaRiaNavHost() {
    // This list is used only by the Saver's restore, where first throws if no Screen has the saved
    // route, so any screen that can become current must appear here with a unique route.
    val screens = listOf(Screen.Home, Screen.FindJamaat, Screen.AddMasjid, Screen.Saved, Screen.Profile)
    // The current screen is saved by its route
    var currentScreen by rememberSaveable(stateSaver = Saver(
        save = { it.route },
        restore = { route -> screens.first { it.route == route } }
    )) { mutableStateOf<Screen>(Screen.Home) }
    // A null value means no mosque is selected; otherwise it is passed to FindJamaatScreen, and it
    // survives configuration changes because a nullable Long can be saved.
    var selectedMosqueId by rememberSaveable { mutableStateOf<Long?>(null) }

    // Holds the saved state of screens that are not currently composed, keyed by the same route
    // string used below.
    val saveableStateHolder = rememberSaveableStateHolder()

    // Starts at 0, so the first frame has no bottom padding until onSizeChanged reports the bar's
    // real height; plain remember means it is measured again after recreation.
    var bottomBarHeightPx by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // Converts pixels to dp for padding, for example 168 px at a density of 2.625 gives 64 dp.
    val bottomBarHeight = with(density) { bottomBarHeightPx.toDp() }

    // Hardware back: on a tab, go to Home. On a sub-page, go back one level.
    BackHandler(enabled = currentScreen != Screen.Home) {
        // Back is handled in two steps: on FindJamaat with a mosque selected, the first press
        // clears the id and the second goes to Home; on Home the handler is disabled, so the
        // system's default back applies.
        if (selectedMosqueId != null) {
            selectedMosqueId = null
        } else {
            currentScreen = Screen.Home
        }
    }

    val colors = IxvaRiaTheme.colors

    Box(modifier = Modifier.fillMaxSize()) {
        // Screen content — bottom padding matches actual bar height
        Box(modifier = Modifier.fillMaxSize().padding(bottom = bottomBarHeight)) {
            // Switching screens disposes the old screen's composition, but its rememberSaveable
            // values stay stored under its route and come back when it is shown again.
            saveableStateHolder.SaveableStateProvider(key = currentScreen.route) {
                when (currentScreen) {
                    // These callbacks change only the tab and leave selectedMosqueId as it is.
                    Screen.Home -> HomeScreen(
                        onFindJamaatNearby = {currentScreen=Screen.FindJamaat},
                        onAddMasjid = {currentScreen=Screen.AddMasjid},
                        onOpenSaved = {currentScreen=Screen.Saved}
                    )
                    // onBack clears the selection but keeps the current screen on FindJamaat.
                    Screen.FindJamaat -> FindJamaatScreen(
                        selectedMosqueId = selectedMosqueId,
                        onMosqueSelected = { selectedMosqueId = it },
                        onBack = { selectedMosqueId = null }
                    )
                    Screen.AddMasjid -> AddMasjidScreen()
                    // Setting the id before the screen means FindJamaatScreen is first composed
                    // with the chosen mosque already selected.
                    Screen.Saved -> SavedScreen(
                        onMosqueClick = {
                            selectedMosqueId = it
                            currentScreen = Screen.FindJamaat
                        }
                    )
                    Screen.Profile -> ProfileScreen()
                }
            }
        }

        // Custom bottom bar anchored to bottom
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .onSizeChanged { bottomBarHeightPx = it.height }
                .background(colors.bgSecondary)
                .padding(vertical = 8.dp)
                .navigationBarsPadding(),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The list order sets the left-to-right order of the bar, which puts AddMasjid third,
            // in the middle of the five items.
            listOf(Screen.Home, Screen.FindJamaat, Screen.AddMasjid, Screen.Saved, Screen.Profile).forEach { screen ->
                val selected = currentScreen == screen
                // The add item gets a raised circular button instead of the icon, indicator and
                // label layout used by the other items.
                val isAddMasjid = screen == Screen.AddMasjid

                if (isAddMasjid) {
                    // Center add button - elevated
                    Column(
                        modifier = Modifier.clickable(
                            interactionSource = remember{ MutableInteractionSource() },
                            indication = null
                        ) {
                            // Clearing the id here means a bar tap never opens a screen with a
                            // mosque still selected, even when the tapped tab is already current.
                            currentScreen = screen
                            selectedMosqueId = null
                        },
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Offset icon & button so label stays near the bottom
                        Box(
                            modifier = Modifier
                                .offset(y = (-12).dp)
                                .size(48.dp)
                                .shadow(8.dp, CircleShape)
                                .clip(CircleShape)
                                .background(colors.accentGreen),
                            contentAlignment = Alignment.Center
                        ) {
                            // The add item shows a fixed plus icon in both states; only its label
                            // colour changes when it is selected.
                            Icon(
                                Icons.Filled.Add,
                                contentDescription = "Add",
                                modifier = Modifier.size(24.dp),
                                tint = colors.white
                            )
                        }
                        // Offsets shift drawing without changing measured size, so the button and
                        // label move up while the bar's measured height, and the content padding,
                        // stay the same.
                        Text(
                            text = screen.label,
                            color = if (selected) colors.accentGold else colors.textSecondary,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.offset(y = (-8).dp)
                        )
                    }
                } else {
                    // Regular nav item
                    Column(
                        modifier = Modifier
                            .clickable(
                                interactionSource = remember{ MutableInteractionSource() },
                                indication = null
                            ) {
                                currentScreen = screen
                                selectedMosqueId = null
                            }
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Active indicator — gold bar above icon
                        Box(contentAlignment = Alignment.TopCenter) {
                            if (selected) {
                                // The gold indicator is stacked in the same Box as the icon and
                                // pulled 12 dp up into the column's top padding, so showing or
                                // hiding it does not move the icon.
                                Box(
                                    modifier = Modifier
                                        .offset(y = (-12).dp)
                                        .width(20.dp)
                                        .height(3.dp)
                                        .clip(RoundedCornerShape(bottomStart = 3.dp, bottomEnd = 3.dp))
                                        .background(colors.accentGold)
                                )
                            }
                            // Selection swaps both the icon image and its tint, and the label
                            // below uses the same tint rule.
                            Icon(
                                if (selected) screen.activeIcon else screen.icon,
                                contentDescription = screen.label,
                                modifier = Modifier.size(24.dp),
                                tint = if (selected) colors.accentGold else colors.textSecondary
                            )
                        }
                        // Fixed 4 dp gap between icon and label, giving every regular item the
                        // same height whether or not it is selected.
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = screen.label,
                            color = if (selected) colors.accentGold else colors.textSecondary,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}
