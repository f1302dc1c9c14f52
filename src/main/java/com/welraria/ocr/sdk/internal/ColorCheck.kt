/*
 * Decides whether a bitmap is effectively gray by averaging the gap between the largest and
 * smallest RGB channel over a sparse grid of sampled pixels.
 */
package com.welraria.ocr.sdk.internal

import android.graphics.Bitmap
import android.graphics.Color

object ColorCheck {

    private const val SAMPLE_STEP = 8
    /**
     * Mean channel gap below 12 counts as gray, e.g. a pixel (120, 110, 100) contributes 20.
     */
    private const val SATURATION_THRESHOLD = 12f

    fun isGrayscale(bitmap: Bitmap): Boolean {
        val w = bitmap.width
        val h = bitmap.height
        var totalDelta = 0L
        var count = 0
        var y = 0
        while (y < h) {
            var x = 0
            while (x < w) {
                val pixel = bitmap.getPixel(x, y)
                val r = Color.red(pixel)
                val g = Color.green(pixel)
                val b = Color.blue(pixel)
                val max = maxOf(r, g, b)
                val min = minOf(r, g, b)
                totalDelta += (max - min).toLong()
                count++
                x += SAMPLE_STEP
            }
            y += SAMPLE_STEP
        }
        // A bitmap with no pixels is sampled zero times, so its mean is 0 and it is reported as
        // gray.
        val meanDelta = if (count > 0) totalDelta.toFloat() / count else 0f
        return meanDelta < SATURATION_THRESHOLD
    }
}
