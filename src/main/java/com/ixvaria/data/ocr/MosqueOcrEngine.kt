/*
 * Reads prayer times from a photo of a mosque LED clock board with Tesseract. An inverted
 * grayscale copy goes through an Arabic and English pass that finds prayer labels, and the digits
 * are read from the band to the left of each label. When sixRowBoard is set, six evenly spaced LED
 * rows can be used instead and assigned to prayers in prayerNames order. Each row crop goes to
 * readDigits, which thresholds it at several colour channels and sensitivities, decodes each
 * usable mask with SevenSegmentDecoder and the 7seg model, and hands both kinds of reading to
 * OcrReadingConsensus. A Mutex serializes calls because diagnosticRow and the model files on disk
 * are shared between them.
 */
package com.ixvaria.data.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.net.Uri
import com.googlecode.tesseract.android.TessBaseAPI
import com.ixvaria.utils.DigitReading
import com.ixvaria.utils.OcrReadingConsensus
import com.ixvaria.utils.PrayerTimeOcrParser
import com.ixvaria.utils.SevenSegmentDecoder
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MosqueOcrEngine(
    private val context: Context,
    private val diagnosticDirectory: File? = null,
) {
    /**
     * Wraps each whole extraction, so diagnostic numbering and the model copy in copyModels never
     * run in two coroutines at once.
     */
    private val lock = Mutex()
    /**
     * Tesseract expects its data path to hold a tessdata subfolder; copyModels fills
     * dataDir/tessdata and createEngine passes dataDir itself.
     */
    private val dataDir = File(context.filesDir, "tesseract-v2")
    /**
     * Numbers the rows read in one extraction for diagnostic file names; it is reset before any
     * row is read, so each call starts again at row-0.
     */
    private var diagnosticRow = 0

    /**
     * When sixRowBoard is false, only rows beside recognised labels are read. Any failure other
     * than cancellation comes back as an OcrResult with confidence 0 instead of being thrown.
     */
    suspend fun extractTimesFromImage(imageUri: Uri, sixRowBoard: Boolean = false): OcrResult = withContext(Dispatchers.Default) {
        lock.withLock {
            var arabic: TessBaseAPI? = null
            var digits: TessBaseAPI? = null
            var bitmap: Bitmap? = null
            try {
                copyModels()
                bitmap = PhotoBitmap.load(context, imageUri)
                arabic = createEngine("ara+eng")
                diagnosticRow = 0
                digits = createEngine("7seg").apply {
                    // Limits the seven-segment model to digits, colon, space and dot, so its text
                    // can hold no other glyph.
                    setVariable(TessBaseAPI.VAR_CHAR_WHITELIST, "0123456789: .")
                    pageSegMode = TessBaseAPI.PageSegMode.PSM_SINGLE_LINE
                }
                val allText = StringBuilder()
                val errors = mutableListOf<String>()
                // Keeps the distinct readings for each prayer; the same time read twice counts
                // once, while two different times later mark a conflict.
                val candidates = mutableMapOf<String, MutableSet<String>>()
                // Holds row bounds as fractions of the image height, e.g. rows 300..359 of a
                // 1200-pixel photo give 0.25 to 0.3.
                val previews = mutableMapOf<String, OcrRowBounds>()
                val detectedRows = if (sixRowBoard) ledRows(bitmap) else emptyList()
                val labels = mutableListOf<LabelRow>()
                // This inverted copy is used only for the label pass and is recycled straight
                // after it.
                val region = grayscale(bitmap)
                try {
                    // Sparse-text mode looks for scattered words instead of assuming a page
                    // layout, which suits labels spread over a board.
                    arabic.pageSegMode = TessBaseAPI.PageSegMode.PSM_SPARSE_TEXT
                    arabic.setImage(region)
                    allText.appendLine(arabic.utf8Text)
                    // Each confidently recognised prayer label marks a row; the clock digits lie to its left.
                    arabic.resultIterator?.apply {
                        try {
                            begin()
                            do {
                                coroutineContext.ensureActive()
                                val word = getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_WORD).orEmpty()
                                val prayer = PrayerTimeOcrParser.prayerForLabel(word) ?: continue
                                // Words the model read with confidence below 35 are ignored even
                                // when they match a prayer name.
                                if (confidence(TessBaseAPI.PageIteratorLevel.RIL_WORD) < 35f) continue
                                val box = getBoundingBox(TessBaseAPI.PageIteratorLevel.RIL_WORD)
                                // A label box 20 px high gives a band from 10 px above it to 10 px
                                // below it, and very short boxes are treated as at least 12 px
                                // tall.
                                val rowHeight = (box[3] - box[1]).coerceAtLeast(12)
                                val top = (box[1] - rowHeight / 2).coerceAtLeast(0)
                                val bottom = (box[3] + rowHeight / 2).coerceAtMost(bitmap.height)
                                // The crop runs from the left edge to 2 px before the label. A
                                // label must start beyond the first fifth of the width to leave
                                // room for a clock, e.g. beyond x=202 on a 1000 px image.
                                val clockRight = (box[0] - 2).coerceIn(1, bitmap.width)
                                if (clockRight > bitmap.width / 5 && bottom > top) labels += LabelRow(prayer, top, bottom, clockRight, (box[1] + box[3]) / 2)
                            } while (next(TessBaseAPI.PageIteratorLevel.RIL_WORD))
                        } finally {
                            // Frees the native iterator even when cancellation or an error stops
                            // the loop.
                            delete()
                        }
                    }
                } finally {
                    region.recycle()
                }
                // Rejects the six-row layout if any label centre falls inside a detected row that
                // prayerNames assigns to a different prayer. With no detected rows, this check
                // passes trivially.
                val rowsAreOrdered = detectedRows.withIndex().all { (index, row) ->
                    labels.none { it.center in row && it.name != PrayerTimeOcrParser.prayerNames[index] }
                }
                if (sixRowBoard && detectedRows.size == 6 && rowsAreOrdered) {
                    detectedRows.forEachIndexed { index, rows ->
                        val prayer = PrayerTimeOcrParser.prayerNames[index]
                        coroutineContext.ensureActive()
                        previews[prayer] = OcrRowBounds(
                            rows.first / bitmap.height.toFloat(),
                            (rows.last + 1) / bitmap.height.toFloat(),
                        )
                        // Only the left 72% of each row is cropped. Row ranges include both ends,
                        // so the height is rows.count().
                        val row = Bitmap.createBitmap(bitmap, 0, rows.first, (bitmap.width * 0.72f).toInt(), rows.count())
                        try {
                                    readDigits(row, digits, allText)?.let {
                                        candidates.getOrPut(prayer) { linkedSetOf() }.add(it)
                                        allText.appendLine("$prayer $it (six-row board)")
                                    }
                        } finally {
                            row.recycle()
                        }
                    }
                    allText.appendLine("Six-row order selected by user.")
                } else {
                    if (sixRowBoard) {
                        // These messages also keep confidence at 0.4 later, even when every label
                        // row is then read.
                        errors += if (!rowsAreOrdered) {
                            "Row order does not match the Arabic labels. Check the crop."
                        } else {
                            "Could not isolate six prayer rows. Reading identifiable Arabic labels only."
                        }
                    }
                    // A prayer whose label is recognised twice is read from both bands, and two
                    // different results count as a conflict.
                    labels.forEach { label ->
                    coroutineContext.ensureActive()
                    previews[label.name] = OcrRowBounds(
                        label.top / bitmap.height.toFloat(),
                        label.bottom / bitmap.height.toFloat(),
                    )
                    val row = Bitmap.createBitmap(bitmap, 0, label.top, label.right, label.bottom - label.top)
                    try {
                        readDigits(row, digits, allText)?.let {
                            candidates.getOrPut(label.name) { linkedSetOf() }.add(it)
                            allText.appendLine("${label.name} $it (Arabic label)")
                        }
                    } finally {
                        row.recycle()
                    }
                }
                }

                // A prayer with exactly one distinct reading is converted by to12Hour. With more
                // than one, an error is recorded and the prayer is then also listed as missing.
                val readTimes = candidates.mapNotNull { (name, values) ->
                    val time = values.singleOrNull()
                    if (time == null) {
                        errors += "$name has conflicting readings; enter it manually."
                        null
                    } else name to PrayerTimeOcrParser.to12Hour(time, name)
                }.toMap()
                val missingPrayers = PrayerTimeOcrParser.prayerNames.filterNot(readTimes::containsKey)
                if (missingPrayers.isNotEmpty()) {
                    errors += "Not read: ${missingPrayers.joinToString()}. Retake unclear rows or enter their times."
                }
                // Jummah is reported apart from the daily prayers.
                val prayers = readTimes.filterKeys { it != "Jummah" }
                val jummah = readTimes["Jummah"]
                // Gives 0.8 only when six times were read and no error was recorded at all;
                // otherwise 0.4.
                val confidence = if (readTimes.size == 6 && errors.isEmpty()) 0.8f else 0.4f
                OcrResult(prayers, jummah, null, confidence, allText.toString(), errors, previews)
            } catch (error: Exception) {
                // Cancellation is rethrown so withLock and withContext end the coroutine instead
                // of returning an empty result.
                if (error is CancellationException) throw error
                OcrResult(emptyMap(), null, null, 0f, "", listOf(error.message ?: "Could not read this photo."))
            } finally {
                // Native engines and the photo are released whether reading succeeded, failed or
                // was cancelled.
                arabic?.recycle()
                digits?.recycle()
                bitmap?.recycle()
            }
        }
    }

    /**
     * Has nothing to release, since each extraction creates and recycles its own engines.
     */
    fun close() = Unit

    /**
     * Copies a model from assets only when it is missing or empty. It writes to a .tmp file first
     * and renames it, so an interrupted copy leaves nothing under the final name.
     */
    private fun copyModels() {
        val tessdata = File(dataDir, "tessdata").apply { mkdirs() }
        listOf("eng.traineddata", "ara.traineddata", "7seg.traineddata").forEach { name ->
            val target = File(tessdata, name)
            if (target.exists() && target.length() != 0L) return@forEach
            val temporary = File(tessdata, "$name.tmp")
            context.assets.open("tessdata/$name").use { input ->
                temporary.outputStream().use(input::copyTo)
            }
            if (!temporary.renameTo(target)) error("Could not prepare text recognition.")
        }
    }

    /**
     * Passing "ara+eng" loads both models into one engine. If init fails, the engine is recycled
     * before the error is thrown.
     */
    private fun createEngine(languages: String) =
        TessBaseAPI().also { api ->
            if (!api.init(dataDir.absolutePath, languages, TessBaseAPI.OEM_LSTM_ONLY)) {
                api.recycle()
                error("Could not start text recognition.")
            }
        }

    /**
     * After desaturation, each channel becomes 290 − 1.3 × gray, clamped: gray 200 gives 30 and
     * gray 40 gives 238. Gray below about 27 turns white, and gray above about 223 turns black.
     */
    private fun grayscale(source: Bitmap): Bitmap =
        Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888).also { enhanced ->
            // Desaturates, then inverts with extra contrast so light text on a dark board becomes dark on light.
            val contrast = ColorMatrix().apply {
                setSaturation(0f)
                postConcat(
                    ColorMatrix(
                        floatArrayOf(
                            -1.3f, 0f, 0f, 0f, 290f,
                            0f, -1.3f, 0f, 0f, 290f,
                            0f, 0f, -1.3f, 0f, 290f,
                            0f, 0f, 0f, 1f, 0f,
                        ),
                    ),
                )
            }
            Canvas(enhanced).drawBitmap(source, 0f, 0f, Paint().apply {
                colorFilter = ColorMatrixColorFilter(contrast)
            })
        }

    /**
     * Returns a row-major mask of the pixels at or above a threshold set between the background
     * and bright levels. With background 40, bright 200 and sensitivity 0.5, the threshold is 120.
     */
    private fun ledMask(source: Bitmap, sensitivity: Float, channel: Int = 0): BooleanArray {
        val pixels = IntArray(source.width * source.height)
        source.getPixels(pixels, 0, source.width, 0, 0, source.width, source.height)
        val histogram = IntArray(256)
        for (index in pixels.indices) {
            pixels[index] = channelStrength(channel, pixels[index])
            histogram[pixels[index]]++
        }
        // The 30th percentile is taken as background and the 98th as lit segments.
        var seen = 0
        val background = histogram.indexOfFirst {
            seen += it
            seen >= pixels.size * 0.3f
        }
        seen = 0
        val brightLED = histogram.indexOfFirst {
            seen += it
            seen >= pixels.size * 0.98f
        }
        // Levels fewer than 15 apart mean there are no distinct lit segments. The all-false mask
        // that results makes digitCount report zero.
        if (brightLED - background < 15) return BooleanArray(pixels.size)
        val threshold = background + ((brightLED - background) * sensitivity)
        return BooleanArray(pixels.size) { pixels[it] >= threshold }
    }

    /**
     * For the pixel (220, 40, 30), channel 1 gives 190, channel 2 gives 220 and the luminance
     * default gives 92. Channel 1 measures how far red or green exceeds blue.
     */
    private fun channelStrength(channel: Int, pixel: Int): Int {
        val red = Color.red(pixel)
        val green = Color.green(pixel)
        val blue = Color.blue(pixel)
        return when (channel) {
            1 -> (max(red, green) - blue).coerceAtLeast(0)
            2 -> max(red, green)
            else -> (red * 0.299f + green * 0.587f + blue * 0.114f).toInt()
        }
    }

    /**
     * Tries the preferred channel and then channel 1, each at seven sensitivities, for up to 14
     * masks. Every mask with three or four digit shapes can add a decoder reading and a model
     * reading, and the consensus picks the result or null.
     */
    private suspend fun readDigits(row: Bitmap, digits: TessBaseAPI, allText: StringBuilder): String? {
        val diagnosticIndex = diagnosticRow++
        saveDiagnostic(row, "row-$diagnosticIndex.png")
        val segmentReads = mutableListOf<String>()
        val modelReads = mutableListOf<DigitReading>()
        val preferredChannel = primaryChannel(row)
        listOf(preferredChannel, 1).forEach { channel ->
            listOf(0.35f, 0.5f, 0.65f, 0.75f, 0.8f, 0.85f, 0.9f).forEach { sensitivity ->
                coroutineContext.ensureActive()
                val mask = ledMask(row, sensitivity, channel)
                val count = digitCount(mask, row.width, row.height)
                // Three or four shapes match clock times such as 5:30 or 12:45; any other count
                // skips this mask.
                if (count !in 3..4) return@forEach
                // By this point digitCount has erased narrow blobs from the mask, so the decoder
                // and digitBitmap see only digit-height shapes.
                SevenSegmentDecoder.time(mask, row.width, row.height)?.let(segmentReads::add)
                val binary = digitBitmap(mask, row.width, row.height) ?: return@forEach
                saveDiagnostic(binary, "row-$diagnosticIndex-$channel-$sensitivity.png")
                try {
                    digits.pageSegMode = TessBaseAPI.PageSegMode.PSM_SINGLE_LINE
                    digits.setImage(binary)
                    val read = digits.utf8Text.orEmpty().trim()
                    val confidence = digits.meanConfidence()
                    allText.appendLine("SSD $channel/$sensitivity: $read ($confidence; shapes=$count)")
                    // Model text counts only if its digit total equals the shape count and its
                    // mean confidence is at least 15; e.g. "5 30 1" has four digits against three
                    // shapes and is dropped.
                    if (read.count { it in '0'..'9' } == count && confidence >= 15) {
                        PrayerTimeOcrParser.extractTime(read.filter { it in '0'..'9' })?.let {
                            modelReads += DigitReading(it, confidence)
                        }
                    }
                } finally {
                    binary.recycle()
                }
            }
        }
        allText.appendLine("Segments: $segmentReads; model: $modelReads")
        return OcrReadingConsensus.resolve(modelReads, segmentReads)
    }

    /**
     * Picks channel 2 when the bright end of the luminance is under 55% of the bright end of
     * max(red, green); e.g. 98th percentiles of 100 and 220 give 100 < 121, so channel 2.
     */
    private fun primaryChannel(row: Bitmap): Int {
        val pixels = IntArray(row.width * row.height)
        row.getPixels(pixels, 0, row.width, 0, 0, row.width, row.height)
        fun percentile98(scores: IntArray): Int {
            var seen = 0
            return scores.indexOfFirst { seen += it; seen >= pixels.size * 0.98f }
        }
        val luminance = IntArray(256)
        val red = IntArray(256)
        for (pixel in pixels) {
            val r = Color.red(pixel); val g = Color.green(pixel); val b = Color.blue(pixel)
            luminance[(r * 0.299f + g * 0.587f + b * 0.114f).toInt()]++
            red[max(r, g)]++
        }
        val luminanceBright = percentile98(luminance)
        val redBright = percentile98(red)
        return if (luminanceBright < redBright * 0.55f) 2 else 0
    }

    /**
     * Counts the column runs whose lit height reaches 65% of the mask's lit height. As a side
     * effect, it clears shorter runs from the mask.
     */
    private fun digitCount(mask: BooleanArray, width: Int, height: Int): Int {
        require(mask.size == width * height)
        val first = mask.indexOfFirst { it }
        if (first < 0) return 0
        val top = first / width
        val bottom = mask.indexOfLast { it } / width
        val rows = bottom - top + 1
        // Lit rows 10..49 span 40 rows, so a run must cover at least 26 of them, which excludes
        // colon dots.
        val minimumDigitHeight = rows * 0.65f
        var count = 0
        var start = -1
        // Column runs too short to be a digit are erased from the mask.
        for (x in 0..width) {
            val hasPixels = x < width && (top..bottom).any { mask[it * width + x] }
            if (hasPixels) {
                if (start < 0) start = x
            } else if (start >= 0) {
                val litRows = (top..bottom).filter { y -> (start until x).any { mask[y * width + it] } }
                if (litRows.last() - litRows.first() + 1 >= minimumDigitHeight) count++
                else for (y in top..bottom) for (column in start until x) mask[y * width + column] = false
                start = -1
            }
        }
        return count
    }

    /**
     * Does nothing when no diagnostic directory was given, and overwrites any earlier file with
     * the same name.
     */
    private fun saveDiagnostic(bitmap: Bitmap, name: String) {
        val directory = diagnosticDirectory ?: return
        directory.mkdirs()
        File(directory, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Crops the mask to the bounding box of its lit pixels, renders it black on white, scales it
     * to 96 px high and pads it by 20 px on each side. A 200×50 box has ratio 4, scales to 384×96
     * and is padded to 424×136.
     */
    private fun digitBitmap(mask: BooleanArray, width: Int, height: Int): Bitmap? {
        var left = width; var top = height; var right = -1; var bottom = -1
        for (row in 0 until height) for (column in 0 until width) {
            if (!mask[row * width + column]) continue
            left = min(left, column); right = max(right, column); top = min(top, row); bottom = max(bottom, row)
        }
        // Rejects an empty mask or one whose lit height spans fewer than 9 rows.
        if (right < left || bottom - top < 8) return null
        val selectedWidth = right - left + 1
        val selectedHeight = bottom - top + 1
        val ratio = selectedWidth.toFloat() / selectedHeight
        if (ratio !in 0.8f..5f) return null
        val mono = IntArray(selectedWidth * selectedHeight) { index ->
            val x = left + index % selectedWidth; val y = top + index / selectedWidth
            if (mask[y * width + x]) Color.BLACK else Color.WHITE
        }
        val source = Bitmap.createBitmap(mono, selectedWidth, selectedHeight, Bitmap.Config.ARGB_8888)
        val targetHeight = 96
        val targetWidth = (selectedWidth * targetHeight.toFloat() / selectedHeight).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true)
        return Bitmap.createBitmap(scaled.width + 40, targetHeight + 40, Bitmap.Config.ARGB_8888).also { padded ->
            Canvas(padded).apply { drawColor(Color.WHITE); drawBitmap(scaled, 20f, 20f, null) }
            // createScaledBitmap can return its input unchanged, so scaled is recycled only when
            // it is a separate bitmap.
            if (scaled !== source) scaled.recycle()
            source.recycle()
        }
    }

    /**
     * Gives the distance between the centres of consecutive ranges; 10..20 and 50..60 give
     * (50+60−10−20)/2 = 40.
     */
    private fun gapsOf(ranges: List<IntRange>): List<Float> =
        ranges.zipWithNext { first, second -> (second.first + second.last - first.first - first.last) / 2f }

    /**
     * Sums the squared deviations from the mean gap; a lower value means more regular spacing.
     */
    private fun spread(ranges: List<IntRange>): Double {
        val gaps = gapsOf(ranges)
        val average = gaps.average()
        return gaps.sumOf { (it - average) * (it - average) }
    }

    /**
     * Builds nine masks of the left 60% (three channels times three sensitivities). It keeps only
     * six-row results whose every gap lies within 65% to 135% of their mean gap, and returns an
     * empty list when none does.
     */
    private fun ledRows(source: Bitmap): List<IntRange> {
        val clock = Bitmap.createBitmap(source, 0, 0, (source.width * 0.6f).toInt(), source.height)
        try {
            val candidates = buildList {
                for (channel in 0..2) listOf(0.4f, 0.6f, 0.75f).forEach { sensitivity ->
                    add(rowRanges(ledMask(clock, sensitivity, channel), clock.width, clock.height))
                }
            }
            // Keeps six evenly spaced rows, preferring the most regular spacing.
            return candidates.filter { rows ->
                rows.size == 6 && gapsOf(rows).let {
                    val average = it.average()
                    it.all { gap -> gap in average * 0.65..average * 1.35 }
                }
            }.minByOrNull { spread(it) }.orEmpty()
        } finally { clock.recycle() }
    }

    private fun rowRanges(mask: BooleanArray, width: Int, height: Int): List<IntRange> {
        // A line is active when it has more than max(2, width / 100) lit pixels, i.e. more than 6
        // at width 600.
        val active = BooleanArray(height) { y -> (0 until width).count { mask[y * width + it] } > max(2, width / 100) }
        val result = mutableListOf<IntRange>()
        var start = -1
        var end = -1
        // A band stays open until a line more than mergeGap past its last active line is reached;
        // at height 1200 that is 8 lines.
        val mergeGap = max(2, height / 150)
        fun finish() {
            // Bands no longer than height / 40 are dropped, i.e. 30 lines at height 1200.
            if (start >= 0 && end - start > height / 40) result += start..end
            start = -1
        }
        for (y in 0 until height) {
            if (active[y]) { if (start < 0) start = y; end = y }
            else if (start >= 0 && y - end > mergeGap) finish()
        }
        finish()
        // Each band grows by 3 lines on each side, clamped to the image.
        return result.map { (it.first - 3).coerceAtLeast(0)..(it.last + 3).coerceAtMost(height - 1) }
    }

    /**
     * right is the crop width used for the digits, and center is the vertical centre used for the
     * row-order check.
     */
    private data class LabelRow(
        val name: String,
        val top: Int,
        val bottom: Int,
        val right: Int,
        val center: Int,
    )
}
