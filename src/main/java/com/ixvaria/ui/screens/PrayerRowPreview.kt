/*
 * Displays one horizontal band of a photo as an 80 dp image, where the band comes from fractional
 * OCR row bounds; the composable builds a Coil request whose transformation crops the decoded
 * bitmap before it is drawn.
 */
package com.ixvaria.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Size

import com.ixvaria.data.ocr.OcrRowBounds

/**
 * Shows one prayer's row, cropped out of the photo by [PrayerRowTransformation].
 * The cropped result is cached by Coil.
 */
@Composable
fun PrayerRowPreview(
    photo: String,
    prayer: String,
    bounds: OcrRowBounds
) {
    val context = LocalContext.current
    // The request is rebuilt only when the photo, bounds or context change; Size.ORIGINAL decodes
    // at full resolution, so the crop works on real pixel rows.
    val request = remember(photo, bounds, context) {
        ImageRequest.Builder(context)
            .data(photo)
            .size(Size.ORIGINAL)
            .transformations(PrayerRowTransformation(bounds))
            .build()
    }

    AsyncImage(
        model = request,
        contentDescription = "$prayer photo row",
        modifier = Modifier
            .fillMaxWidth()
            .height(80.dp),
        contentScale = ContentScale.Fit
    )
}
