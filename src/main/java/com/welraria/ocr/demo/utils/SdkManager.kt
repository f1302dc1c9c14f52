/*
 * Holds the state of a three-step identity scan (recto, verso, selfie) in one process-wide object
 * and forwards each step's outcome to AnalyticsClient. processRecto parses the SDK's JSON for the
 * front side and seeds the merged field maps. processVerso merges the back side's fields into
 * those maps. processSelfieAndMatch compares the selfie with the stored recto bitmap and sends a
 * session summary. The steps depend on that order: verso merging starts from whatever recto left,
 * and matching needs rectoBitmap. reset clears every stored value before a new session.
 */
package com.welraria.ocr.demo.utils

import android.content.Context
import android.graphics.Bitmap
import org.json.JSONObject

/**
 * Manager singleton gérant l'état de la session de scan.
 * Stocke les résultats des 3 étapes : Recto, Verso, Selfie.
 *
 * Le verso ADDITIONNE ses champs à ceux du recto :
 *   - Nouveaux champs ajoutés
 *   - Conflits : priorité au verso si sa confiance est supérieure
 *   - Les champs recto sont TOUJOURS conservés
 *
 * Envoie automatiquement les résultats au serveur d'analytics après chaque étape.
 */
object SdkManager {

    // ─── Screenshots de chaque étape ──────────────────────────────────────────────
    var rectoBitmap: Bitmap? = null
    /**
     * These bitmaps are set only when the matching extraction succeeds, so a failed capture never
     * replaces an earlier good one.
     */
    var versoBitmap: Bitmap? = null
    var selfieBitmap: Bitmap? = null

    // ─── Visages recadrés ─────────────────────────────────────────────────────────
    var documentFaceBitmap: Bitmap? = null
    /**
     * No code in this object assigns these two fields. documentFaceBitmap is only read when the
     * face match is sent, and reset clears both.
     */
    var selfieFaceBitmap: Bitmap? = null

    // ─── Résultats bruts ──────────────────────────────────────────────────────────
    var rectoResult: String = ""
    /**
     * The raw SDK JSON is kept for each side; being non-empty is half of the isRectoScanned and
     * isVersoScanned checks.
     */
    var versoResult: String = ""

    // ─── Données FUSIONNÉES (recto + verso) ───────────────────────────────────────
    var mergedFields: Map<String, String> = emptyMap()
    /**
     * Keys and values come from the recto, overlaid with verso fields. A field with no reported
     * confidence counts as 0.0 when the two sides compete.
     */
    var mergedConfidences: Map<String, Double> = emptyMap()

    // ─── Extraction result (dernier résultat) ─────────────────────────────────────
    var extractionResult: ExtractionResultData? = null

    // ─── Face match result ────────────────────────────────────────────────────────
    var faceMatchResult: FaceMatchData? = null

    // ─── Raw OCR combiné ──────────────────────────────────────────────────────────
    var rawOcrRecto: String = ""
    /**
     * processVerso joins these two texts with a separator line to build the combined rawOcr of its
     * result.
     */
    var rawOcrVerso: String = ""

    /**
     * A side counts as scanned only when both its bitmap and its JSON were stored, which happens
     * only on success.
     */
    val isRectoScanned: Boolean get() = rectoBitmap != null && rectoResult.isNotEmpty()
    val isVersoScanned: Boolean get() = versoBitmap != null && versoResult.isNotEmpty()
    val isDocumentComplete: Boolean get() = isRectoScanned && isVersoScanned
    /**
     * Becomes true only after the SDK comparison ran; the early NO_DOC return leaves it false.
     */
    val isSelfieScanned: Boolean get() = faceMatchResult != null

    /**
     * AnalyticsClient is configured even when the bridge is not ready. The returned flag only
     * reports the bridge's readiness.
     */
    fun initialize(context: Context): Boolean {
        val ready = CmrSdkBridge.initialize(context)
        AnalyticsClient.init(context.applicationContext)
        AnalyticsClient.crnnAvailable = CmrSdkBridge.hasCrnn()
        AnalyticsClient.faceCompareMethod = if (CmrSdkBridge.hasFaceEmbedder()) "EMBEDDING" else "HISTOGRAM"
        return ready
    }

    // ─── Process recto ─────────────────────────────────────────────────────────
    // Stocke le screenshot et envoie tout au serveur
    suspend fun processRecto(bitmap: Bitmap?): ExtractionResultData {
        // A null frame is parsed as "{}", which yields success = false and an early return with
        // nothing stored.
        val jsonResult = if (bitmap != null) CmrSdkBridge.extractDocument(bitmap, "recto") else "{}"
        val result = parseExtractionJson(jsonResult, "recto")
        // A missing frame or a capture the SDK refused leaves the session as it was.
        if (!result.success) return result

        // Storing the recto resets the merged maps to the recto fields alone, discarding any
        // earlier verso merge.
        rectoBitmap = bitmap
        rectoResult = jsonResult
        extractionResult = result
        mergedFields = result.fields
        mergedConfidences = result.fieldConfidences
        rawOcrRecto = result.rawOcr

        // ── Envoi automatique au serveur ──────────────────────────────────────
        AnalyticsClient.sendRectoScan(
            fields = result.fields,
            confidences = result.fieldConfidences,
            quality = result.qualityScores,
            rawOcr = result.rawOcr,
            imageBitmap = bitmap,
            processingTimeMs = result.processingTimeMs,
            crnnPredictionsJson = result.crnnPredictionsJson
        )

        return result
    }

