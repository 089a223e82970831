/*
 * Callable action that sets the given hadith language state back to 0, the value
 * CreateHadithLanguageState starts with.
 */
package com.ixvaria.ui.screens

import androidx.compose.runtime.MutableIntState

internal class SetHadithLanguageZero(private val hadithLanguage: MutableIntState) : () -> Unit {
    override fun invoke() {
        hadithLanguage.intValue = 0
    }
}
