/*
 * Registers ProfileViewModel with Dagger multibindings. KeyModule adds the class name to a set of
 * strings, and BindsModule binds ProfileViewModel as a ViewModel in a map keyed by that same name.
 */
package com.ixvaria.ui.screens;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class ProfileViewModel_HiltModules {
  private ProfileViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.ixvaria.ui.screens.ProfileViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Keep this StringKey equal to the string returned by KeyModule.provide so both bindings refer
     * to the same view model.
     */
    @Binds
    @IntoMap
    @StringKey("com.ixvaria.ui.screens.ProfileViewModel")
    public abstract ViewModel binds(ProfileViewModel vm);
  }
}
