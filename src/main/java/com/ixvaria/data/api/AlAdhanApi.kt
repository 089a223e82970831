/*
 * Retrofit declaration of the prayer-times endpoint, with the Gson shapes its JSON body is parsed
 * into.
 */
package com.ixvaria.data.api

import com.ixvaria.data.model.HijriDate
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** The AlAdhan prayer-times service; its base address is a setting (see AppModule). */
interface AlAdhanApi {
    /**
     * The date goes into the path; coordinates, method and school go in as query parameters.
     */
    @GET("v1/timings/{date}")
    suspend fun getTimingsByCoordinates(
        @Path("date") date: String,
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("method") method: Int,
        @Query("school") school: Int
    ): AlAdhanResponse
}

/**
 * data and its fields are nullable, so callers must handle a body that lacks them.
 */
data class AlAdhanResponse(val code: Int, val data: AlAdhanData?)

data class AlAdhanData(val timings: Map<String, String>?, val date: AlAdhanDate?)

data class AlAdhanDate(val hijri: HijriDate?)
