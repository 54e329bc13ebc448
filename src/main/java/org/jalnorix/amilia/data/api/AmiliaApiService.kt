/*
 * Retrofit contract for the backend, split into groups: session (login, bootstrap, subject choice,
 * logout), sync pull and push, per-module child-life records, advice, and the media gallery. Every
 * call except login takes the Authorization header value from the caller. Each call is a suspend
 * function, so callers run it from a coroutine, and HTTP failures come back as thrown exceptions.
 */
package org.jalnorix.amilia.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Keeps Kotlin from emitting wildcard generics such as Map<String, ? extends Object> for the Map
 * bodies below, which Retrofit rejects as parameter types.
 */
@JvmSuppressWildcards
interface AmiliaApiService {
    /**
     * Sends no auth header and returns the same BootstrapResponse shape as bootstrap and
     * selectSubject.
     */
    @POST("amilia_api.php?action=login")
    suspend fun login(
        @Body request: LoginRequest
    ): BootstrapResponse

    /**
     * Retrofit appends these query values to the action already in the path. A null deviceId is
     * left out, and the package and version defaults are sent unless the caller overrides them.
     */
    @GET("amilia_api.php?action=bootstrap")
    suspend fun bootstrap(
        @Header("Authorization") authorization: String,
        @Query("device_id") deviceId: String?,
        @Query("package_name") packageName: String = "org.jalnorix.amilia",
        @Query("app_version") appVersion: String = "1.7.8",
        @Query("app_version_name") appVersionName: String = "1.7.8",
        @Query("version_name") versionName: String = "1.7.8",
        @Query("app_version_code") appVersionCode: Int = 178,
        @Query("version_code") versionCode: Int = 178
    ): BootstrapResponse

    @POST("amilia_api.php?action=select_subject")
    suspend fun selectSubject(
        @Header("Authorization") authorization: String,
        @Body request: SelectSubjectRequest
    ): BootstrapResponse

    /**
     * Has no return type, so the response body is ignored and only failure throws.
     */
    @POST("amilia_api.php?action=logout")
    suspend fun logout(
        @Header("Authorization") authorization: String
    )

    @POST("amilia_api.php?action=sync_pull")
    suspend fun syncPull(
        @Header("Authorization") authorization: String,
        @Body request: SyncPullRequest
    ): SyncPullResponse

    @POST("amilia_api.php?action=sync_push")
    suspend fun syncPush(
        @Header("Authorization") authorization: String,
        @Body request: SyncPushRequest
    ): SyncPushResponse

    /**
     * module selects which record list is returned, up to 120 rows unless limit is changed.
     */
    @GET("child_life_mobile_api.php?action=list")
    suspend fun childLifeMobileList(
        @Header("Authorization") authorization: String,
        @Query("subject_id") subjectId: Long,
        @Query("module") module: String,
        @Query("limit") limit: Int = 120
    ): ChildLifeMobileListResponse

    /**
     * Create, update and delete all post an untyped map for the given module. Its keys must match
     * what the server expects, because nothing here checks them.
     */
    @POST("child_life_mobile_api.php?action=create")
    suspend fun childLifeMobileCreate(
        @Header("Authorization") authorization: String,
        @Query("module") module: String,
        @Body request: Map<String, Any?>
    ): ChildLifeMobileMutationResponse

    @POST("child_life_mobile_api.php?action=update")
    suspend fun childLifeMobileUpdate(
        @Header("Authorization") authorization: String,
        @Query("module") module: String,
        @Body request: Map<String, Any?>
    ): ChildLifeMobileMutationResponse

    @POST("child_life_mobile_api.php?action=delete")
    suspend fun childLifeMobileDelete(
        @Header("Authorization") authorization: String,
        @Query("module") module: String,
        @Body request: Map<String, Any?>
    ): ChildLifeMobileMutationResponse

    /**
     * This path is outside the amilia_api.php actions but is still resolved against the same base
     * URL.
     */
    @POST("gpt-api/child_tracker_advice.php")
    suspend fun childTrackerAdvice(
        @Header("Authorization") authorization: String,
        @Body request: AdviceRequest
    ): AdviceResponse

    /**
     * Defaults ask for up to 80 items in the "tagged" scope.
     */
    @GET("amilia_media_api.php?action=list")
    suspend fun galleryList(
        @Header("Authorization") authorization: String,
        @Query("subject_id") subjectId: Long,
        @Query("limit") limit: Int = 80,
        @Query("scope") scope: String = "tagged"
    ): GalleryResponse

    /**
     * subject_id travels as its own RequestBody part. The file part has no name here, so its name
     * comes from the MultipartBody.Part the caller builds.
     */
    @Multipart
    @POST("amilia_media_api.php?action=upload")
    suspend fun galleryUpload(
        @Header("Authorization") authorization: String,
        @Part("subject_id") subjectId: RequestBody,
        @Part file: MultipartBody.Part
    ): GalleryResponse

    /**
     * Tag and untag send the same two form fields and differ only in the action.
     */
    @FormUrlEncoded
    @POST("amilia_media_api.php?action=tag")
    suspend fun galleryTag(
        @Header("Authorization") authorization: String,
        @Field("subject_id") subjectId: Long,
        @Field("rel_path") relPath: String
    ): GalleryMutationResponse

    @FormUrlEncoded
    @POST("amilia_media_api.php?action=untag")
    suspend fun galleryUntag(
        @Header("Authorization") authorization: String,
        @Field("subject_id") subjectId: Long,
        @Field("rel_path") relPath: String
    ): GalleryMutationResponse

}
