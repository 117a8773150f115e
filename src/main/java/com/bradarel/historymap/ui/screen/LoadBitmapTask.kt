/*
 * Decodes one file into a Bitmap on demand. An instance is a suspend function of a CoroutineScope,
 * and each call decodes the whole file again without options.
 */
package com.bradarel.historymap.ui.screen

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class LoadBitmapTask(
    private val originalFile: File
) : suspend (CoroutineScope) -> Bitmap? {
    /**
     * This blocks the calling dispatcher. It yields null when the file is missing or undecodable.
     */
    override suspend fun invoke(scope: CoroutineScope): Bitmap? =
        BitmapFactory.decodeFile(originalFile.absolutePath)
}
