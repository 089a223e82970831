/*
 * Stand-in for tesseract4android's TessBaseAPI, which no registry here serves: the members that
 * MosqueOcrEngine calls, handing the recognition on to the real Tesseract library (Debian's
 * libtesseract) through tess4j's native mapping.
 */
package com.googlecode.tesseract.android

import android.graphics.Bitmap
import java.io.File
import java.nio.ByteBuffer
import java.nio.IntBuffer
import net.sourceforge.tess4j.ITessAPI
import net.sourceforge.tess4j.TessAPI

class TessBaseAPI {
    private val api = TessAPI.INSTANCE
    private var handle: ITessAPI.TessBaseAPI? = api.TessBaseAPICreate()

    object PageSegMode {
        const val PSM_SINGLE_LINE = 7
        const val PSM_SPARSE_TEXT = 11
    }

    object PageIteratorLevel {
        const val RIL_WORD = 3
    }

    /** [dataPath] is the folder that holds tessdata/, as on Android. */
    fun init(dataPath: String, language: String, ocrEngineMode: Int): Boolean =
        api.TessBaseAPIInit2(handle, File(dataPath, "tessdata").path, language, ocrEngineMode) == 0

    var pageSegMode: Int = PageSegMode.PSM_SINGLE_LINE
        set(value) {
            field = value
            api.TessBaseAPISetPageSegMode(handle, value)
        }

    fun setVariable(name: String, value: String): Boolean = api.TessBaseAPISetVariable(handle, name, value) != 0

    /** Hands the bitmap over as 8-bit RGB rows. */
    fun setImage(bitmap: Bitmap) {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val bytes = ByteBuffer.allocateDirect(pixels.size * 3)
        pixels.forEach { bytes.put((it shr 16).toByte()).put((it shr 8).toByte()).put(it.toByte()) }
        bytes.flip()
        api.TessBaseAPISetImage(handle, bytes, bitmap.width, bitmap.height, 3, bitmap.width * 3)
    }

    val utf8Text: String?
        get() = api.TessBaseAPIGetUTF8Text(handle)?.let { text ->
            try { text.getString(0, "UTF-8") } finally { api.TessDeleteText(text) }
        }

    fun meanConfidence(): Int = api.TessBaseAPIMeanTextConf(handle)

    /** Walks the words of the last recognition; null before any recognition ran. */
    val resultIterator: ResultIterator?
        get() = api.TessBaseAPIGetIterator(handle)?.let { ResultIterator(api, it) }

    fun recycle() {
        handle?.let {
            api.TessBaseAPIEnd(it)
            api.TessBaseAPIDelete(it)
        }
        handle = null
    }

    class ResultIterator internal constructor(private val api: TessAPI, private val iterator: ITessAPI.TessResultIterator) {
        private val page = api.TessResultIteratorGetPageIterator(iterator)

        fun begin() = api.TessPageIteratorBegin(page)

        fun next(level: Int): Boolean = api.TessResultIteratorNext(iterator, level) != 0

        fun getUTF8Text(level: Int): String? = api.TessResultIteratorGetUTF8Text(iterator, level)?.let { text ->
            try { text.getString(0, "UTF-8") } finally { api.TessDeleteText(text) }
        }

        fun confidence(level: Int): Float = api.TessResultIteratorConfidence(iterator, level)

        /** Left, top, right and bottom in image pixels. */
        fun getBoundingBox(level: Int): IntArray {
            val box = List(4) { IntBuffer.allocate(1) }
            api.TessPageIteratorBoundingBox(page, level, box[0], box[1], box[2], box[3])
            return IntArray(4) { box[it].get(0) }
        }

        fun delete() = api.TessResultIteratorDelete(iterator)
    }

    companion object {
        const val VAR_CHAR_WHITELIST = "tessedit_char_whitelist"
        const val OEM_LSTM_ONLY = 1
    }
}
