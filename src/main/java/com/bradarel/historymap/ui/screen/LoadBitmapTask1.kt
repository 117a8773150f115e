package com.bradarel.historymap.ui.screen

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class LoadBitmapTask1(
    private val originalFile: File
) : suspend (CoroutineScope) -> Bitmap? {
    /**
     * This blocks the calling dispatcher. It yields null when the file is missing or undecodable.
     */
    override suspend fun invoke(p1: CoroutineScope): Bitmap? =
        BitmapFactory.decodeFile(originalFile.absolutePath)
}
