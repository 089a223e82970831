/*
 * Shows a full-screen dialog that decodes the photo at the given Uri on the IO dispatcher and
 * passes the shared state holders to BoardCropDialogContent. Those holders are the bitmap, the
 * load error, the sixRows flag, the busy flag and the four corners. Outside dismiss requests are
 * ignored while busy is true. The decoded bitmap is recycled when the dialog leaves composition.
 */
package com.ixvaria.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ixvaria.data.ocr.PhotoBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun BoardCropDialog(
    uri: Uri,
    onDismiss: () -> Unit,
    onCropped: (Uri, Boolean) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until loading finishes, and also stays null if loading fails.
    val bitmap = remember { mutableStateOf<Bitmap?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val sixRows = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    // Corners as fractions of the image size, starting slightly inset from the edges
    val corners = remember {
        // The corners run clockwise from top-left. On a 1000x800 image the first corner sits at
        // (80, 64).
        mutableStateOf(
            listOf(
                Offset(0.08f, 0.08f),
                Offset(0.92f, 0.08f),
                Offset(0.92f, 0.92f),
                Offset(0.08f, 0.92f)
            )
        )
    }

    // Keyed on uri, so a new uri cancels any running load and starts a fresh one.
    LaunchedEffect(uri) {
        try {
            bitmap.value = withContext(Dispatchers.IO) {
                PhotoBitmap.load(context, uri)
            }
        } catch (e: Exception) {
            // The message may itself be null.
            error.value = e.message
        }
    }

    DisposableEffect(Unit) {
        // Recycles whichever bitmap is current when the dialog is disposed.
        onDispose { bitmap.value?.recycle() }
    }

    // Reads busy at call time, so a back press or outside tap during work does nothing.
    val safeDismiss = remember(onDismiss) {
        { if (!busy.value) onDismiss() }
    }

    Dialog(
        onDismissRequest = safeDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            // Receives the raw onDismiss rather than safeDismiss. The call returns a function,
            // which is invoked immediately.
            BoardCropDialogContent(
                onDismiss = onDismiss,
                busy = busy,
                sixRows = sixRows,
                bitmap = bitmap,
                corners = corners,
                error = error,
                scope = scope,
                onCropped = onCropped,
                context = context
            )()
        }
    }
}
