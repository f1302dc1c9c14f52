/*
 * Scores how alike two face bitmaps look, as a float from 0 to 1, using no model. Both images are
 * scaled to 128×128, then three pixel heuristics run on that shared grid: YCbCr colour histograms,
 * per-block mean-luminance similarity and a gradient-magnitude histogram. Their scores are blended
 * with fixed weights. The histogram scores share one intersection helper, and no state is kept
 * between calls.
 */
package com.welraria.ocr.demo.utils

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.sqrt

object FaceComparer {

    fun compare(face1: Bitmap, face2: Bitmap): Float {
        // Both inputs are rescaled to one size because the helpers read f2 at coordinates taken
        // from f1's width and height.
        val size = 128
        val f1 = Bitmap.createScaledBitmap(face1, size, size, true)
        val f2 = Bitmap.createScaledBitmap(face2, size, size, true)

        val histScore = compareColorHistograms(f1, f2)
        val structScore = compareStructure(f1, f2)
        val edgeScore = compareEdges(f1, f2)

        // The weights sum to 1, so inputs in 0..1 give a blend in 0..1; for example, scores of
        // 0.9, 0.8 and 0.6 give 0.36 + 0.28 + 0.15 = 0.79.
        val combined = 0.40f * histScore + 0.35f * structScore + 0.25f * edgeScore
        return combined.coerceIn(0f, 1f)
    }

    private fun compareColorHistograms(f1: Bitmap, f2: Bitmap): Float {
        val bins = 32
        val hist1Y  = IntArray(bins)
        val hist1Cb = IntArray(bins)
        val hist1Cr = IntArray(bins)
        val hist2Y  = IntArray(bins)
        val hist2Cb = IntArray(bins)
        val hist2Cr = IntArray(bins)

        val w = f1.width
        val h = f1.height

        for (y in 0 until h) {
            for (x in 0 until w) {
                val p1 = f1.getPixel(x, y)
                val p2 = f2.getPixel(x, y)

                val ycbcr1 = rgbToYCbCr(Color.red(p1), Color.green(p1), Color.blue(p1))
                val ycbcr2 = rgbToYCbCr(Color.red(p2), Color.green(p2), Color.blue(p2))

                // This maps 0..255 onto 32 bins that are 8 values wide; a value of 200 gives 200 *
                // 32 / 256 = 25.
                val binY1  = (ycbcr1[0] * bins / 256).coerceIn(0, bins - 1)
                val binCb1 = (ycbcr1[1] * bins / 256).coerceIn(0, bins - 1)
                val binCr1 = (ycbcr1[2] * bins / 256).coerceIn(0, bins - 1)

                val binY2  = (ycbcr2[0] * bins / 256).coerceIn(0, bins - 1)
                val binCb2 = (ycbcr2[1] * bins / 256).coerceIn(0, bins - 1)
                val binCr2 = (ycbcr2[2] * bins / 256).coerceIn(0, bins - 1)

                hist1Y[binY1]++; hist1Cb[binCb1]++; hist1Cr[binCr1]++
                hist2Y[binY2]++; hist2Cb[binCb2]++; hist2Cr[binCr2]++
            }
        }

        val simY  = histogramIntersection(hist1Y,  hist2Y)
        val simCb = histogramIntersection(hist1Cb, hist2Cb)
        val simCr = histogramIntersection(hist1Cr, hist2Cr)

        // Luma carries half of the colour score, and each chroma channel carries a quarter.
        return 0.5f * simY + 0.25f * simCb + 0.25f * simCr
    }

