/*
 * Renders the gallery list with its scope switch, the upload and camera pickers, and play, share,
 * save and tag actions for each item. Data and loading flags come in through RootUiState, and
 * every change goes back out through the callbacks. The screen itself keeps only previewBusy,
 * which the item actions set while they prepare a file and which disables all of them meanwhile.
 * Each picture card fetches its own image through GalleryPhoto, while videos show a placeholder
 * and are downloaded only when played.
 */
package org.jalnorix.amilia.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jalnorix.amilia.data.api.GalleryItemDto
import org.jalnorix.amilia.ui.RootUiState

/**
 * Each callback that starts a change first calls onDismissError, so an old error line disappears
 * as soon as a new action begins.
 */
@Composable
fun GalleryScreen(
    state: RootUiState,
    onNavigateBack: () -> Unit,
    onRefreshGallery: () -> Unit,
    onSetGalleryScope: (String) -> Unit,
    onTagGalleryItem: (String) -> Unit,
    onUntagGalleryItem: (String) -> Unit,
    onUploadGalleryUri: (Uri) -> Unit,
    onUploadGalleryBitmap: (Bitmap) -> Unit,
    onDismissError: () -> Unit,
) {
    val context = LocalContext.current
    // Item actions run in this scope, so a share, save or play that is still preparing is
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // True while a share, save or video download prepares its file.
    val previewBusy = remember { mutableStateOf(false) }
    // GetContent hands back null when the picker is closed without a choice. Only a real Uri
    // clears the error and starts an upload.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { onDismissError(); onUploadGalleryUri(uri) }
    }
    // TakePicturePreview returns the shot as an in-memory Bitmap rather than a file, or null when
    // the camera is cancelled.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) { onDismissError(); onUploadGalleryBitmap(bitmap) }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Button(
            onClick = onNavigateBack,
            shape = trackerButtonShape(),
            colors = trackerButtonColors(),
            border = trackerButtonBorder(),
        ) { BackButtonLabel() }

        TrackerCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Галерия", style = MaterialTheme.typography.headlineSmall)
                ToolChoiceRow(
                    state.galleryScope,
                    listOf("tagged" to "С детето (${state.galleryTaggedCount})", "candidates" to "За тагване (${state.galleryCandidateCount})"),
                ) { onDismissError(); onSetGalleryScope(it) }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(modifier = Modifier.weight(1f), onClick = { pickImage.launch("image/*") }) { Text("Качи снимка") }
                    Button(modifier = Modifier.weight(1f), onClick = { takePhoto.launch(null) }) { Text("Снимай") }
                }
                OutlinedButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { onDismissError(); onRefreshGallery() },
                    shape = trackerButtonShape(),
                    colors = trackerOutlinedButtonColors(),
                    border = trackerButtonBorder(),
                ) { Text("Обнови") }
                // One bar covers both the gallery load reported by state and a local file
                // preparation.
                if (state.isGalleryLoading || previewBusy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }

        // Waiting for isGalleryLoading to clear keeps the empty card from showing while the list
        // is still loading. Its second line depends on the scope.
        if (state.galleryItems.isEmpty() && !state.isGalleryLoading) {
            EmptyStateCard(
                "Няма снимки",
                if (state.galleryScope == "candidates") "Няма снимки за тагване" else "Качете снимка или тагнете детето на снимка",
            )
        }

        // All items are composed at once inside the scrolling Column, so every picture card starts
        // its own fetch as soon as the list appears.
        state.galleryItems.forEach { item ->
            val isVideo = galleryMimeType(item).startsWith("video/")
            TrackerCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The video check goes through galleryMimeType, so an item with no server type
                    // but a .mov name also counts as a video.
                    if (isVideo) {
                        Box(
                            modifier = Modifier.fillMaxWidth().height(160.dp).background(MaterialTheme.colorScheme.surfaceVariant),
                            contentAlignment = Alignment.Center,
                        ) { Text("Видео") }
                    } else {
                        GalleryPhoto(item.url)
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (isVideo) {
                            // Every action button shares previewBusy, so while one file is being
                            // prepared none of the others can start.
                            OutlinedButton(modifier = Modifier.weight(1f), enabled = !previewBusy.value, onClick = {
                                scope.launch { playGalleryVideo(context, item, previewBusy) }
                            }) { Text("Пусни") }
                        }
                        OutlinedButton(modifier = Modifier.weight(1f), enabled = !previewBusy.value, onClick = {
                            scope.launch { shareGalleryItem(context, item, previewBusy) }
                        }) { Text("Сподели") }
                        OutlinedButton(modifier = Modifier.weight(1f), enabled = !previewBusy.value, onClick = {
                            scope.launch { saveGalleryOriginalAndReport(context, item, previewBusy) }
                        }) { Text("Запази") }
                    }
                    // Tag controls appear only when state allows tagging. The scope picks which
                    // one shows: candidates get tag, any other scope gets untag, and both are
                    // keyed by relPath.
                    if (state.galleryCanTag) {
                        if (state.galleryScope == "candidates") {
                            // Both tag buttons stay disabled while isGalleryLoading is true.
                            Button(modifier = Modifier.fillMaxWidth(), enabled = !state.isGalleryLoading, onClick = { onDismissError(); onTagGalleryItem(item.relPath) }) {
                                Text("Тагни детето")
                            }
                        } else {
                            OutlinedButton(modifier = Modifier.fillMaxWidth(), enabled = !state.isGalleryLoading, onClick = { onDismissError(); onUntagGalleryItem(item.relPath) }) {
                                Text("Махни тага")
                            }
                        }
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(32.dp))
    }
}

