/*
 * Hilt module in the singleton component that provides the Room database, its MosqueDao and the
 * Retrofit AlAdhanApi. Retrofit resolves the relative path "v1/timings/{date}" against the base
 * URL, so any override of that property needs a trailing '/'.
 */
package com.ixvaria.di

import android.content.Context
import androidx.room.Room
import com.ixvaria.data.api.AlAdhanApi
import com.ixvaria.data.repository.IxvaRiaDatabase
import com.ixvaria.data.repository.MosqueDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    /**
     * One database file, "ixvaria.db", shared by the whole app.
     */
    @Provides
    @Singleton
    fun database(@ApplicationContext context: Context): IxvaRiaDatabase =
        Room.databaseBuilder(context, IxvaRiaDatabase::class.java, "ixvaria.db").build()

    /**
     * Not scoped, so every injection asks the shared database for its DAO again.
     */
    @Provides
    fun mosqueDao(database: IxvaRiaDatabase): MosqueDao = database.mosqueDao()

    /** The service's address is the system property ixvaria.aladhan.url, by default the public one. */
    @Provides
    @Singleton
    fun alAdhanApi(): AlAdhanApi = Retrofit.Builder()
        .baseUrl(System.getProperty("ixvaria.aladhan.url", "https://api.aladhan.com/"))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(AlAdhanApi::class.java)
}
