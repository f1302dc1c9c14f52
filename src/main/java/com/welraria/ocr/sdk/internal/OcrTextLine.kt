package com.welraria.ocr.sdk.internal

import android.graphics.Rect

/**
 * Line of OCR text with optional per-line bounding box, its top edge
 * (used for sorting), and optional shadow-CRNN output.
 *
 * `text` is the ML Kit result. `crnnText` is empty unless the shadow CRNN
 * was attached, enabled and available for this line.
 */
internal data class OcrTextLine(
    val text: String,
    val topY: Int = 0,
    val bbox: Rect? = null,
    val crnnText: String = "",
)
