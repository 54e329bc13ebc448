/*
 * Saves a gallery item's original file while raising the shared busy flag, then reports the result
 * in a short toast.
 */
package org.jalnorix.amilia.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.jalnorix.amilia.data.api.GalleryItemDto

/** Запазва оригиналния файл и показва дали запазването е успешно. */
suspend fun saveGalleryOriginalAndReport(
    context: Context,
    item: GalleryItemDto,
    previewBusy: MutableState<Boolean>,
) {
    // The flag is set before the suspending save and cleared after it returns.
    previewBusy.value = true
    val saved = saveGalleryOriginal(context, item)
    previewBusy.value = false
    Toast.makeText(
        context,
        if (saved) "Файлът е запазен" else "Неуспешно запазване",
        Toast.LENGTH_SHORT,
    ).show()
}
