package com.welraria.ocr.demo.utils

/**
 * Data class for face match result.
 */
data class FaceMatchData(
    val success: Boolean,
    val isMatch: Boolean,
    val similarityScore: Float,
    val thresholdUsed: Float,
    val matchLevel: String,
    val livenessResult: LivenessData,
    val documentFaceQuality: Float,
    val selfieFaceQuality: Float,
    val processingTimeMs: Float,
    val docFaceDetected: Boolean = false,
    val selfieFaceDetected: Boolean = false
)
