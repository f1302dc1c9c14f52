package com.welraria.ocr.demo.utils

/**
 * Data class for face liveness result.
 */
data class LivenessData(
    val isLive: Boolean,
    val confidence: Float,
    val detectedAttack: String
)
