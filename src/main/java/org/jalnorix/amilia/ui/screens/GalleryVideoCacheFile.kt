package org.jalnorix.amilia.ui.screens

import android.content.Context
import java.io.File
import org.jalnorix.amilia.data.api.GalleryItemDto

/** Сваля оригинала в кеша, за да може видеото да се възпроизведе. */
fun cacheGalleryFile(context: Context, item: GalleryItemDto): File? {
    // A null result means no cached file is available to play.
    return downloadGalleryOriginalToCache(context, item)
}
