package com.ixvaria.ui.screens

private const val PINPOINT_ACCURACY_METERS = 10.0f
