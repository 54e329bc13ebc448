package org.jalnorix.amilia.data.api

import com.google.gson.annotations.SerializedName

/**
 * One record of a child-life module (contacts, expenses, documents, clothes); the app keeps it as
 * an event row with localId "cclm:<module>:<id>".
 */
data class ChildLifeMobileRecordDto(
    @SerializedName("id") val id: Long,
    @SerializedName("subject_id") val subjectId: Long,
    @SerializedName("module") val module: String,
    @SerializedName("note_text") val noteText: String? = null,
    @SerializedName("starts_at") val startsAt: String? = null,
    @SerializedName("meta") val meta: Map<String, Any?>? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
)
