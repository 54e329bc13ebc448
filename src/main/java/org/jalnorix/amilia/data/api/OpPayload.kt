/*
 * Gson-serialized body for one operation, identified by a caller-chosen op_uuid and an action
 * string, with every other field optional.
 */
package org.jalnorix.amilia.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only opUuid and action are required. Every other field defaults to null, and Gson leaves nulls
 * out unless serializeNulls is on, so a payload carries just the fields its action sets.
 * Timestamps stay unparsed strings, and meta is serialized by runtime type.
 */
data class OpPayload(
    @SerializedName("op_uuid")      val opUuid: String,
    @SerializedName("action")       val action: String,
    @SerializedName("event_type")   val eventType: String? = null,
    @SerializedName("event_subtype")val eventSubtype: String? = null,
    @SerializedName("starts_at")    val startsAt: String? = null,
    @SerializedName("ends_at")      val endsAt: String? = null,
    @SerializedName("ended_at")     val endedAt: String? = null,
    @SerializedName("measured_at")  val measuredAt: String? = null,
    @SerializedName("amount_value") val amountValue: Double? = null,
    @SerializedName("amount_unit")  val amountUnit: String? = null,
    @SerializedName("weight_kg")    val weightKg: Double? = null,
    @SerializedName("height_cm")    val heightCm: Double? = null,
    @SerializedName("head_circumference_cm") val headCircumferenceCm: Double? = null,
    @SerializedName("note_text")    val noteText: String? = null,
    @SerializedName("event_id")     val eventId: Long? = null,
    @SerializedName("meta")         val meta: Map<String, Any?>? = null,
)
