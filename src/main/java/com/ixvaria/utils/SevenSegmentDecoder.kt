/*
 * Reads seven-segment digits from row-major boolean masks (pixel x,y at y*width+x). time splits a
 * mask into runs of lit columns and crops each tall enough run to full height. It passes each crop
 * to digit, which finds the lit bounding box, treats narrow boxes as 1 and otherwise samples seven
 * box regions into a bit string. Three or four digits are joined and handed to
 * PrayerTimeOcrParser.extractTime.
 */
package com.ixvaria.utils

object SevenSegmentDecoder {

    /**
     * The list index is the digit value, and each string gives segments in the regions order
     * below, so "0110000" (b and c lit) is 1.
     */
    private val patterns = listOf(
        "1111110", "0110000", "1101101", "1111001", "0110011",
        "1011011", "1011111", "1110000", "1111111", "1111011"
    )

    fun digit(mask: BooleanArray, width: Int, height: Int): Int? {
        require(mask.size == width * height)

        if (width < 1 || height < 6) return null

        val indices = (0 until width * height).filter { mask[it] }
        if (indices.isEmpty()) return null

        val minX = indices.minOf { it % width }
        val maxX = indices.maxOf { it % width }
        val minY = indices.minOf { it / width }
        val maxY = indices.maxOf { it / width }

        val blobW = (maxX - minX + 1)
        val blobH = (maxY - minY + 1)
        if (blobH < 6 || blobW > blobH) return null

        val aspect = blobW.toFloat() / blobH
        // A 2x10 box gives aspect 0.2, so it is only ever tested as a 1.
        if (aspect < 0.30f) {
            // aspect < 0.30f means blobW < blobH * 0.30
            val verticalRuns = (minY..maxY).count { y ->
                (minX..maxX).any { x -> mask[y * width + x] }
            }
            // This counts box rows holding any lit pixel: 8 of 10 rows gives 0.8 > 0.7, which
            // returns 1.
            return if (verticalRuns.toFloat() / blobH > 0.7f) 1 else null
        }

        // regions ordering: top, topRight, bottomRight, bottom, bottomLeft, topLeft, middle
        val regions = listOf(
            floatArrayOf(0.25f, 0.02f, 0.75f, 0.18f), // 0: top (a)
            floatArrayOf(0.65f, 0.18f, 1.00f, 0.43f), // 1: top-right (b)
            floatArrayOf(0.65f, 0.57f, 1.00f, 0.82f), // 2: bottom-right (c)
            floatArrayOf(0.25f, 0.82f, 0.75f, 1.00f), // 3: bottom (d)
            floatArrayOf(0.00f, 0.57f, 0.35f, 0.82f), // 4: bottom-left (e)
            floatArrayOf(0.00f, 0.18f, 0.35f, 0.43f), // 5: top-left (f)
            floatArrayOf(0.25f, 0.42f, 0.75f, 0.58f)  // 6: middle (g)
        )

        val pattern = regions.map { r ->
            var on = 0
            var total = 0
            // Scaling by blobH-1 keeps 1.00 on maxY. With blobH 11, the top region spans rows
            // minY+0 to minY+1, since 0.2 and 1.8 truncate.
            val y0 = (minY + r[1] * (blobH - 1)).toInt()
            val y1 = (minY + r[3] * (blobH - 1)).toInt()
            val x0 = (minX + r[0] * (blobW - 1)).toInt()
            val x1 = (minX + r[2] * (blobW - 1)).toInt()
            for (y in y0..y1) {
                for (x in x0..x1) {
                    if (mask[y * width + x]) on++
                    total++
                }
            }
            // A segment counts as lit when more than 22% of its sampled pixels are set.
            if (on.toFloat() / total > 0.22f) '1' else '0'
        }.joinToString("")

        val index = patterns.indexOf(pattern)
        return if (index >= 0) index else null
    }

    fun time(mask: BooleanArray, width: Int, height: Int): String? {
        require(mask.size == width * height)

        val columnLit = (0 until width).map { x ->
            (0 until height).count { y -> mask[y * width + x] } > 0
        }

        val segments = mutableListOf<IntRange>()
        var start = -1
        // x runs one past the last column, so a run touching the right edge is still closed and
        // added.
        for (x in 0..width) {
            val lit = x < width && columnLit[x]
            if (lit && start < 0) {
                start = x
            } else if (!lit && start >= 0) {
                segments.add(start until x)
                start = -1
            }
        }

        val digits = mutableListOf<Int>()
        for (seg in segments) {
            val litRows = (0 until height).filter { y ->
                seg.any { x -> mask[y * width + x] }
            }
            // With height 20, the lit rows must span at least 9.
            if (litRows.isEmpty() || litRows.last() - litRows.first() < height * 0.45f) {
                continue // too short vertically to be a digit
            }

            val w = seg.count()
            val crop = BooleanArray(w * height) { i ->
                mask[(i / w) * width + seg.first + (i % w)]
            }
            // One undecodable run makes the whole time null.
            digits.add(digit(crop, w, height) ?: return null)
        }

        if (digits.size !in 3..4) return null
        return PrayerTimeOcrParser.extractTime(digits.joinToString(""))
    }
}
