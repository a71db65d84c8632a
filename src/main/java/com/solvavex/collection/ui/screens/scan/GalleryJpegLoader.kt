/*
 * Reads an image from a content URI, decodes it to a bitmap and re-encodes it as JPEG at quality
 * 90. The top-level helpers wrap the loader and expose the bitmap-to-JPEG conversion.
 */
package com.solvavex.collection.ui.screens.scan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream

internal class GalleryJpegLoader(
    private val context: Context,
    private val uri: Uri,
) {
    /**
     * Returns null when the resolver returns no stream or the bytes do not decode to a bitmap; use
     * closes the stream either way.
     */
    suspend fun load(): ByteArray? =
        context.contentResolver.openInputStream(uri)?.use { stream ->
            val bytes = stream.readBytes()
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            bitmap?.toJpegBytes()
        }
}

/** The picked image as JPEG bytes, through [GalleryJpegLoader]. */
internal suspend fun jpegBytes(context: Context, uri: Uri): ByteArray? = GalleryJpegLoader(context, uri).load()

/** JPEG bytes of the bitmap, as sent to Gemini. */
internal fun Bitmap.toJpegBytes(): ByteArray =
    ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
