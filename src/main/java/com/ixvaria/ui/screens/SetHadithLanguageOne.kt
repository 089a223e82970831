/*
 * Callable action that sets the given hadith language state to 1 when invoked.
 */
package com.ixvaria.ui.screens

import androidx.compose.runtime.MutableIntState

internal class SetHadithLanguageOne(private val hadithLanguage: MutableIntState) : () -> Unit {
    override fun invoke() {
        hadithLanguage.intValue = 1
    }
}