    private fun compareStructure(f1: Bitmap, f2: Bitmap): Float {
        val blockSize = 16
        val w = f1.width
        val h = f1.height
        val blocksX = w / blockSize
        val blocksY = h / blockSize
        // A 128×128 input gives 8×8 blocks, so this fallback only fires for bitmaps narrower or
        // shorter than 16 pixels.
        if (blocksX == 0 || blocksY == 0) return 0.5f

        var totalSim = 0f
        var count = 0

        for (by in 0 until blocksY) {
            for (bx in 0 until blocksX) {
                var mean1 = 0f
                var mean2 = 0f
                var pixels = 0
                for (dy in 0 until blockSize) {
                    for (dx in 0 until blockSize) {
                        val x = bx * blockSize + dx
                        val y = by * blockSize + dy
                        if (x < w && y < h) {
                            val lum1 = luminance(f1.getPixel(x, y))
                            val lum2 = luminance(f2.getPixel(x, y))
                            mean1 += lum1
                            mean2 += lum2
                            pixels++
                        }
                    }
                }

                if (pixels > 0) {
                    mean1 /= pixels
                    mean2 /= pixels
                    val c1 = 6.5025f
                    // The result is 1 when the two block means are equal and falls as they
                    // diverge; means of 100 and 50 give (10000 + 6.5) / (12500 + 6.5), about 0.80.
                    val ssimLike = (2f * mean1 * mean2 + c1) / (mean1 * mean1 + mean2 * mean2 + c1)
                    totalSim += ssimLike
                    count++
                }
            }
        }

        // The score is the average over all counted blocks, with a neutral 0.5 if no block was
        // counted.
        return if (count > 0) (totalSim / count).coerceIn(0f, 1f) else 0.5f
    }

    private fun compareEdges(f1: Bitmap, f2: Bitmap): Float {
        val edges1 = computeEdgeHistogram(f1)
        val edges2 = computeEdgeHistogram(f2)
        return histogramIntersection(edges1, edges2)
    }

    private fun computeEdgeHistogram(bmp: Bitmap): IntArray {
        val w = bmp.width
        val h = bmp.height
        val bins = 32
        val hist = IntArray(bins)

        // Border pixels are skipped because the central differences need a neighbour on each side;
        // a 128×128 image yields 126×126 samples.
        for (y in 1 until h - 1) {
            for (x in 1 until w - 1) {
                val gx = luminance(bmp.getPixel(x + 1, y)) - luminance(bmp.getPixel(x - 1, y))
                val gy = luminance(bmp.getPixel(x, y + 1)) - luminance(bmp.getPixel(x, y - 1))
                val mag = sqrt(gx * gx + gy * gy)
                // The largest magnitude, about 360.6 when both differences are 255, lands in the
                // last bin; a magnitude of 100 gives 100 * 32 / 362 = 8.8, so bin 8.
                val bin = (mag * bins / 362f).toInt().coerceIn(0, bins - 1)
                hist[bin]++
            }
        }

        return hist
    }

    private fun histogramIntersection(h1: IntArray, h2: IntArray): Float {
        var intersection = 0L
        var total1 = 0L
        var total2 = 0L
        for (i in h1.indices) {
            intersection += minOf(h1[i], h2[i]).toLong()
            total1 += h1[i].toLong()
            total2 += h2[i].toLong()
        }
        // Dividing by the smaller total gives 1 when one histogram fits inside the other, and
        // empty histograms score 0.
        val denom = minOf(total1, total2)
        return if (denom > 0) intersection.toFloat() / denom else 0f
    }

    private fun luminance(pixel: Int): Float {
        val r = Color.red(pixel)
        val g = Color.green(pixel)
        val b = Color.blue(pixel)
        // This uses the same weights as Y in rgbToYCbCr, but it stays a float without truncation,
        // so it ranges from 0 to 255.
        return (0.299f * r + 0.587f * g + 0.114f * b)
    }

    private fun rgbToYCbCr(r: Int, g: Int, b: Int): IntArray {
        // These are full-range JPEG-style YCbCr coefficients, with chroma centred on 128 and every
        // channel clamped to one byte.
        val y  = ( 0.299   * r + 0.587   * g + 0.114   * b).toInt().coerceIn(0, 255)
        val cb = (128.0 - 0.168736 * r - 0.331264 * g + 0.5      * b).toInt().coerceIn(0, 255)
        val cr = (128.0 + 0.5      * r - 0.418688 * g - 0.081312 * b).toInt().coerceIn(0, 255)
        return intArrayOf(y, cb, cr)
    }
}
