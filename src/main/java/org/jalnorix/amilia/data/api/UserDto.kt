/*
 * User record read from JSON by id and email, with first and last names that may be null.
 */
package org.jalnorix.amilia.data.api

import com.google.gson.annotations.SerializedName

data class UserDto(
    @SerializedName("id")         val id: Long,
    @SerializedName("email")      val email: String,
    @SerializedName("first_name") val firstName: String? = null,
    @SerializedName("last_name")  val lastName: String? = null
)
