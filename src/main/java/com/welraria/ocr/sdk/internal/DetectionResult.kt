/*
 * Pairs a detection score with a box in 0–1 fractions of image size, which can be converted to
 * pixel coordinates.
 */
package com.welraria.ocr.sdk.internal

import android.graphics.Rect
import android.graphics.RectF

data class DetectionResult(
    val confidence: Float,
    val bbox: RectF // normalized 0-1
) {
    fun toPixelRect(imageWidth: Int, imageHeight: Int): Rect {
        val l = (bbox.left * imageWidth).toInt().coerceIn(0, imageWidth - 1)
        val t = (bbox.top * imageHeight).toInt().coerceIn(0, imageHeight - 1)
        // Clamping right above left, and bottom above top, keeps the resulting rect at least one
        // pixel wide and tall.
        val r = (bbox.right * imageWidth).toInt().coerceIn(l + 1, imageWidth)
        val b = (bbox.bottom * imageHeight).toInt().coerceIn(t + 1, imageHeight)
        return Rect(l, t, r, b)
    }
}