// The picture at url, fetched and decoded off the main thread.
@Composable
private fun GalleryPhoto(url: String) {
    // Both values are keyed by url, so a card given a new url starts again from the loading
    // placeholder instead of showing the old picture.
    var bitmap by remember(url) { mutableStateOf<Bitmap?>(null) }
    var loaded by remember(url) { mutableStateOf(false) }
    // The effect restarts when url changes and is cancelled when the card leaves composition.
    // Fetch and decode run on IO, and any exception leaves bitmap null.
    LaunchedEffect(url) {
        bitmap = withContext(Dispatchers.IO) { runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull() }
        // loaded is set after the attempt whatever its outcome. That switches the placeholder text
        // from loading to failed when no bitmap came back.
        loaded = true
    }
    // Copied to a local because a delegated state property cannot be smart-cast to non-null.
    val image = bitmap
    if (image != null) {
        Image(image.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp), contentScale = ContentScale.Fit)
    } else {
        Box(
            modifier = Modifier.fillMaxWidth().height(160.dp).background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) { Text(if (loaded) "Снимката не се зареди" else "Зареждане…") }
    }
}

// Downloads the video into the cache, then hands it to a player app.
private suspend fun playGalleryVideo(context: Context, item: GalleryItemDto, previewBusy: MutableState<Boolean>) {
    // Set before the download so the buttons and progress bar react at once. This coroutine then
    // waits while the download runs on IO.
    previewBusy.value = true
    val file = withContext(Dispatchers.IO) { cacheGalleryFile(context, item) }
    // Cleared before the result is handled, so the buttons are usable again whether the player
    // opens or the toast shows.
    previewBusy.value = false
    if (file != null) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // The cached file is exposed as a FileProvider content Uri together with the item's
            // type, so the chooser can offer apps that handle that MIME type.
            setDataAndType(galleryContentUri(context, file), galleryMimeType(item))
            // Without this grant the receiving app could not read the content Uri.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Пусни видеото"))
    } else {
        // A null file ends here with a short message instead of an intent.
        Toast.makeText(context, "Неуспешно зареждане на видеото", Toast.LENGTH_SHORT).show()
    }
}
