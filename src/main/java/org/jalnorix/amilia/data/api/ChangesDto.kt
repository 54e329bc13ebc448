/*
 * Bundles three change lists (events, growth entries and open intervals) into one Gson-mapped
 * object.
 */
package org.jalnorix.amilia.data.api

import com.google.gson.annotations.SerializedName

data class ChangesDto(
    @SerializedName("events") val events: List<EventDto> = emptyList(),
    @SerializedName("growth") val growth: List<GrowthDto> = emptyList(),
    @SerializedName("open_intervals") val openIntervals: List<OpenIntervalDto> = emptyList(),
)
