/*
 * Checks that galleryMimeType prefers the server's MIME type and otherwise maps the file
 * extension, whatever its case.
 */
package org.jalnorix.amilia.ui.screens

import org.jalnorix.amilia.data.api.GalleryItemDto
import org.junit.Assert.assertEquals
import org.junit.Test

class GalleryMimeTypeTest {
    @Test
    fun mimeTypeFromServerElseFromExtension() {
        assertEquals("image/png", galleryMimeType(GalleryItemDto("a/b.jpg", "u", "image/png")))
        assertEquals("video/mp4", galleryMimeType(GalleryItemDto("a/Clip.MP4", "u")))
    }
}
