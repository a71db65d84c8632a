package com.solvavex.collection.ui.screens.scan

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri

internal class GalleryJpegLoader(
    private val context: Context,
    private val uri: Uri,
) {
    /**
     * Null if the stream cannot be opened or the bytes are not a decodable image.
     */
    suspend fun load(): ByteArray? =
        context.contentResolver.openInputStream(uri)?.use { stream ->
            val bytes = stream.readBytes()
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            bitmap?.toJpegBytes()
        }
}