    // ─── Process verso ─────────────────────────────────────────────────────────
    suspend fun processVerso(bitmap: Bitmap?): ExtractionResultData {
        val jsonResult = if (bitmap != null) CmrSdkBridge.extractDocument(bitmap, "verso") else "{}"
        val versoParsed = parseExtractionJson(jsonResult, "verso")
        // As for the recto, a failed verso leaves all stored state and the merged maps untouched.
        if (!versoParsed.success) return versoParsed

        versoBitmap = bitmap
        versoResult = jsonResult
        rawOcrVerso = versoParsed.rawOcr

        // Fusion : verso écrase recto si confiance plus haute
        val newMergedFields = mergedFields.toMutableMap()
        val newMergedConfidences = mergedConfidences.toMutableMap()

        // Example: the recto has "nom" at 0.7. A verso "nom" at 0.9 replaces it, while 0.7 or
        // lower keeps the recto value, since ties favour the recto. Keys absent from the recto are
        // always added.
        for ((key, value) in versoParsed.fields) {
            val existingConf = newMergedConfidences[key] ?: 0.0
            val versoConf = versoParsed.fieldConfidences[key] ?: 0.0
            if (!newMergedFields.containsKey(key) || versoConf > existingConf) {
                newMergedFields[key] = value
                newMergedConfidences[key] = versoConf
            }
        }

        // New maps are assigned rather than edited in place, so maps handed out earlier do not
        // change.
        mergedFields = newMergedFields
        mergedConfidences = newMergedConfidences

        // The result keeps the verso's own status, quality and timing but carries the merged
        // fields and the combined OCR text.
        val updated = versoParsed.copy(
            fields = newMergedFields,
            fieldConfidences = newMergedConfidences,
            side = "verso",
            rawOcr = rawOcrRecto + "\n---VERSO---\n" + rawOcrVerso
        )
        extractionResult = updated

        // ── Envoi automatique au serveur ──────────────────────────────────────
        AnalyticsClient.sendVersoScan(
            fields = versoParsed.fields,
            confidences = versoParsed.fieldConfidences,
            rawOcr = rawOcrVerso,
            imageBitmap = versoBitmap,
            processingTimeMs = versoParsed.processingTimeMs,
            crnnPredictionsJson = versoParsed.crnnPredictionsJson
        )

        // Only the verso's own fields are sent to analytics, while the caller receives the merged
        // ones.
        return updated
    }

    // ─── Process selfie + matching ─────────────────────────────────────────────
    suspend fun processSelfieAndMatch(selfieBmp: Bitmap?): FaceMatchData {
        // The selfie is stored before the document check, so it is kept even when the early NO_DOC
        // result is returned.
        selfieBitmap = selfieBmp

        // Without a recto frame no comparison is attempted. The failure result reports the default
        // 0.65 threshold and "NO_DOC" as the liveness reason.
        val docBmp = rectoBitmap ?: return FaceMatchData(
            success = false,
            isMatch = false,
            similarityScore = 0f,
            thresholdUsed = 0.65f,
            matchLevel = "NO_MATCH",
            livenessResult = LivenessData(false, 0f, "NO_DOC"),
            documentFaceQuality = 0f,
            selfieFaceQuality = 0f,
            processingTimeMs = 0f,
            docFaceDetected = false,
            selfieFaceDetected = false
        )

        val jsonResult = CmrSdkBridge.process(docBmp, selfieBmp)
        val data = parseFaceMatchJson(jsonResult)
        // Storing the result here is what makes isSelfieScanned true.
        faceMatchResult = data

        // ── Envoi automatique au serveur ──────────────────────────────────────
        AnalyticsClient.sendFaceMatch(
            matchResult = data,
            mergedFields = mergedFields,
            selfieBitmap = selfieBitmap,
            docFaceBitmap = documentFaceBitmap
        )

        // ── Envoi du résumé final de session ──────────────────────────────────
        val totalTimeMs = (extractionResult?.processingTimeMs ?: 0L) + data.processingTimeMs.toLong()
        // totalTimeMs adds the match time to the time of the latest stored extraction. After a
        // successful verso that is the verso time alone, because the verso result copies its own
        // processing time.
        AnalyticsClient.sendSessionSummary(
            extraction = extractionResult,
            faceMatch = data,
            totalDurationMs = totalTimeMs
        )

        return data
    }

