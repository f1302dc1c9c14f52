package com.welraria.ocr.demo.utils

/**
 * Represents a single OCR text line with position.
 */
data class OcrTextLine(
    val text: String,
    val topY: Int = 0
)
