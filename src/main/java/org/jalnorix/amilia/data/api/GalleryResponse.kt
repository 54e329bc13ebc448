/*
 * Gson-mapped gallery reply that carries a success flag, a scope, tagged and candidate counts and
 * a tagging-permission flag, with either a list of items or a single item, and optional error
 * text.
 */
package org.jalnorix.amilia.data.api

import com.google.gson.annotations.SerializedName

data class GalleryResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("subject_id") val subjectId: Long? = null,
    @SerializedName("scope") val scope: String? = null,
    @SerializedName("tagged_count") val taggedCount: Int = 0,
    @SerializedName("candidate_count") val candidateCount: Int = 0,
    @SerializedName("can_tag") val canTag: Boolean = false,
    @SerializedName("items") val items: List<GalleryItemDto> = emptyList(),
    @SerializedName("item") val item: GalleryItemDto? = null,
    @SerializedName("error") val error: String? = null
)
