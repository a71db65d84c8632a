/*
 * Exposes the "settings" preferences DataStore on Context; the delegate builds it once and returns
 * that instance on later access.
 */
@file:JvmName("SettingsRepositoryKt")

package com.solvavex.collection.data.local

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore("settings")
