/*
 * Request body for the advice endpoint, serialised with snake_case keys. By default it covers a
 * 7-day period, asks no question and sets the diary flag to true.
 */
package org.jalnorix.amilia.data.api

import com.google.gson.annotations.SerializedName

data class AdviceRequest(
    @SerializedName("subject_id") val subjectId: Long,
    @SerializedName("concern") val concern: String,
    @SerializedName("period_days") val periodDays: Int = 7,
    @SerializedName("question") val question: String? = null,
    @SerializedName("include_victoria_diary") val includeVictoriaDiary: Boolean = true
)
