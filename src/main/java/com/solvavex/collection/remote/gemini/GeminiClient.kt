package com.solvavex.collection.remote.gemini

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Client Retrofit de Gemini. The base URL is the real service unless the system property
 * "solvavex.gemini.url" points it elsewhere (a server on this machine, say).
 */
class GeminiClient(private val apiKey: () -> String) {
    private val http = OkHttpClient.Builder()
        // The key is read on every call, so a new setting applies at once.
        .addInterceptor { chain -> chain.proceed(chain.request().newBuilder().header("x-goog-api-key", apiKey()).build()) }
        .build()

    val api: GeminiApi = Retrofit.Builder()
        .baseUrl(System.getProperty("solvavex.gemini.url") ?: "https://generativelanguage.googleapis.com/")
        .client(http)
        .addConverterFactory(Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(GeminiApi::class.java)
}
