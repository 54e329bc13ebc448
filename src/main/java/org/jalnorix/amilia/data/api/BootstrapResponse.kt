/*
 * Gson-mapped response body: an ok flag and error string, plus an optional token, user, family,
 * subject list, selected subject, snapshot and device.
 */
package org.jalnorix.amilia.data.api

import com.google.gson.annotations.SerializedName

/**
 * Each property reads the JSON key in its annotation, so selected_subject fills selectedSubject.
 */
data class BootstrapResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("token") val token: String? = null,
    @SerializedName("user") val user: UserDto? = null,
    @SerializedName("family") val family: FamilyDto? = null,
    @SerializedName("subjects") val subjects: List<SubjectDto> = emptyList(),
    @SerializedName("selected_subject") val selectedSubject: SubjectDto? = null,
    @SerializedName("snapshot") val snapshot: SnapshotDto? = null,
    @SerializedName("device") val device: DeviceDto? = null,
    @SerializedName("error") val error: String? = null,
)
