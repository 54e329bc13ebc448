package org.jalnorix.amilia.data.api

import com.google.gson.annotations.SerializedName

/**
 * rel_path names the file to tag and untag; url is where the file itself is fetched.
 */
data class GalleryItemDto(
    @SerializedName("rel_path") val relPath: String,
    @SerializedName("url") val url: String,
    @SerializedName("mime_type") val mimeType: String? = null,
)
