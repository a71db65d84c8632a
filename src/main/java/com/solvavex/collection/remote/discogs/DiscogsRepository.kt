/*
 * Forwards requests to DiscogsApi through suspend calls: the three search methods return only the
 * results list of each search response, while the release, master, market-stats and
 * price-suggestion lookups return the API value directly.
 */
package com.solvavex.collection.remote.discogs

class DiscogsRepository(private val api: DiscogsApi) {

    suspend fun searchText(query: String): List<DiscogsSearchResult> =
        api.search(query = query).results

    suspend fun searchByBarcode(barcode: String): List<DiscogsSearchResult> =
        api.search(barcode = barcode).results

    /**
     * Any filter left null is still passed to api.search as null, next to the filters that are
     * set.
     */
    suspend fun searchAdvanced(
        artist: String? = null,
        genre: String? = null,
        year: String? = null,
        barcode: String? = null,
    ): List<DiscogsSearchResult> = api.search(artist = artist, genre = genre, year = year, barcode = barcode).results

    suspend fun getRelease(id: Long): DiscogsRelease = api.getRelease(id)
    suspend fun getMaster(id: Long): DiscogsMaster = api.getMaster(id)
    suspend fun getMarketStats(releaseId: Long): DiscogsMarketStats = api.getMarketStats(releaseId)
    suspend fun getPriceSuggestions(releaseId: Long): Map<String, DiscogsPrice> = api.getPriceSuggestions(releaseId)
}
