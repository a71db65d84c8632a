package com.solvavex.collection.remote.discogs

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** Appels de l'API Discogs utilisés par l'app ; un paramètre null n'est pas envoyé. */
interface DiscogsApi {
    @GET("database/search")
    suspend fun search(
        @Query("q") query: String? = null,
        @Query("barcode") barcode: String? = null,
        @Query("artist") artist: String? = null,
        @Query("genre") genre: String? = null,
        @Query("year") year: String? = null,
    ): DiscogsSearchResponse

    @GET("releases/{id}")
    suspend fun getRelease(@Path("id") id: Long): DiscogsRelease

    @GET("masters/{id}")
    suspend fun getMaster(@Path("id") id: Long): DiscogsMaster

    @GET("marketplace/stats/{id}")
    suspend fun getMarketStats(@Path("id") releaseId: Long, @Query("curr_abbr") currency: String = "EUR"): DiscogsMarketStats

    /** Keys are the condition names, e.g. "Near Mint (NM or M-)". */
    @GET("marketplace/price_suggestions/{id}")
    suspend fun getPriceSuggestions(@Path("id") releaseId: Long): Map<String, DiscogsPrice>
}
