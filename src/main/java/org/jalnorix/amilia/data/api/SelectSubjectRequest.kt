/*
 * Request body naming the subject a device selects, written by Gson under snake_case keys.
 */
package org.jalnorix.amilia.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only deviceId and subjectId must be passed. The package name and version fields default to fixed
 * values, and the same version is sent under three name keys and two code keys.
 */
data class SelectSubjectRequest(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("subject_id") val subjectId: Long,
    @SerializedName("package_name") val packageName: String = "org.jalnorix.amilia",
    @SerializedName("app_version") val appVersion: String = "1.7.8",
    @SerializedName("app_version_name") val appVersionName: String = "1.7.8",
    @SerializedName("version_name") val versionName: String = "1.7.8",
    @SerializedName("app_version_code") val appVersionCode: Int = 178,
    @SerializedName("version_code") val versionCode: Int = 178,
)
