/*
 * Checks that Home's "Next:" countdown text changes after a second passes, under the default
 * AppHost with stub services and a fix.
 */
package com.ixvaria

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeCountdownTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * AppHost wraps the compose rule so that services and the fix exist before MainActivity
     * starts.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHost()).around(compose)

    @Test
    fun countdownFollowsTheClock() {
        compose.waitForText("Next:", substring = true)
        val next = { compose.onNodeWithText("Next:", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString() }
        val before = next()
        // Both the wall clock and the compose test clock move past one second, so the text changes
        // whichever clock the countdown follows.
        Thread.sleep(1_100)
        compose.mainClock.advanceTimeBy(1_000)
        assertNotEquals(before, next())
    }
}
