/*
 * Pairs an Android Uri with a File, visible only in this file.
 */
package org.jalnorix.amilia.ui.screens

import android.net.Uri
import java.io.File

private data class CameraCaptureTarget(
    val uri: Uri,
    val file: File,
)
