/*
 * Progress of a mosque save: in flight, new row id, or error.
 */
package com.ixvaria.ui.screens

data class MosqueSaveState(
    val saving: Boolean = false,
    val savedId: Long? = null,
    val error: String? = null
)
