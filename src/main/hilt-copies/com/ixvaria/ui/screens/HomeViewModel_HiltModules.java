/*
 * Registers HomeViewModel with Dagger multibindings. KeyModule adds the view model's class name to
 * a set of strings, and BindsModule puts HomeViewModel into a map of ViewModel values under that
 * same string.
 */
package com.ixvaria.ui.screens;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class HomeViewModel_HiltModules {
  private HomeViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.ixvaria.ui.screens.HomeViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * This key is identical to the string from KeyModule.provide, so the set entry and the map
     * entry name the same view model.
     */
    @Binds
    @IntoMap
    @StringKey("com.ixvaria.ui.screens.HomeViewModel")
    public abstract ViewModel binds(HomeViewModel vm);
  }
}
