/*
 * Carries one event in the shape the sync API uses and maps it to the local EventEntity row, so a
 * server event and a locally queued one end up in the same table.
 */
package org.jalnorix.amilia.data.api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.jalnorix.amilia.data.db.entity.EventEntity

/**
 * local_id is the op_uuid of the op that created the event, so a pulled event replaces the local
 * row written when it was queued; events created elsewhere have none.
 */
data class EventDto(
    @SerializedName("id") val id: Long,
    @SerializedName("local_id") val localId: String? = null,
    @SerializedName("subject_id") val subjectId: Long,
    @SerializedName("event_type") val eventType: String,
    @SerializedName("event_subtype") val eventSubtype: String? = null,
    @SerializedName("starts_at") val startsAt: String,
    @SerializedName("ends_at") val endsAt: String? = null,
    @SerializedName("amount_value") val amountValue: Double? = null,
    @SerializedName("amount_unit") val amountUnit: String? = null,
    @SerializedName("note_text") val noteText: String? = null,
    @SerializedName("meta") val meta: Map<String, Any?>? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
) {
    /**
     * The row key is local_id when present and not blank, otherwise "srv:<id>", so id 42 becomes
     * "srv:42" and a later pull of the same server-only event overwrites that row. An event with a
     * local_id lands on the pending row keyed by that op uuid. A null meta is stored as "{}" and a
     * missing updated_at as empty text. The row is always marked synced because it came from the
     * server.
     */
    fun toEntity() = EventEntity(
        localId = localId?.takeIf { it.isNotBlank() } ?: "srv:$id",
        serverId = id,
        subjectId = subjectId,
        eventType = eventType,
        eventSubtype = eventSubtype,
        startsAt = startsAt,
        endsAt = endsAt,
        amountValue = amountValue,
        amountUnit = amountUnit,
        noteText = noteText,
        metaJson = Gson().toJson(meta.orEmpty()),
        syncState = "synced",
        updatedAt = updatedAt.orEmpty(),
    )
}
