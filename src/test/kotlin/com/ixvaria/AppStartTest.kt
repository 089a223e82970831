/*
 * Walks the bottom bar through each top-level screen, recognising each one by a text it shows,
 * then sends system back and expects Home. Only the compose rule is used, with no AppHost, so no
 * stub services or location shadowing are set up.
 */
package com.ixvaria

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun bottomBarSwitchesScreensAndBackReturnsHome() {
        compose.onNodeWithText("Prayer Times").assertExists()
        compose.onNodeWithContentDescription("Find").performClick()
        compose.onNodeWithText("Find Jamaat").assertExists()
        compose.onNodeWithText("Sadqa").performClick()
        compose.onNodeWithText("Add Masjid").assertExists()
        compose.onNodeWithContentDescription("Saved").performClick()
        compose.onNodeWithText("Saved Mosques").assertExists()
        compose.onNodeWithContentDescription("Profile").performClick()
        // More than one node can show "Profile", and onNodeWithText would throw on several
        // matches; the first match is enough.
        compose.onAllNodesWithText("Profile")[0].assertExists()
        compose.onNodeWithText("Prayer settings").assertExists()
        // Back goes through the activity's dispatcher as the hardware key would, and is expected
        // to reach Home, not the previous tab.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Prayer Times").assertExists()
    }
}
