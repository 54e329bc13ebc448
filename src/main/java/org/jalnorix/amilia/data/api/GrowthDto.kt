/*
 * Gson-mapped growth measurement from the server, with optional weight, height, head circumference
 * and note, which toEntity turns into a local database row marked as synced.
 */
package org.jalnorix.amilia.data.api

import com.google.gson.annotations.SerializedName
import org.jalnorix.amilia.data.db.entity.GrowthEntity

data class GrowthDto(
    @SerializedName("id") val id: Long,
    @SerializedName("subject_id") val subjectId: Long,
    @SerializedName("measured_at") val measuredAt: String,
    @SerializedName("weight_kg") val weightKg: Double? = null,
    @SerializedName("height_cm") val heightCm: Double? = null,
    @SerializedName("head_circumference_cm") val headCircumferenceCm: Double? = null,
    @SerializedName("note_text") val noteText: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
) {
    /**
     * The local id is "srv:" followed by the server id, so id 42 gives "srv:42", and a null
     * updatedAt is stored as an empty string.
     */
    fun toEntity() = GrowthEntity(
        localId = "srv:$id",
        serverId = id,
        subjectId = subjectId,
        measuredAt = measuredAt,
        weightKg = weightKg,
        heightCm = heightCm,
        headCircumferenceCm = headCircumferenceCm,
        noteText = noteText,
        syncState = "synced",
        updatedAt = updatedAt.orEmpty(),
    )
}
