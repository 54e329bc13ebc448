/*
 * Server reply to a pull: an ok flag, the subject, its changes as a ChangesDto, a cursor string
 * and an optional error.
 */
package org.jalnorix.amilia.data.api

import com.google.gson.annotations.SerializedName

data class SyncPullResponse(
    @SerializedName("ok")         val ok: Boolean,
    @SerializedName("subject_id") val subjectId: Long,
    @SerializedName("changes")    val changes: ChangesDto,
    @SerializedName("cursor")     val cursor: String,
    @SerializedName("error")      val error: String? = null
)
