/*
 * Subject record as the server sends it, read by Gson from snake_case keys.
 */
package org.jalnorix.amilia.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only id and displayName are non-null. Birth date, gender, avatar path, age label and update time
 * are nullable strings defaulting to null, and dates stay unparsed text.
 */
data class SubjectDto(
    @SerializedName("id") val id: Long,
    @SerializedName("display_name") val displayName: String,
    @SerializedName("birth_date") val birthDate: String? = null,
    @SerializedName("gender") val gender: String? = null,
    @SerializedName("avatar_path") val avatarPath: String? = null,
    @SerializedName("age_label") val ageLabel: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
)
