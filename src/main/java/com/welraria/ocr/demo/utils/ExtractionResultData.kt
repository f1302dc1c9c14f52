package com.welraria.ocr.demo.utils

/**
 * Defaults of 0 and "" let callers omit errorCode, errorMessage, timing, side and raw outputs;
 * other fields are required.
 */
data class ExtractionResultData(
    val success: Boolean,
    val errorCode: Int = 0,
    val errorMessage: String = "",
    val documentType: String,
    val overallConfidence: Float,
    val fields: Map<String, String>,
    val fieldConfidences: Map<String, Double>,
    val qualityScores: QualityData,
    val validation: ValidationData,
    val processingTimeMs: Long = 0,
    /** Côté du document, "" par défaut */
    val side: String = "",
    /** Texte OCR brut */
    val rawOcr: String = "",
    /** Prédictions CRNN sérialisées en JSON */
    val crnnPredictionsJson: String = ""
)
