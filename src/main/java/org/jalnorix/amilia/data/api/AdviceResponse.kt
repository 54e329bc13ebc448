package org.jalnorix.amilia.data.api

import com.google.gson.annotations.SerializedName

/**
 * Advice reply; ok is the only field without a default. Because it has none, Gson builds the
 * object without running the constructor, so missing fields take JVM defaults (null or false), not
 * the Kotlin defaults.
 */
data class AdviceResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("answer") val answer: String? = null,
    @SerializedName("concern") val concern: String? = null,
    @SerializedName("used_victoria_diary") val usedVictoriaDiary: Boolean = false,
    @SerializedName("flags") val flags: List<String>? = null,
    @SerializedName("quick_replies") val quickReplies: Any? = null,
    @SerializedName("summary") val summary: AdviceSummaryDto? = null,
    @SerializedName("error") val error: String? = null
)
