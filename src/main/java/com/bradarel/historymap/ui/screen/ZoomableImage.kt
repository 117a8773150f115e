/*
 * Shows an image loaded through Coil's AsyncImage that the user can pinch, pan and double-tap to
 * zoom. Two remembered states, scale and offset, are written by two separate gesture detectors and
 * read only inside graphicsLayer. Gestures therefore change the drawing transform without a
 * relayout.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

/** 可双指缩放、拖动、双击放大/还原的图片 */
@Composable
fun ZoomableImage(model: Any, contentDescription: String?) {
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    AsyncImage(
        model = model,
        contentDescription = contentDescription,
        contentScale = ContentScale.Fit,
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Both detectors are keyed on Unit and never restart. They still act on current
                // values because scale and offset are read through state delegates at the moment a
                // gesture fires.
                detectTapGestures(onDoubleTap = {
                    // 双击：原大小时放大到 2.5 倍，否则还原
                    if (scale > 1f) {
                        scale = 1f
                        offset = Offset.Zero
                    } else {
                        scale = 2.5f
                    }
                })
            }
            .pointerInput(Unit) {
                // Zoom factors multiply into scale, which is clamped to 1..5: at 4x, a 1.5 pinch
                // gives 6, stored as 5. Once scale reaches exactly 1, the offset is dropped so the
                // image recentres.
                detectTransformGestures { _, pan, zoom, _ ->
                    scale = (scale * zoom).coerceIn(1f, 5f)
                    offset = if (scale == 1f) Offset.Zero else offset + pan
                }
            }
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                translationX = offset.x
                translationY = offset.y
            }
    )
}
