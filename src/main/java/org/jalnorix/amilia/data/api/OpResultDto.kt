/*
 * Gson-mapped result carried inside an operation acknowledgement. Every field is nullable, so a
 * missing JSON key leaves its field null.
 */
package org.jalnorix.amilia.data.api

import com.google.gson.annotations.SerializedName

data class OpResultDto(
    @SerializedName("kind")          val kind: String? = null,
    @SerializedName("event")         val event: EventDto? = null,
    @SerializedName("growth")        val growth: GrowthDto? = null,
    @SerializedName("open_interval") val openInterval: OpenIntervalDto? = null,
    @SerializedName("event_id")      val eventId: Long? = null,
)
