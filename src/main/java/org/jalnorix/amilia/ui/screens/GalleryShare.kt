/*
 * Prepares a shareable URI for a gallery item while the busy flag is raised. It then opens a send
 * chooser, or shows a failure toast.
 */
package org.jalnorix.amilia.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.jalnorix.amilia.data.api.GalleryItemDto

/** Подготвя файла за споделяне и след това отваря избора на приложение. */
suspend fun shareGalleryItem(
    context: Context,
    item: GalleryItemDto,
    previewBusy: MutableState<Boolean>,
) {
    previewBusy.value = true
    val uri: Uri? = prepareGalleryShareFile(context, item)
    previewBusy.value = false

    // A null URI means the file could not be prepared, so no chooser opens.
    if (uri != null) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = galleryMimeType(item)
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the chosen app read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Сподели"))
    } else {
        Toast.makeText(context, "Неуспешно споделяне", Toast.LENGTH_SHORT).show()
    }
}
