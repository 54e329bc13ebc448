/*
 * Gson-mapped reply to a submitted operation: it echoes the op_uuid with an ok flag, plus an
 * optional deduped marker, result or error text.
 */
package org.jalnorix.amilia.data.api

import com.google.gson.annotations.SerializedName

data class OpAckDto(
    @SerializedName("ok")       val ok: Boolean,
    @SerializedName("op_uuid")  val opUuid: String,
    @SerializedName("deduped")  val deduped: Boolean? = null,
    @SerializedName("result")   val result: OpResultDto? = null,
    @SerializedName("error")    val error: String? = null,
)
