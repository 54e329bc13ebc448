/*
 * Mirrors the list response's ok, id, module and error fields, but carries an action name and one
 * record instead of a list.
 */
package org.jalnorix.amilia.data.api

import com.google.gson.annotations.SerializedName

/**
 * Snake-case keys such as subject_id map onto camelCase properties.
 */
data class ChildLifeMobileMutationResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("subject_id") val subjectId: Long? = null,
    @SerializedName("profile_id") val profileId: Long? = null,
    @SerializedName("module") val module: String? = null,
    @SerializedName("action") val action: String? = null,
    @SerializedName("record") val record: ChildLifeMobileRecordDto? = null,
    @SerializedName("error") val error: String? = null,
)
