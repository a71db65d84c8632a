/*
 * Connects a settings screen to SettingsRepository, exposing each stored setting as a StateFlow
 * and writing edits back. Each repository flow is turned into a StateFlow that starts collecting
 * as soon as the model exists and shows a fixed default until the repository emits. Each save
 * method launches a coroutine in viewModelScope that writes to the repository and then posts a
 * feedback message. The screen reads savedMessage and calls clearMessage once the message has been
 * shown. The nested Factory builds the model around a supplied repository.
 */
package com.solvavex.collection.ui.screens.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.solvavex.collection.data.local.DefaultView
import com.solvavex.collection.data.local.SettingsRepository
import com.solvavex.collection.data.local.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Eager sharing keeps every repository flow collected for as long as viewModelScope lives, so
 * values are current whenever the screen reads them.
 */
class SettingsViewModel(private val repository: SettingsRepository) : ViewModel() {

    // ── Available data (Flows) ──────────────────────────────────────────────────

    val discogsToken: StateFlow<String> = repository.discogsToken
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    val geminiApiKey: StateFlow<String> = repository.geminiApiKey
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    val collectionId: StateFlow<String> = repository.collectionId
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    val ftpUrl: StateFlow<String> = repository.ftpUrl
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    val ftpUser: StateFlow<String> = repository.ftpUser
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    val ftpPass: StateFlow<String> = repository.ftpPass
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /**
     * Holds an empty list until the repository's first emission arrives.
     */
    val users: StateFlow<List<User>> = repository.users
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Shows GLOBAL until the stored value arrives.
     */
    val defaultView: StateFlow<DefaultView> = repository.defaultView
        .stateIn(viewModelScope, SharingStarted.Eagerly, DefaultView.GLOBAL)

    /**
     * Starts as true, so the toggle can briefly show enabled before a stored false replaces it.
     */
    val autoRefreshPrices: StateFlow<Boolean> = repository.autoRefreshPrices
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    // ── Saved-feedback message ──────────────────────────────────────────────────

    private val _savedMessage = MutableStateFlow<String?>(null)
    /**
     * Null means there is no message to show. A StateFlow does not emit a value equal to its
     * current one, so saving the same field twice without clearMessage emits the message only
     * once.
     */
    val savedMessage = _savedMessage.asStateFlow()

    // ── Write operations ────────────────────────────────────────────────────────

    fun saveDiscogsToken(token: String) {
        viewModelScope.launch {
            // The value is trimmed so whitespace around a pasted token is not stored. The message
            // is set only after the write returns, so a write that throws posts no message.
            repository.setDiscogsToken(token.trim())
            _savedMessage.value = "Jeton Discogs enregistré"
        }
    }

    fun saveGeminiApiKey(key: String) {
        viewModelScope.launch {
            repository.setGeminiApiKey(key.trim())
            _savedMessage.value = "Clé Gemini enregistrée"
        }
    }

    fun saveCollectionId(id: String) {
        viewModelScope.launch {
            repository.setCollectionId(id.trim())
            _savedMessage.value = "Id de collection enregistré"
        }
    }

    /**
     * The three writes run one after another, and the message appears only after all three finish.
     * If one write fails, the writes before it stay saved.
     */
    fun saveFtp(url: String, user: String, pass: String) {
        viewModelScope.launch {
            repository.setFtpUrl(url.trim())
            repository.setFtpUser(user.trim())
            repository.setFtpPass(pass.trim())
            _savedMessage.value = "Réglages FTP enregistrés"
        }
    }

    fun saveUsers(users: List<User>) {
        viewModelScope.launch {
            // The list is stored as given, with no trimming or checks.
            repository.setUsers(users)
            _savedMessage.value = "Utilisateurs enregistrés"
        }
    }

    fun saveDefaultView(view: DefaultView) {
        viewModelScope.launch {
            repository.setDefaultView(view)
            _savedMessage.value = "Affichage par défaut enregistré"
        }
    }

    fun saveAutoRefreshPrices(enabled: Boolean) {
        viewModelScope.launch {
            repository.setAutoRefreshPrices(enabled)
            _savedMessage.value = if (enabled)
                "Mise \u00e0 jour des prix activ\u00e9e au d\u00e9marrage"
            else
                "Mise \u00e0 jour des prix d\u00e9sactiv\u00e9e au d\u00e9marrage"
        }
    }

    /**
     * Resetting to null lets the next save emit again, even when its text is the same.
     */
    fun clearMessage() { _savedMessage.value = null }

    // ── Factory ─────────────────────────────────────────────────────────────────

    class Factory(private val repository: SettingsRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom also accepts supertypes of SettingsViewModel, such as ViewModel
            // itself. The unchecked cast to T is the reason for the Suppress above.
            if (modelClass.isAssignableFrom(SettingsViewModel::class.java))
                return SettingsViewModel(repository) as T
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
