package com.ixvaria.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Top-left offset and rendered size of the bitmap when fitted and centered in the canvas. */
internal fun imageRect(source: Bitmap, canvasSize: MutableState<IntSize>): Pair<Offset, Offset> =
    imageRect(source, canvasSize.value)

/** Reports the canvas size, then lets the user drag the corner nearest each press. */
internal suspend fun PointerInputScope.boardCropDialogPointerBlock(
    busy: MutableState<Boolean>,
    source: Bitmap,
    canvasSizeState: () -> IntSize,
    setCanvasSize: (IntSize) -> Unit,
    imageRectFor: () -> Pair<Offset, Offset>,
    currentCorners: () -> List<Offset>,
    cornersState: MutableState<List<Offset>>,
) {
    setCanvasSize(size)
    val canvasSize = object : MutableState<IntSize> {
        override var value: IntSize
            get() = canvasSizeState()
            set(value) = setCanvasSize(value)
        override fun component1() = value
        override fun component2(): (IntSize) -> Unit = setCanvasSize
    }
    val corners = object : State<List<Offset>> {
        override val value get() = currentCorners()
    }
    cornerDragGesture(busy, source, canvasSize, corners, cornersState)
}

/** Draws the photo with the crop outline and its corner handles. */
internal fun DrawScope.boardCropDialogDraw(
    image: ImageBitmap,
    canvasSize: IntSize,
    source: Bitmap,
    imageRectFor: () -> Pair<Offset, Offset>,
    corners: MutableState<List<Offset>>,
) {
    DrawCropOverlay(image, mutableStateOf(canvasSize), source, corners)(this)
}

/**
 * Rectifies the chosen quadrilateral off the main thread and saves it, then hands the saved uri
 * on; busy while it runs, and its error shown on failure.
 */
internal fun boardCropDialogOnCrop(
    scope: CoroutineScope,
    bitmapState: MutableState<Bitmap?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onCropped: (Uri, Boolean) -> Unit,
    corners: MutableState<List<Offset>>,
    context: Context,
    sixRows: MutableState<Boolean>,
) {
    val image = bitmapState.value ?: return
    val points = corners.value.flatMap { listOf(it.x * image.width, it.y * image.height) }.toFloatArray()
    busy.value = true
    error.value = null
    scope.launch {
        try {
            val uri = withContext(Dispatchers.Default) { rectifyAndSave(image, points, context) }
            onCropped(uri, sixRows.value)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "Could not crop this photo."
        } finally {
            busy.value = false
        }
    }
}

@Composable
internal fun boardCropDialogButtonLabel(busy: MutableState<Boolean>) {
    if (busy.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text("Crop and read times")
}
