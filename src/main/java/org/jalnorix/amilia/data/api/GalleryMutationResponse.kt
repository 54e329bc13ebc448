/*
 * Gson-mapped reply to a gallery change, carrying an ok flag plus an optional subject id, action
 * name and error text.
 */
package org.jalnorix.amilia.data.api

import com.google.gson.annotations.SerializedName

data class GalleryMutationResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("subject_id") val subjectId: Long? = null,
    @SerializedName("action") val action: String? = null,
    @SerializedName("error") val error: String? = null
)
