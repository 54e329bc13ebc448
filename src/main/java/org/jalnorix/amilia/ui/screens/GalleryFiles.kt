/*
 * Moves gallery originals from their URL onto the device, either into the app cache behind a
 * FileProvider content Uri or into the shared MediaStore collections. galleryMimeType takes the
 * server's type or else maps the name's extension, so "a/B.JPG" gives image/jpeg and a name
 * without a dot gives application/octet-stream. That type also decides between video and image
 * handling when saving. Every network and file step runs inside runCatching, so failures reach
 * callers only as null or false.
 */
package org.jalnorix.amilia.ui.screens

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jalnorix.amilia.data.api.GalleryItemDto

// The server's mime_type, else one from the rel_path extension.
fun galleryMimeType(item: GalleryItemDto): String = item.mimeType ?: when (item.relPath.substringAfterLast('.', "").lowercase()) {
    "jpg", "jpeg" -> "image/jpeg"
    "png" -> "image/png"
    "gif" -> "image/gif"
    "webp" -> "image/webp"
    "heic" -> "image/heic"
    "mp4" -> "video/mp4"
    "mov" -> "video/quicktime"
    "webm" -> "video/webm"
    "3gp" -> "video/3gpp"
    else -> "application/octet-stream"
}

/** Downloads the original into cache/gallery/ (blocking: call it off the main thread); null on failure. */
fun downloadGalleryOriginalToCache(context: Context, item: GalleryItemDto): File? = runCatching {
    // The cache name is the last segment of relPath, so two items sharing that segment write the
    // same file, and the later download replaces the earlier one.
    val file = File(File(context.cacheDir, "gallery").apply { mkdirs() }, item.relPath.substringAfterLast('/'))
    URL(item.url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
    file
}.getOrNull()

// A content Uri of a cached gallery file, served by the app's FileProvider (res/xml/gallery_paths.xml).
internal fun galleryContentUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

/**
 * Runs the download on the IO dispatcher and turns the file into a content Uri. The result is null
 * when the download fails.
 */
suspend fun prepareGalleryShareFile(context: Context, item: GalleryItemDto): Uri? = withContext(Dispatchers.IO) {
    downloadGalleryOriginalToCache(context, item)?.let { galleryContentUri(context, it) }
}

/** Copies the original into the shared Pictures (or, for a video, Movies) collection; false on failure. */
suspend fun saveGalleryOriginal(context: Context, item: GalleryItemDto): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        val mimeType = galleryMimeType(item)
        val video = mimeType.startsWith("video/")
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, item.relPath.substringAfterLast('/'))
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH exists only from Android Q (API 29), so earlier versions insert
                // the row without it.
                put(MediaStore.MediaColumns.RELATIVE_PATH, if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
            }
        }
        val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // When insert returns no row, the call ends with false before anything is fetched.
        val uri = context.contentResolver.insert(collection, values) ?: return@runCatching false
        context.contentResolver.openOutputStream(uri)!!.use { out -> URL(item.url).openStream().use { it.copyTo(out) } }
        true
    }.getOrDefault(false)
}
