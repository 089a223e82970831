/*
 * Holds one hadith's text, source and Arabic wording; Urdu defaults to empty.
 */
package com.ixvaria.data.model

data class Hadith(
    val text: String,
    val source: String,
    val arabic: String,
    val urdu: String = ""
)
