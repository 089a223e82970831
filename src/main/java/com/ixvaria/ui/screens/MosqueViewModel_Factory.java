/*
 * Builds MosqueViewModel instances for Dagger from providers of the mosque, profile and location
 * repositories and a Context. The constructor and create only keep the providers; each get
 * resolves all four and forwards them to newInstance, which is the one call site of the
 * MosqueViewModel constructor. The order of the four arguments must match that constructor in get,
 * create and newInstance alike.
 */
package com.ixvaria.ui.screens;

import android.content.Context;

import com.ixvaria.data.repository.LocationRepository;
import com.ixvaria.data.repository.MosqueRepository;
import com.ixvaria.data.repository.ProfileRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MosqueViewModel_Factory implements Factory<MosqueViewModel> {
  private final Provider<MosqueRepository> repositoryProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<LocationRepository> locationRepositoryProvider;

  private final Provider<Context> contextProvider;

  public MosqueViewModel_Factory(Provider<MosqueRepository> repositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<LocationRepository> locationRepositoryProvider, Provider<Context> contextProvider) {
    this.repositoryProvider = repositoryProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.locationRepositoryProvider = locationRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public MosqueViewModel get() {
    // Every call resolves each provider again and returns a new MosqueViewModel; nothing is cached
    // in this factory.
    return newInstance(repositoryProvider.get(), profileRepositoryProvider.get(), locationRepositoryProvider.get(), contextProvider.get());
  }

  public static MosqueViewModel_Factory create(Provider<MosqueRepository> repositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<LocationRepository> locationRepositoryProvider, Provider<Context> contextProvider) {
    return new MosqueViewModel_Factory(repositoryProvider, profileRepositoryProvider, locationRepositoryProvider, contextProvider);
  }

  /**
   * Static entry point for callers that already hold the dependencies and want to skip the
   * providers.
   */
  public static MosqueViewModel newInstance(MosqueRepository repository,
      ProfileRepository profileRepository, LocationRepository locationRepository,
      Context context) {
    return new MosqueViewModel(repository, profileRepository, locationRepository, context);
  }
}
