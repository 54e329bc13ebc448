/*
 * Bundles one gallery load's items with its scope, tagged and candidate counts, and canTag flag.
 */
package org.jalnorix.amilia.data.repo

import org.jalnorix.amilia.data.api.GalleryItemDto

data class GalleryLoadResult(
    val items: List<GalleryItemDto>,
    val scope: String,
    val taggedCount: Int,
    val candidateCount: Int,
    val canTag: Boolean,
)
