/*
 * Renders a full-screen dialog that shows a loaded bitmap on a canvas, with corner points, a
 * six-row checkbox, an error line and a crop button. Every piece of state is a MutableState passed
 * in by the caller, so the caller owns the state and sees each change. Pointer input, drawing, the
 * crop action and the button label are handed to boardCropDialog functions, which receive those
 * same states. imageRect fits the bitmap into the canvas, and both the touch handler and the
 * drawing use it, so they map points through the same rectangle.
 */
package com.ixvaria.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class BoardCropDialogContent(
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val sixRows: MutableState<Boolean>,
    private val bitmap: MutableState<Bitmap?>,
    private val corners: MutableState<List<Offset>>,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val onCropped: (Uri, Boolean) -> Unit,
    private val context: Context,
) {
    /**
     * Being an operator invoke, the instance is called like a composable function, for example
     * content().
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .systemBarsPadding()
                    .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Select prayer rows", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                // Closing is disabled while busy is true, so the dialog cannot be dismissed during
                // a crop.
                IconButton(onClick = onDismiss, enabled = !busy.value) {
                    Icon(Icons.Default.Close, contentDescription = "Close")
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = sixRows.value,
                    onCheckedChange = { sixRows.value = it },
                    enabled = !busy.value,
                )
                Text("Six-row LED board: Fajr to Jummah")
            }
            // Until a bitmap is set, an empty box fills the same weighted space instead.
            bitmap.value?.let { source ->
                val image = remember(source) { source.asImageBitmap() }
                // The canvas size starts at zero and is written only through setCanvasSize from
                // the pointer block.
                var canvasSize by remember { mutableStateOf(IntSize.Zero) }
                // The pointerInput block restarts only when source or busy changes, so it reads
                // corners through this updated state to see the latest list without restarting.
                val currentCorners by rememberUpdatedState(corners.value)
                Canvas(
                    modifier =
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .background(Color.Black)
                            .pointerInput(source, busy.value) {
                                // Getter lambdas are passed instead of plain values, so the
                                // running pointer block reads the current canvas size and
                                // rectangle, not values captured when it started.
                                boardCropDialogPointerBlock(
                                    busy = busy,
                                    source = source,
                                    canvasSizeState = { canvasSize },
                                    setCanvasSize = { canvasSize = it },
                                    imageRectFor = { imageRect(source, canvasSize) },
                                    currentCorners = { currentCorners },
                                    cornersState = corners,
                                )
                            },
                ) {
                    // Drawing uses the same imageRect lambda as touch handling, so the drawn
                    // corners line up with where touches map.
                    boardCropDialogDraw(image, canvasSize, source, { imageRect(source, canvasSize) }, corners)
                }
            } ?: Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The spinner shows only while there is no error, so a failed load shows just the
                // message below it.
                if (error.value == null) {
                    CircularProgressIndicator()
                }
            }
            error.value?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier.padding(8.dp),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // Cropping needs a loaded bitmap and no crop in progress; the enabled flag below
            // enforces both.
            Button(
                onClick = {
                    boardCropDialogOnCrop(
                        scope = scope,
                        bitmapState = bitmap,
                        busy = busy,
                        error = error,
                        onCropped = onCropped,
                        corners = corners,
                        context = context,
                        sixRows = sixRows,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = bitmap.value != null && !busy.value,
            ) {
                boardCropDialogButtonLabel(busy)
            }
        }
    }
}

// Top-left offset and rendered size of the bitmap when fitted and centered in the canvas.
internal fun imageRect(
    source: Bitmap,
    canvasSize: IntSize,
): Pair<Offset, Offset> {
    // The smaller ratio keeps the whole bitmap inside the canvas; for example, a 2000x1000 bitmap
    // in a 1000x800 canvas gives scale min(0.5, 0.8) = 0.5.
    val scale = minOf(canvasSize.width.toFloat() / source.width, canvasSize.height.toFloat() / source.height)
    val rendered = Offset(source.width * scale, source.height * scale)
    // Continuing the example, the rendered size is 1000x500, centered at offset (0, 150); a zero
    // canvas gives scale 0 and an empty rectangle at the origin.
    return Offset((canvasSize.width - rendered.x) / 2f, (canvasSize.height - rendered.y) / 2f) to rendered
}
