package org.jalnorix.amilia.data.api

import com.google.gson.annotations.SerializedName

/**
 * Summary block of an advice reply. Every parameter has a default, so Kotlin makes a no-arg
 * constructor, and Gson keeps the empty defaults for keys that are absent.
 */
data class AdviceSummaryDto(
    @SerializedName("last_feeding_at") val lastFeedingAt: String? = null,
    @SerializedName("last_sleep_start") val lastSleepStart: String? = null,
    @SerializedName("active_intervals") val activeIntervals: List<String> = emptyList(),
    @SerializedName("today") val today: Map<String, Any> = emptyMap(),
)
