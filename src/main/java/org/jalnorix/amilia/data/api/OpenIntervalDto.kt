/*
 * Turns one open-interval record from the server's JSON into a local database row. Gson fills the
 * fields from their snake_case keys, and toEntity copies them into an OpenIntervalEntity marked
 * "synced", with meta written back out as JSON.
 */
package org.jalnorix.amilia.data.api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.jalnorix.amilia.data.db.entity.OpenIntervalEntity

/**
 * In toEntity, subject 7 with type "sleep" gets the key "7:sleep". A null meta gives metaJson "{}"
 * and a null note. A note_text that is not a String also gives a null note. A null updatedAt is
 * stored as an empty string.
 */
data class OpenIntervalDto(
    @SerializedName("id") val id: Long,
    @SerializedName("subject_id") val subjectId: Long,
    @SerializedName("event_type") val eventType: String,
    @SerializedName("started_at") val startedAt: String,
    @SerializedName("meta") val meta: Map<String, Any?>? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
) {
    /** One row per subject and type; the note travels in meta as note_text. */
    fun toEntity() = OpenIntervalEntity(
        subjectEventKey = "$subjectId:$eventType",
        serverId = id,
        subjectId = subjectId,
        eventType = eventType,
        startedAt = startedAt,
        noteText = meta?.get("note_text") as? String,
        metaJson = Gson().toJson(meta.orEmpty()),
        syncState = "synced",
        updatedAt = updatedAt.orEmpty(),
    )
}