    /**
     * Every field is returned to its initial value, so all the is…Scanned flags become false
     * again.
     */
    fun reset() {
        rectoBitmap = null
        versoBitmap = null
        selfieBitmap = null
        documentFaceBitmap = null
        selfieFaceBitmap = null
        rectoResult = ""
        versoResult = ""
        mergedFields = emptyMap()
        mergedConfidences = emptyMap()
        extractionResult = null
        faceMatchResult = null
        rawOcrRecto = ""
        rawOcrVerso = ""
    }

    // ─── Helpers : Parse JSON ──────────────────────────────────────────────────

    private fun parseExtractionJson(json: String, side: String): ExtractionResultData {
        // Malformed JSON throws here, before the caller stores anything or makes any analytics
        // call.
        val root = JSONObject(json)

        // Missing sections become empty objects, so each lookup below falls back to its default.
        val fieldsObj = root.optJSONObject("fields") ?: JSONObject()
        val confObj = root.optJSONObject("field_confidences") ?: JSONObject()
        val validationObj = root.optJSONObject("validation") ?: JSONObject()
        val qualityObj = root.optJSONObject("quality") ?: JSONObject()

        val fields = mutableMapOf<String, String>()
        // Each entry must be readable as a string. Likewise, getDouble below throws for a
        // confidence that is not numeric, which aborts the whole parse.
        fieldsObj.keys().forEach { key -> fields[key] = fieldsObj.getString(key) }

        val confidences = mutableMapOf<String, Double>()
        confObj.keys().forEach { key -> confidences[key] = confObj.getDouble(key) }

        // A missing "success" key counts as failure, which is what makes the "{}" input fail.
        val success = root.optBoolean("success", false)
        val errorCode = root.optInt("error_code", 0)
        val errorMsg = root.optString("error_message", "")

        val docType = root.optString("document_type", "UNKNOWN")
        // Example: confidences 0.9 and 0.7 average to 0.8. With no confidences at all the value is
        // 0.
        val confidence = if (confidences.isNotEmpty()) confidences.values.average().toFloat() else 0f

        val quality = QualityData(
            sharpness = qualityObj.optDouble("doc_sharpness", 0.0).toFloat(),
            brightness = qualityObj.optDouble("doc_brightness", 0.0).toFloat(),
            contrast = 0.8f,
            glareDetected = 0.05f,
            overall = qualityObj.optDouble("overall", 0.0).toFloat()
        )

        // Missing keys count as invalid for NIU and date format but as passing for expiry and
        // checksum.
        val validation = ValidationData(
            niuValid = validationObj.optBoolean("niu_valid", false),
            dateFormatValid = validationObj.optBoolean("date_format_valid", false),
            expiryNotPassed = validationObj.optBoolean("expiry_not_passed", true),
            checksumValid = validationObj.optBoolean("checksum_valid", true)
        )

        val processingTime = root.optLong("processing_time_ms", 0L)
        val rawOcr = root.optString("raw_ocr", "")

        // ── Extraire les prédictions CRNN ──
        val crnnArr = root.optJSONArray("crnn_predictions")
        // When the array is absent the predictions become an empty string rather than "[]".
        val crnnJson = if (crnnArr != null) crnnArr.toString() else ""

        return ExtractionResultData(
            success = success,
            errorCode = errorCode,
            errorMessage = errorMsg,
            documentType = docType,
            overallConfidence = confidence,
            fields = fields,
            fieldConfidences = confidences,
            qualityScores = quality,
            validation = validation,
            processingTimeMs = processingTime,
            side = side,
            rawOcr = rawOcr,
            crnnPredictionsJson = crnnJson
        )
    }

    /**
     * Reads the "face_matching" object of the bridge's response; processing time comes from the
     * root.
     */
    private fun parseFaceMatchJson(json: String): FaceMatchData {
        val root = JSONObject(json)
        val fm = root.optJSONObject("face_matching") ?: JSONObject()

        // Success means only that a similarity score is present, and each face counts as detected
        // when its quality key exists, whatever its value.
        return FaceMatchData(
            success = fm.has("similarity_score"),
            isMatch = fm.optBoolean("is_match", false),
            similarityScore = fm.optDouble("similarity_score", 0.0).toFloat(),
            thresholdUsed = fm.optDouble("threshold_used", 0.65).toFloat(),
            matchLevel = fm.optString("match_level", "NO_MATCH"),
            livenessResult = LivenessData(
                isLive = fm.optBoolean("liveness_passed", false),
                confidence = fm.optDouble("liveness_score", 0.0).toFloat(),
                detectedAttack = "NONE"
            ),
            documentFaceQuality = fm.optDouble("cni_face_quality", 0.0).toFloat(),
            selfieFaceQuality = fm.optDouble("selfie_face_quality", 0.0).toFloat(),
            processingTimeMs = root.optLong("processing_time_ms", 0L).toFloat(),
            docFaceDetected = fm.has("cni_face_quality"),
            selfieFaceDetected = fm.has("selfie_face_quality")
        )
    }
}
