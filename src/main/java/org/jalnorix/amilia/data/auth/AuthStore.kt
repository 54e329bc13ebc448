package org.jalnorix.amilia.data.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The top-level delegate keeps one DataStore per process for "amilia_auth"; renaming it leaves
 * earlier data behind.
 */
internal val Context.authDataStore: DataStore<Preferences> by preferencesDataStore("amilia_auth")
