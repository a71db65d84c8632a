package com.solvavex.collection.remote.discogs

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Client Retrofit de Discogs. The base URL is the real service unless the system property
 * "solvavex.discogs.url" points it elsewhere (a server on this machine, say).
 */
class DiscogsClient(private val token: () -> String) {
    private val http = OkHttpClient.Builder()
        .addInterceptor { chain ->
            // The token is read on every call, so a new setting applies at once.
            val request = chain.request().newBuilder().header("User-Agent", "SolvavexCollection/1.9.16")
            token().takeIf { it.isNotBlank() }?.let { request.header("Authorization", "Discogs token=$it") }
            chain.proceed(request.build())
        }
        .build()

    val api: DiscogsApi = Retrofit.Builder()
        .baseUrl(System.getProperty("solvavex.discogs.url") ?: "https://api.discogs.com/")
        .client(http)
        .addConverterFactory(Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(DiscogsApi::class.java)
}
