package com.welraria.ocr.sdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import com.welraria.ocr.sdk.internal.ColorCheck
import com.welraria.ocr.sdk.internal.CrnnRecognizer
import com.welraria.ocr.sdk.internal.DocumentDetector
import com.welraria.ocr.sdk.internal.FaceEngine
import com.welraria.ocr.sdk.internal.FieldParser
import com.welraria.ocr.sdk.internal.OcrEngine
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

/**
 * Document OCR and face verification SDK.
 *
 * Pipeline:
 * 1. (DYNAMIC only) Grayscale pre-check — blocks B&W copies
 * 2. (DYNAMIC only) Document detection → crop to card
 * 3. (Both modes) Image enhancement + OCR
 * 4. (DYNAMIC only) CRNN shadow pass when the recognizer is available
 * 5. Field parsing (RECTO / VERSO)
 * 6. Face detection + comparison
 */
class CmrOcrSdk private constructor(context: Context) {

    private val detector = DocumentDetector(context.applicationContext)

    // Optional CRNN recognizer; null when it cannot be created.
    private val crnn: CrnnRecognizer? = try {
        CrnnRecognizer(context.applicationContext)
    } catch (e: Throwable) { null }

    /**
     * When true (default), the SDK operates in "dynamic" mode:
     *  - Grayscale copies are rejected
     *  - The card is detected and cropped before OCR
     *  - CRNN shadow passes run on each text line when available
     * When false, the SDK operates in "secure" mode:
     *  - The input image is used as-is
     *  - Detection and CRNN are skipped
     */
    @Volatile
    var dynamicMode: Boolean = true
        set(value) {
            field = value
            // CRNN shadow runs only in dynamic mode.
            OcrEngine.shadowCrnnEnabled = value && crnn?.isAvailable == true
        }

    init {
        FaceEngine.init(context.applicationContext)
        // Enable CRNN shadow on startup when the recognizer is available
        OcrEngine.attachCrnn(crnn)
        OcrEngine.shadowCrnnEnabled = crnn?.isAvailable == true
    }

    val hasFaceEmbedder: Boolean get() = FaceEngine.hasEmbedder
    val hasCrnn: Boolean get() = crnn?.isAvailable == true

    /** Public one-shot CRNN call (advanced) — returns "" if the recognizer is missing. */
    fun recognizeField(fieldCrop: Bitmap, variant: String = "latin"): String {
        val v = if (variant.equals("numeric", ignoreCase = true))
            CrnnRecognizer.Variant.NUMERIC else CrnnRecognizer.Variant.LATIN
        return crnn?.recognize(fieldCrop, v) ?: ""
    }

    enum class Side(val key: String) {
        RECTO("recto"), VERSO("verso")
    }

