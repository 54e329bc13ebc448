/*
 * Holds a device's id and optional label as the API sends them.
 */
package org.jalnorix.amilia.data.api

import com.google.gson.annotations.SerializedName

data class DeviceDto(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_label") val deviceLabel: String? = null,
)
