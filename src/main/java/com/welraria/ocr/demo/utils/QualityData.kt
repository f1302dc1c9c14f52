package com.welraria.ocr.demo.utils

/**
 * Data class for quality metrics.
 */
data class QualityData(
    val sharpness: Float,
    val brightness: Float,
    val contrast: Float,
    val glareDetected: Float,
    val overall: Float
)