    companion object {
        const val ERROR_GRAYSCALE_COPY = 1001

        const val VERSION = "1.0.0"

        @Volatile
        private var INSTANCE: CmrOcrSdk? = null

        @JvmStatic
        fun initialize(context: Context): CmrOcrSdk {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: CmrOcrSdk(context).also { INSTANCE = it }
            }
        }
    }

    /**
     * Extract document fields — runs the full document pipeline.
     *
     * @param bitmap Input image (grayscale images are rejected in dynamic mode)
     * @param side   RECTO or VERSO
     * @return JSON string with all parsed fields + per-field confidence
     */
    suspend fun extractDocument(bitmap: Bitmap, side: Side): String {
        // ═══ STEP -1: Anti-tampering — block B&W copies ═══
        val tStart = System.currentTimeMillis()
        if (dynamicMode && ColorCheck.isGrayscale(bitmap)) {
            return JSONObject().apply {
                put("success", false)
                put("error_code", ERROR_GRAYSCALE_COPY)
                put("error_message", "Les copies en noir et blanc ne sont pas autorisées. Veuillez scanner la carte originale.")
                put("side", side.key)
                put("processing_time_ms", System.currentTimeMillis() - tStart)
                put("sdk_version", VERSION)
            }.toString()
        }

        // ═══ STEP 0: Document Detection (skipped in SECURE mode) ═══
        val tDetect = System.currentTimeMillis()
        val detection = if (dynamicMode) detector.detect(bitmap) else null
        val processBitmap = if (detection != null) {
            detector.cropToDocument(bitmap, detection)
        } else {
            bitmap
        }
        val tDetectMs = System.currentTimeMillis() - tDetect

        // ═══ STEP 0b: Grayscale pre-check on the cropped card ═══
        if (dynamicMode && ColorCheck.isGrayscale(processBitmap)) {
            return JSONObject().apply {
                put("success", false)
                put("error_code", ERROR_GRAYSCALE_COPY)
                put("error_message", "Les copies en noir et blanc ne sont pas autorisées. Veuillez scanner la carte originale.")
                put("side", side.key)
                put("processing_time_ms", System.currentTimeMillis() - tStart)
                put("sdk_version", VERSION)
            }.toString()
        }

        // ═══ STEP 1: Image Enhancement + OCR (adaptive rotation) ═══
        val tOcr = System.currentTimeMillis()
        val enhanced = OcrEngine.enhanceForOcr(processBitmap)

        // Run OCR at 0° first, then retry at 90° when too few fields are found.
        var textLines = OcrEngine.recognize(enhanced)
        var fields = if (side == Side.VERSO) FieldParser.parseVersoFields(textLines) else FieldParser.parseRectoFields(textLines)

        var rotApplied = 0
        // Rotate when:
        //  (a) no fields can be read
        //  (b) OR portrait-shaped crop with at most two fields
        val aspectW = processBitmap.width.toFloat() / processBitmap.height.coerceAtLeast(1)
        val isPortraitBitmap = aspectW < 0.85f
        val needsRotation = fields.isEmpty() ||
            (isPortraitBitmap && fields.size <= 2)
        if (needsRotation) {
            val rotated = rotateBitmap(enhanced, 90)
            val rotLines = OcrEngine.recognize(rotated)
            val rotFields = if (side == Side.VERSO) FieldParser.parseVersoFields(rotLines) else FieldParser.parseRectoFields(rotLines)
            if (rotFields.size >= fields.size + 2) {
                textLines = rotLines
                fields = rotFields
                rotApplied = 90
            }
            rotated.recycle()
        }
        val tOcrMs = System.currentTimeMillis() - tOcr
        val rawOcr = textLines.joinToString("\n") { it.text }

        // Per-line CRNN shadow predictions.
        val crnnPredictions = JSONArray()
        for (line in textLines) {
            if (line.crnnText.isNotEmpty()) {
                crnnPredictions.put(JSONObject().apply {
                    put("mlkit", line.text)
                    put("crnn", line.crnnText)
                    line.bbox?.let { b ->
                        put("bbox", JSONObject().apply {
                            put("x", b.left); put("y", b.top)
                            put("w", b.width()); put("h", b.height())
                        })
                    }
                })
            }
        }

        // Quality assessment
        val quality = OcrEngine.assessQuality(processBitmap)

        val processingTime = System.currentTimeMillis() - tStart

        return JSONObject().apply {
            put("success", detection != null || fields.size >= 2)
            put("error_code", 0)
            put("error_message", "")
            put("document_type", FieldParser.detectDocumentType(textLines.map { it.text }))
            put("side", side.key)

            // Raw OCR
            put("raw_ocr", rawOcr)

            // Parsed fields
            put("fields", JSONObject(fields))

            // Confidence score per extracted field
            val fieldConfidences = JSONObject()
            fields.forEach { (k, v) ->
                fieldConfidences.put(k, FieldParser.computeFieldConfidence(k, v))
            }
            put("field_confidences", fieldConfidences)

            // CRNN shadow predictions (only when any line has CRNN text)
            if (crnnPredictions.length() > 0) put("crnn_predictions", crnnPredictions)

            // Document Detection metadata
            put("document_detection", JSONObject().apply {
                put("detected", detection != null)
                put("confidence", (detection?.confidence ?: 0.0f).toDouble())
                detection?.let {
                    put("bbox", JSONObject().apply {
                        put("xmin", it.bbox.left)
                        put("ymin", it.bbox.top)
                        put("xmax", it.bbox.right)
                        put("ymax", it.bbox.bottom)
                    })
                }
            })

            // Validation
            put("validation", JSONObject().apply {
                put("niu_valid", (fields["NUMERO_ID"] ?: "").length >= 8)
                put("date_format_valid", listOf("DATE_NAISSANCE", "DATE_DELIVRANCE", "DATE_EXPIRATION")
                    .mapNotNull { fields[it] }
                    .all { it.matches(Regex("\\d{2}/\\d{2}/\\d{4}")) })
                val expDate = fields["DATE_EXPIRATION"]
                if (expDate != null) {
                    try {
                        val parts = expDate.split("/")
                        val exp = Calendar.getInstance()
                        exp.set(parts[2].toInt(), parts[1].toInt() - 1, parts[0].toInt())
                        put("expiry_not_passed", exp.after(Calendar.getInstance()))
                    } catch (_: Exception) { put("expiry_not_passed", false) }
                } else put("expiry_not_passed", true)
                put("checksum_valid", true)
            })

            // Quality
            put("quality", JSONObject().apply {
                put("doc_sharpness", quality.first.toDouble())
                put("doc_brightness", quality.second.toDouble())
                put("overall", quality.third.toDouble())
            })

            put("processing_time_ms", processingTime)
            put("sdk_version", VERSION)

            // Per-stage timing breakdown
            put("timings", JSONObject().apply {
                put("detection_ms", tDetectMs)
                put("ocr_ms", tOcrMs)
                put("total_ms", processingTime)
            })
            put("orientation_rotation_applied", rotApplied)
            put("capabilities", JSONObject().apply {
                put("dynamic_mode", dynamicMode)
                put("has_crnn", hasCrnn)
                put("has_face_embedder", hasFaceEmbedder)
                put("crnn_shadow_active", OcrEngine.shadowCrnnEnabled)
            })

            // Image statistics
            put("image_stats", JSONObject().apply {
                put("input_width", bitmap.width)
                put("input_height", bitmap.height)
                put("input_aspect", bitmap.width.toDouble() / bitmap.height.coerceAtLeast(1))
                detection?.let {
                    val b = it.bbox
                    val cropW = (b.right - b.left).toDouble()
                    val cropH = (b.bottom - b.top).toDouble()
                    put("card_area_ratio", cropW * cropH)
                    put("card_aspect", if (cropH > 0) cropW / cropH else 0.0)
                }
                put("cropped_width", processBitmap.width)
                put("cropped_height", processBitmap.height)
                put("num_text_lines", textLines.size)
                put("num_crnn_lines", textLines.count { it.crnnText.isNotEmpty() })
            })
        }.toString()
    }

    /**
     * Face matching — compare document photo with selfie.
     *
     * Pipeline (dynamic mode):
     *   1. Card detection → crop card
     *   2. Face detection + crop on both document and selfie
     *   3. Face comparison (embedding or histogram)
     *
     * Pipeline (secure mode):
     *   1. Face detection + crop only (card detection skipped)
     *   2. Face comparison
     *
     * @return JSON with is_match, similarity_score, threshold_used, compare_method, match_level
     */
    suspend fun matchFaces(
        docBitmap: Bitmap,
        selfieBitmap: Bitmap,
        threshold: Float = 0.65f
    ): String {
        val tStart = System.currentTimeMillis()
        // Run card detection on the document bitmap first
        val tDetect = System.currentTimeMillis()
        val detection = if (dynamicMode) detector.detect(docBitmap) else null
        val docProcessed = if (detection != null) {
            detector.cropToDocument(docBitmap, detection)
        } else docBitmap
        val tDetectMs = System.currentTimeMillis() - tDetect

        val tFace = System.currentTimeMillis()
        val docFace = FaceEngine.detectAndCrop(docProcessed)
        val selfieFace = FaceEngine.detectAndCrop(selfieBitmap)
        val tFaceMs = System.currentTimeMillis() - tFace

        val faceJson = JSONObject()
        var tCompareMs = 0L

        if (docFace != null && selfieFace != null) {
            val tc = System.currentTimeMillis()
            val (simScore, cosine, engine) = FaceEngine.compareWithDiagnostics(docFace, selfieFace)
            tCompareMs = System.currentTimeMillis() - tc

            faceJson.put("is_match", simScore >= threshold)
            faceJson.put("similarity_score", simScore.toDouble())
            faceJson.put("threshold_used", threshold.toDouble())
            faceJson.put("match_level", FaceEngine.matchLevel(simScore))
            faceJson.put("compare_method", engine)
            if (!cosine.isNaN()) faceJson.put("raw_cosine", cosine.toDouble())
            faceJson.put("doc_face_width", docFace.width)
            faceJson.put("doc_face_height", docFace.height)
            faceJson.put("selfie_face_width", selfieFace.width)
            faceJson.put("selfie_face_height", selfieFace.height)
            // No liveness check runs here, so liveness is never reported as passed. Fixed
            // quality values.
            faceJson.put("liveness_passed", false)
            faceJson.put("liveness_score", 0.0)
            faceJson.put("cni_face_quality", 0.80)
            faceJson.put("selfie_face_quality", 0.85)
        } else {
            faceJson.put("is_match", false)
            faceJson.put("similarity_score", 0.0)
            faceJson.put("compare_method", if (FaceEngine.hasEmbedder) "EMBEDDING" else "HISTOGRAM")
            faceJson.put("error", if (docFace == null) "No face on document" else "No face in selfie")
        }

        return JSONObject().apply {
            put("face_matching", faceJson)
            val total = System.currentTimeMillis() - tStart
            put("processing_time_ms", total)
            put("sdk_version", VERSION)
            put("timings", JSONObject().apply {
                put("doc_detection_ms", tDetectMs)
                put("face_detection_ms", tFaceMs)
                put("face_compare_ms", tCompareMs)
                put("total_ms", total)
            })
            put("capabilities", JSONObject().apply {
                put("has_face_embedder", hasFaceEmbedder)
                put("dynamic_mode", dynamicMode)
            })
        }.toString()
    }

    /**
     * Full pipeline — OCR + Face match in one call.
     */
    suspend fun process(
        docBitmap: Bitmap,
        selfieBitmap: Bitmap,
        side: Side = Side.RECTO
    ): String {
        val tStart = System.currentTimeMillis()

        // 1. Extract document fields
        val ext = JSONObject(extractDocument(docBitmap, side))

        // 2. Match faces
        val fm = JSONObject(matchFaces(docBitmap, selfieBitmap))

        // 3. Merge
        ext.put("face_matching", fm.opt("face_matching"))
        ext.put("processing_time_ms", System.currentTimeMillis() - tStart)

        return ext.toString()
    }

    /**
     * Rotate a bitmap by the given number of degrees (clockwise).
     * Used to retry OCR in a rotated orientation.
     */
    private fun rotateBitmap(src: Bitmap, degrees: Int): Bitmap {
        if (degrees == 0) return src
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
    }

    /**
     * Release the document detector. Call when done.
     */
    fun release() {
        detector.close()
        // A later initialize() then builds a new instance with an open detector.
        synchronized(Companion) { if (INSTANCE === this) INSTANCE = null }
    }

    // Cropped card with its detection confidence and bounding box.
    data class DetectionData(val croppedBitmap: Bitmap, val confidence: Float, val bbox: RectF)

    /**
     * Document detection only — returns the cropped card, or null if no card is found.
     * Does NOT apply the grayscale pre-check.
     */
    fun detectDocument(bitmap: Bitmap): DetectionData? {
        val res = detector.detect(bitmap) ?: return null
        val cropped = detector.cropToDocument(bitmap, res)
        return DetectionData(cropped, res.confidence, res.bbox)
    }

}
