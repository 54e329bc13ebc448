/*
 * Server reply to a push: an ok flag, the subject, one OpAckDto per acknowledged operation, a
 * cursor string and an optional error.
 */
package org.jalnorix.amilia.data.api

import com.google.gson.annotations.SerializedName

data class SyncPushResponse(
    @SerializedName("ok")         val ok: Boolean,
    @SerializedName("subject_id") val subjectId: Long,
    @SerializedName("acks")       val acks: List<OpAckDto>,
    @SerializedName("cursor")     val cursor: String,
    @SerializedName("error")      val error: String? = null
)
