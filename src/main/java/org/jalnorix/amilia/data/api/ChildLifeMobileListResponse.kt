/*
 * Gson-mapped list reply for one module: ok flag, subject and profile ids, module name, records
 * and an error string.
 */
package org.jalnorix.amilia.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only ok lacks a default; the rest are nullable or an empty list.
 */
data class ChildLifeMobileListResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("subject_id") val subjectId: Long? = null,
    @SerializedName("profile_id") val profileId: Long? = null,
    @SerializedName("module") val module: String? = null,
    @SerializedName("records") val records: List<ChildLifeMobileRecordDto> = emptyList(),
    @SerializedName("error") val error: String? = null,
)
