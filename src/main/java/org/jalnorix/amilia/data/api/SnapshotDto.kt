/*
 * Server snapshot of one subject: the subject itself, its recent events, growth records, open
 * intervals and an optional cursor.
 */
package org.jalnorix.amilia.data.api

import com.google.gson.annotations.SerializedName

/**
 * The three lists default to empty and cursor defaults to null when an instance is built in Kotlin
 * code.
 */
data class SnapshotDto(
    @SerializedName("subject") val subject: SubjectDto,
    @SerializedName("recent_events") val recentEvents: List<EventDto> = emptyList(),
    @SerializedName("growth") val growth: List<GrowthDto> = emptyList(),
    @SerializedName("open_intervals") val openIntervals: List<OpenIntervalDto> = emptyList(),
    @SerializedName("cursor") val cursor: String? = null,
)
