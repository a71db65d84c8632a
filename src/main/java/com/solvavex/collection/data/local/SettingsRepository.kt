/*
 * Keeps the app's settings in a Preferences DataStore and exposes each setting as a StateFlow.
 * Every flow maps the store's data to one key's value. When the key is absent, the flow falls back
 * to a constructor default. Each flow is shared eagerly in the repository's scope. Each setter
 * writes one key in an edit transaction, and DataStore then emits new data, so every flow
 * re-evaluates and the changed setting shows the written value. Reading a flow's value needs no
 * suspension, but until the store's first emission it holds only the fallback value.
 */
package com.solvavex.collection.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The default parameters apply only while the matching key has never been written. Once a key is
 * stored, the stored value wins, even when it is an empty string.
 */
class SettingsRepository(
    private val dataStore: DataStore<Preferences>,
    defaultDiscogsToken: String = "",
    defaultGeminiApiKey: String = "",
    defaultFtpUrl: String = "",
    defaultFtpUser: String = "",
    defaultFtpPass: String = "",
    defaultCollectionId: String = "",
    defaultOtaUrl: String = "https://vinyl-updates.example/solvavex_collection/maj",
    defaultOtaEnabled: Boolean = true,
    scope: kotlinx.coroutines.CoroutineScope
) {
    companion object {
        /**
         * Builds the repository on the Context's settingsDataStore with a scope it creates itself.
         * The flows stay collected for as long as that scope lives.
         */
        fun create(
            context: Context,
            defaultDiscogsToken: String,
            defaultGeminiApiKey: String,
            defaultFtpUrl: String,
            defaultFtpUser: String,
            defaultFtpPass: String,
            defaultCollectionId: String,
            defaultOtaUrl: String = "https://vinyl-updates.example/solvavex_collection/maj",
            defaultOtaEnabled: Boolean = true
        ): SettingsRepository {
            // SupervisorJob keeps one failing child from cancelling the others in this scope.
            // Dispatchers.IO runs the DataStore collection off the main thread.
            val scope = kotlinx.coroutines.CoroutineScope(
                kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO
            )
            return SettingsRepository(
                context.settingsDataStore,
                defaultDiscogsToken,
                defaultGeminiApiKey,
                defaultFtpUrl,
                defaultFtpUser,
                defaultFtpPass,
                defaultCollectionId,
                defaultOtaUrl,
                defaultOtaEnabled,
                scope
            )
        }
    }

    /**
     * These strings are the names persisted on disk. Renaming one orphans the saved value, so
     * reads fall back to the default.
     */
    internal val KEY_DISCOGS = stringPreferencesKey("discogs_token")
    internal val KEY_GEMINI = stringPreferencesKey("gemini_api_key")
    internal val KEY_COLLECTION_ID = stringPreferencesKey("collection_id")
    internal val KEY_FTP_URL = stringPreferencesKey("ftp_url")
    internal val KEY_FTP_USER = stringPreferencesKey("ftp_user")
    internal val KEY_FTP_PASS = stringPreferencesKey("ftp_pass")
    internal val KEY_USERS = stringPreferencesKey("users")
    internal val KEY_DEFAULT_VIEW = stringPreferencesKey("default_view")
    internal val KEY_AUTO_REFRESH = booleanPreferencesKey("auto_refresh_prices")
    internal val KEY_SENT_SHARE_REQUESTS = stringPreferencesKey("sent_share_requests")
    internal val KEY_OTA_URL = stringPreferencesKey("ota_url")
    internal val KEY_OTA_ENABLED = booleanPreferencesKey("ota_enabled")

    /**
     * With SharingStarted.Eagerly, collection starts as soon as the object is built. `value`
     * equals defaultDiscogsToken until the first preferences snapshot arrives. The same pattern
     * holds for the string flows below.
     */
    val discogsToken: StateFlow<String> = dataStore.data
        .map { it[KEY_DISCOGS] ?: defaultDiscogsToken }
        .stateIn(scope, SharingStarted.Eagerly, defaultDiscogsToken)

    val geminiApiKey: StateFlow<String> = dataStore.data
        .map { it[KEY_GEMINI] ?: defaultGeminiApiKey }
        .stateIn(scope, SharingStarted.Eagerly, defaultGeminiApiKey)

    val collectionId: StateFlow<String> = dataStore.data
        .map { it[KEY_COLLECTION_ID] ?: defaultCollectionId }
        .stateIn(scope, SharingStarted.Eagerly, defaultCollectionId)

    val ftpUrl: StateFlow<String> = dataStore.data
        .map { it[KEY_FTP_URL] ?: defaultFtpUrl }
        .stateIn(scope, SharingStarted.Eagerly, defaultFtpUrl)

    val ftpUser: StateFlow<String> = dataStore.data
        .map { it[KEY_FTP_USER] ?: defaultFtpUser }
        .stateIn(scope, SharingStarted.Eagerly, defaultFtpUser)

    val ftpPass: StateFlow<String> = dataStore.data
        .map { it[KEY_FTP_PASS] ?: defaultFtpPass }
        .stateIn(scope, SharingStarted.Eagerly, defaultFtpPass)

    /**
     * Stored as comma-joined toString() values and read back by User.parse (UsersFlow), so the two
     * must stay in step. A stored "" reads back as an empty list.
     */
    val users: StateFlow<List<User>> = UsersFlow(dataStore.data, this)
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Both a missing key and an unrecognised name give GLOBAL. For example, a stored "FOO" makes
     * valueOf throw IllegalArgumentException, which is caught here and turned into GLOBAL.
     */
    val defaultView: StateFlow<DefaultView> = dataStore.data
        .map { pref ->
            try { DefaultView.valueOf(pref[KEY_DEFAULT_VIEW] ?: DefaultView.GLOBAL.name) }
            catch (e: IllegalArgumentException) { DefaultView.GLOBAL }
        }
        .stateIn(scope, SharingStarted.Eagerly, DefaultView.GLOBAL)
        
    /**
     * An unset key counts as enabled, so a fresh install auto-refreshes prices.
     */
    val autoRefreshPrices: StateFlow<Boolean> = dataStore.data
        .map { it[KEY_AUTO_REFRESH] ?: true }
        .stateIn(scope, SharingStarted.Eagerly, true)

    /** Ids of the share requests already sent, stored comma-separated. */
    val sentShareRequests: StateFlow<List<String>> = dataStore.data
        .map { pref ->
            pref[KEY_SENT_SHARE_REQUESTS]?.split(",")?.filter { it.isNotEmpty() } ?: emptyList()
        }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Base URL of the OTA update server. */
    val otaUrl: StateFlow<String> = dataStore.data
        .map { it[KEY_OTA_URL] ?: defaultOtaUrl }
        .stateIn(scope, SharingStarted.Eagerly, defaultOtaUrl)

    /** Whether the OTA update check is enabled. */
    val otaEnabled: StateFlow<Boolean> = dataStore.data
        .map { it[KEY_OTA_ENABLED] ?: defaultOtaEnabled }
        .stateIn(scope, SharingStarted.Eagerly, defaultOtaEnabled)

    // Setters
    suspend fun setUsers(users: List<User>) {
        // The whole list is rewritten on each call, so callers pass the complete list, not an
        // addition.
        dataStore.edit { it[KEY_USERS] = users.joinToString(",") { u -> u.toString() } }
    }

    suspend fun setDefaultView(view: DefaultView) {
        dataStore.edit { it[KEY_DEFAULT_VIEW] = view.name }
    }

    suspend fun setAutoRefreshPrices(enabled: Boolean) {
        dataStore.edit { it[KEY_AUTO_REFRESH] = enabled }
    }

    suspend fun setSentShareRequests(ids: List<String>) {
        // Duplicates are dropped and first occurrences keep their order. For example,
        // ["a","b","a"] is stored as "a,b". An empty list stores "", which the reader's isNotEmpty
        // filter turns back into an empty list.
        dataStore.edit { it[KEY_SENT_SHARE_REQUESTS] = ids.distinct().joinToString(",") }
    }

    /**
     * The stored URL replaces defaultOtaUrl for all later reads. Nothing here restores the
     * default.
     */
    suspend fun setOtaUrl(url: String) {
        dataStore.edit { it[KEY_OTA_URL] = url }
    }

    /**
     * Writing false persists the choice, so defaultOtaEnabled no longer applies.
     */
    suspend fun setOtaEnabled(enabled: Boolean) {
        dataStore.edit { it[KEY_OTA_ENABLED] = enabled }
    }

    /**
     * Storing "" keeps an empty token rather than reverting to defaultDiscogsToken, because the
     * reader falls back only when the key is missing. The same holds for the string setters that
     * follow.
     */
    suspend fun setDiscogsToken(token: String) {
        dataStore.edit { it[KEY_DISCOGS] = token }
    }

    suspend fun setGeminiApiKey(key: String) {
        dataStore.edit { it[KEY_GEMINI] = key }
    }

    suspend fun setCollectionId(id: String) {
        dataStore.edit { it[KEY_COLLECTION_ID] = id }
    }

    /**
     * These FTP setters each commit separately. A reader can therefore see a new URL alongside the
     * old user or password between the calls.
     */
    suspend fun setFtpUrl(url: String) {
        dataStore.edit { it[KEY_FTP_URL] = url }
    }

    suspend fun setFtpUser(user: String) {
        dataStore.edit { it[KEY_FTP_USER] = user }
    }

    /**
     * The value is written as given, with no transformation.
     */
    suspend fun setFtpPass(pass: String) {
        dataStore.edit { it[KEY_FTP_PASS] = pass }
    }
}
