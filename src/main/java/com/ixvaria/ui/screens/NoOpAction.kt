package com.ixvaria.ui.screens

/** Action that does nothing. */
internal val NoOpAction: () -> Unit = {}
