/*
 * Marks this Application as the app's Hilt dependency-injection root.
 */
package com.ixvaria

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class IxvaRiaApp : Hilt_IxvaRiaApp()
