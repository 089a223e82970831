/*
 * Wraps MosqueViewModel_HiltModules.KeyModule.provide as a Dagger Factory of String. Both get and
 * the static provide return its key and throw if it comes back null, while create always hands out
 * one shared instance.
 */
package com.ixvaria.ui.screens;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MosqueViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static MosqueViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(MosqueViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * Holder idiom: INSTANCE is built only when create first touches this class, and class
   * initialization guarantees it is built once.
   */
  private static final class InstanceHolder {
    private static final MosqueViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MosqueViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
