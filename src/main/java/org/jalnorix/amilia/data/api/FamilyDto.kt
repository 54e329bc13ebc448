/*
 * Holds a family's id and optional name as the API sends them.
 */
package org.jalnorix.amilia.data.api

import com.google.gson.annotations.SerializedName

data class FamilyDto(
    @SerializedName("id") val id: Long,
    @SerializedName("name") val name: String? = null,
)
