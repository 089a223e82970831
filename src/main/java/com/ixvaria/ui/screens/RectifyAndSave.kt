package com.ixvaria.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.ixvaria.data.ocr.PhotoBitmap

/** Rectifies [image] and saves the result, recycling the intermediate bitmap. */
internal fun rectifyAndSave(image: Bitmap, points: FloatArray, context: Context): Uri {
    val corrected = PhotoBitmap.rectify(image, points)
    try {
        return PhotoBitmap.saveTemporary(context, corrected)
    } finally {
        // Runs whether saving returns or throws, so the intermediate bitmap never outlives this
        // call.
        corrected.recycle()
    }
}
