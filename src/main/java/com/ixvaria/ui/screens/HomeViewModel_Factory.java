/*
 * Builds HomeViewModel instances for Dagger from providers of the prayer, hadith and location
 * repositories and a Context. The constructor and create only store the providers; nothing is
 * resolved until get, which pulls one value from each and passes them to newInstance. newInstance
 * is the only place that calls the HomeViewModel constructor, so a change to that constructor's
 * parameters must be mirrored in the fields, create, get and newInstance.
 */
package com.ixvaria.ui.screens;

import android.content.Context;

import com.ixvaria.data.repository.HadithRepository;
import com.ixvaria.data.repository.LocationRepository;
import com.ixvaria.data.repository.PrayerRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<PrayerRepository> prayerRepositoryProvider;

  private final Provider<HadithRepository> hadithRepositoryProvider;

  private final Provider<LocationRepository> locationRepositoryProvider;

  private final Provider<Context> contextProvider;

  public HomeViewModel_Factory(Provider<PrayerRepository> prayerRepositoryProvider,
      Provider<HadithRepository> hadithRepositoryProvider,
      Provider<LocationRepository> locationRepositoryProvider, Provider<Context> contextProvider) {
    this.prayerRepositoryProvider = prayerRepositoryProvider;
    this.hadithRepositoryProvider = hadithRepositoryProvider;
    this.locationRepositoryProvider = locationRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public HomeViewModel get() {
    // The providers are asked on every call, in parameter order, so each get builds a fresh view
    // model from whatever the providers return at that moment.
    return newInstance(prayerRepositoryProvider.get(), hadithRepositoryProvider.get(), locationRepositoryProvider.get(), contextProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<PrayerRepository> prayerRepositoryProvider,
      Provider<HadithRepository> hadithRepositoryProvider,
      Provider<LocationRepository> locationRepositoryProvider, Provider<Context> contextProvider) {
    return new HomeViewModel_Factory(prayerRepositoryProvider, hadithRepositoryProvider, locationRepositoryProvider, contextProvider);
  }

  /**
   * Takes already resolved dependencies, letting callers build the view model without going
   * through the providers.
   */
  public static HomeViewModel newInstance(PrayerRepository prayerRepository,
      HadithRepository hadithRepository, LocationRepository locationRepository,
      Context context) {
    return new HomeViewModel(prayerRepository, hadithRepository, locationRepository, context);
  }
}
