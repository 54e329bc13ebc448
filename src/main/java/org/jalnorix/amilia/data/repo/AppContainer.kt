/*
 * Builds the app's object graph once from the application context: one Room database, one
 * AuthStore, one Retrofit API client and the repository that ties them together. Callers reach all
 * of it through this container, for example container.appContext and container.repository.
 */
package org.jalnorix.amilia.data.repo

import android.content.Context
import androidx.room.Room
import okhttp3.OkHttpClient
import org.jalnorix.amilia.R
import org.jalnorix.amilia.data.api.AmiliaApiService
import org.jalnorix.amilia.data.auth.AuthStore
import org.jalnorix.amilia.data.db.AppDatabase
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the app's single database, auth store, API client and repository. The base URLs default
 * to the settings in res/values/settings.xml.
 */
class AppContainer(
    context: Context,
    baseUrl: String = context.getString(R.string.api_base_url),
    themesBaseUrl: String = context.getString(R.string.themes_base_url),
) {
    /**
     * The application context is used so the database, store and workers never hold an activity.
     */
    val appContext: Context = context.applicationContext

    /**
     * Every container opens the same database file, amilia.db.
     */
    val database: AppDatabase = Room.databaseBuilder(appContext, AppDatabase::class.java, "amilia.db").build()

    private val authStore = AuthStore(appContext)

    /**
     * Retrofit requires the base URL to end with "/". Gson decodes the DTOs by their
     * SerializedName keys.
     */
    private val api: AmiliaApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(AmiliaApiService::class.java)

    val repository = AmiliaRepository(appContext, database, authStore, api, themesBaseUrl)
}
