/*
 * Records OCR, face-match and session events as JSON, writing each one to app-private storage and
 * posting it to an HTTP endpoint. Every public send method starts from the common envelope built
 * by buildPayload, adds its own fields, then calls sendAndSave. sendAndSave writes a pending_ file
 * first, then attempts the POST, and renames the file to sent_ on a 2xx reply. Until init sets
 * localDir, nothing is written to disk and retrySavedEvents returns at once, though posting still
 * happens. The mode and flag fields are read when a payload is built, so they must be set before
 * the send call they should describe.
 */
package com.welraria.ocr.demo.utils

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client analytics — logs locaux + envoi serveur.
 */
object AnalyticsClient {

    private const val ENDPOINT = "https://analytics.example"
    private const val API_KEY = "YOUR_API_KEY"
    private const val TIMEOUT_MS = 15_000
    private const val TAG = "Analytics"
    /**
     * Stays null until init runs; while null, saveLocal returns null and no event is kept for
     * retry.
     */
    private var localDir: File? = null

    /**
     * Holds the first eight characters of a random UUID, created once on first use and shared by
     * every event this object sends, so the server can group a run's events.
     */
    private val sessionId by lazy { UUID.randomUUID().toString().take(8) }

    /**
     * Volatile so a value set on one thread is seen by the coroutine that builds the next payload;
     * each value is copied into the payload at build time.
     */
    @Volatile var currentOcrMode: String = "ML_KIT"
    @Volatile var faceCompareMethod: String = "HISTOGRAM"
    @Volatile var crnnAvailable: Boolean = false
    /** Where events are posted; the default is the production endpoint. */
    @Volatile var endpoint: String = ENDPOINT

    fun init(context: Context) {
        localDir = File(context.filesDir, "analytics")
        // The mkdirs result is ignored; if the folder cannot be created, writeText in saveLocal
        // throws, and the event is only posted.
        localDir?.mkdirs()
    }

    /**
     * Suspends for the whole network round trip, so it must be called from a coroutine.
     */
    suspend fun sendRectoScan(
        fields: Map<String, String>,
        confidences: Map<String, Double>,
        quality: QualityData,
        rawOcr: String,
        imageBitmap: Bitmap?,
        processingTimeMs: Long,
        crnnPredictionsJson: String = ""
    ) {
        val payload = buildPayload("recto_scan")
        payload.put("processing_time_ms", processingTimeMs)

        val fieldsJson = JSONObject()
        for ((k, v) in fields) fieldsJson.put(k, v)
        payload.put("fields", fieldsJson)

        val confJson = JSONObject()
        for ((k, v) in confidences) confJson.put(k, v)
        payload.put("confidences", confJson)

        val qualityJson = JSONObject().apply {
            put("sharpness", quality.sharpness)
            put("brightness", quality.brightness)
            put("contrast", quality.contrast)
            put("glare", quality.glareDetected)
            put("overall", quality.overall)
        }
        payload.put("quality", qualityJson)

        // Caps the raw text at 2000 characters, so a 5000-character OCR dump is sent as its first
        // 2000.
        payload.put("ocr_text", rawOcr.take(2000))
        payload.put("fields_count", fields.size)

        // An empty string skips the key. Malformed JSON is dropped silently, and the rest of the
        // event is still sent.
        if (crnnPredictionsJson.isNotEmpty()) {
            try { payload.put("crnn_predictions", JSONArray(crnnPredictionsJson)) } catch (_: Exception) {}
        }
        if (imageBitmap != null) {
            // With maxSize 0, bitmapToBase64 skips scaling, so the full-resolution image is sent
            // as a JPEG at quality 90.
            payload.put("image_thumbnail", bitmapToBase64(imageBitmap, 0))
        }

        sendAndSave(payload)
    }

    /**
     * Builds the same payload as sendRectoScan, without the quality block.
     */
    suspend fun sendVersoScan(
        fields: Map<String, String>,
        confidences: Map<String, Double>,
        rawOcr: String,
        imageBitmap: Bitmap?,
        processingTimeMs: Long,
        crnnPredictionsJson: String = ""
    ) {
        val payload = buildPayload("verso_scan")
        payload.put("processing_time_ms", processingTimeMs)

        val fieldsJson = JSONObject()
        for ((k, v) in fields) fieldsJson.put(k, v)
        payload.put("fields", fieldsJson)

        val confJson = JSONObject()
        for ((k, v) in confidences) confJson.put(k, v)
        payload.put("confidences", confJson)

        payload.put("ocr_text", rawOcr.take(2000))
        payload.put("fields_count", fields.size)

        if (crnnPredictionsJson.isNotEmpty()) {
            try { payload.put("crnn_predictions", JSONArray(crnnPredictionsJson)) } catch (_: Exception) {}
        }
        if (imageBitmap != null) {
            payload.put("image_thumbnail", bitmapToBase64(imageBitmap, 0))
        }

        sendAndSave(payload)
    }

    suspend fun sendFaceMatch(
        matchResult: FaceMatchData,
        mergedFields: Map<String, String>,
        selfieBitmap: Bitmap? = null,
        docFaceBitmap: Bitmap? = null
    ) {
        val payload = buildPayload("face_match")
        // Converted to Long so the key carries the same numeric type as in the scan events.
        payload.put("processing_time_ms", matchResult.processingTimeMs.toLong())

        val matchJson = JSONObject().apply {
            put("is_match", matchResult.isMatch)
            put("similarity_score", matchResult.similarityScore)
            put("threshold_used", matchResult.thresholdUsed)
            put("match_level", matchResult.matchLevel)
            put("doc_face_detected", matchResult.docFaceDetected)
            put("selfie_face_detected", matchResult.selfieFaceDetected)
        }
        payload.put("match", matchJson)

        val livenessJson = JSONObject().apply {
            put("is_live", matchResult.livenessResult.isLive)
            put("confidence", matchResult.livenessResult.confidence)
            put("attack_type", matchResult.livenessResult.detectedAttack)
        }
        payload.put("liveness", livenessJson)

        val qualityJson = JSONObject().apply {
            put("doc_face_quality", matchResult.documentFaceQuality)
            put("selfie_face_quality", matchResult.selfieFaceQuality)
        }
        payload.put("quality", qualityJson)

        val fieldsJson = JSONObject()
        for ((k, v) in mergedFields) fieldsJson.put(k, v)
        payload.put("document_fields", fieldsJson)

        if (selfieBitmap != null) payload.put("image_thumbnail", bitmapToBase64(selfieBitmap, 0))
        if (docFaceBitmap != null) payload.put("doc_face_thumbnail", bitmapToBase64(docFaceBitmap, 0))

        sendAndSave(payload)
    }

    /**
     * A null extraction or faceMatch leaves its keys out entirely, so the server must treat them
     * as optional.
     */
    suspend fun sendSessionSummary(
        extraction: ExtractionResultData?,
        faceMatch: FaceMatchData?,
        totalDurationMs: Long
    ) {
        val payload = buildPayload("session_complete")
        payload.put("total_duration_ms", totalDurationMs)

        if (extraction != null) {
            payload.put("document_type", extraction.documentType)
            payload.put("fields_extracted", extraction.fields.size)
            payload.put("overall_confidence", extraction.overallConfidence)
            payload.put("validation", JSONObject().apply {
                put("niu_valid", extraction.validation.niuValid)
                put("dates_valid", extraction.validation.dateFormatValid)
                put("not_expired", extraction.validation.expiryNotPassed)
            })
        }
        if (faceMatch != null) {
            payload.put("face_match_success", faceMatch.success)
            payload.put("face_match_score", faceMatch.similarityScore)
            payload.put("face_match_level", faceMatch.matchLevel)
            payload.put("liveness_passed", faceMatch.livenessResult.isLive)
        }

        sendAndSave(payload)
    }

    /**
     * Each pending file is handled on its own. A corrupt file is logged and skipped, and a failed
     * post leaves the file as pending_ for the next call. Files are never deleted; delivered ones
     * remain under the sent_ name.
     */
    suspend fun retrySavedEvents() {
        val dir = localDir ?: return
        // listFiles returns null if the folder is missing or unreadable, and the safe call then
        // does nothing.
        dir.listFiles { f -> f.name.startsWith("pending_") }?.forEach { file ->
            try {
                val json = JSONObject(file.readText())
                if (sendToServer(json)) {
                    markSent(file)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Pending event ${file.name} not sent: ${e.message}")
            }
        }
    }

    // ══════════════════════════════════════════
    // PRIVATE
    // ══════════════════════════════════════════

    private fun buildPayload(event: String): JSONObject {
        // Every event starts from these keys, so the server can rely on event, timestamp,
        // session_id and device being present.
        return JSONObject().apply {
            put("event", event)
            put("timestamp", isoTimestamp())
            put("session_id", sessionId)
            put("sdk_version", "1.0.0")
            put("ocr_mode", currentOcrMode)
            put("face_compare_method", faceCompareMethod)
            put("crnn_available", crnnAvailable)
            put("device", JSONObject().apply {
                put("manufacturer", Build.MANUFACTURER)
                put("model", Build.MODEL)
                put("os", "Android ${Build.VERSION.RELEASE}")
                put("sdk_int", Build.VERSION.SDK_INT)
            })
        }
    }

    private suspend fun sendAndSave(payload: JSONObject) {
        // The event is written before the post, so a failed send or a crash mid-request still
        // leaves a pending_ file for retrySavedEvents.
        val file = saveLocal(payload)
        val sent = sendToServer(payload)
        // A delivered event is renamed sent_, so retrySavedEvents does not post it again.
        if (sent) file?.let { markSent(it) }
        Log.d(TAG, "${payload.optString("event")}: saved locally${if (sent) " + sent to server" else " (server send failed)"}")
    }

    private fun markSent(file: File) {
        // renameTo's Boolean result is not checked; if the rename fails, the file keeps its
        // pending_ name and retrySavedEvents will post it again.
        file.renameTo(File(file.parentFile, file.name.replace("pending_", "sent_")))
    }

    private fun saveLocal(payload: JSONObject): File? {
        try {
            val dir = localDir ?: return null
            // The file name is pending_<event>_<millis>.json. Two events of the same type saved in
            // the same millisecond get the same name, and the second overwrites the first.
            val ts = System.currentTimeMillis()
            val event = payload.optString("event", "unknown")
            // toString(2) indents with two spaces, for readability on disk; the server gets the
            // compact form.
            return File(dir, "pending_${event}_$ts.json").apply { writeText(payload.toString(2)) }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save locally: ${e.message}")
            return null
        }
    }

    /**
     * Runs on Dispatchers.IO so the blocking HTTP call stays off the caller's thread. Any
     * exception, such as a bad URL, a timeout or no network, yields false, and the caller keeps
     * the pending file.
     */
    private suspend fun sendToServer(payload: JSONObject): Boolean = withContext(Dispatchers.IO) {
        try {
            val url = URL(endpoint)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("X-SDK-Version", "1.0.0")
                setRequestProperty("X-API-Key", API_KEY)
                setRequestProperty("Authorization", "Bearer $API_KEY")
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                doOutput = true
            }

            // The JSON is sent as UTF-8 bytes to match the declared charset; use closes the
            // stream, which completes the request body.
            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }

            // Reading responseCode waits for the server's reply and gives its status.
            val code = conn.responseCode
            // HttpURLConnection throws from inputStream on 4xx and 5xx replies, so the body is
            // read from errorStream instead; it is only logged.
            val body = try { conn.inputStream.bufferedReader(Charsets.UTF_8).readText() }
                      catch (e: Exception) { conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText() ?: "" }
            conn.disconnect()

            Log.d(TAG, "Server response: $code — $body")
            // Only 2xx counts as delivered: 201 returns true, while 302 or 500 return false.
            code in 200..299
        } catch (e: Exception) {
            Log.w(TAG, "Server send failed: ${e.message}")
            false
        }
    }

    private fun isoTimestamp(): String {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. Set
        // to UTC, it gives millisecond times with a literal Z suffix.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = java.util.TimeZone.getTimeZone("UTC")
        }
        return sdf.format(Date())
    }

    private fun bitmapToBase64(bitmap: Bitmap, maxSize: Int, quality: Int = 90): String {
        val scaledBitmap = if (maxSize > 0) {
            val w = bitmap.width
            val h = bitmap.height
            // Scales the longer side down to maxSize. With maxSize 800, a 1600x1200 bitmap gets
            // scale 0.5 and becomes 800x600; a 600x400 bitmap gets a scale above 1 and stays
            // unchanged.
            val scale = maxSize.toFloat() / maxOf(w, h)
            if (scale < 1f) {
                Bitmap.createScaledBitmap(bitmap, (w * scale).toInt(), (h * scale).toInt(), true)
            } else bitmap
        } else bitmap

        val baos = ByteArrayOutputStream()
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        // NO_WRAP keeps the Base64 text free of line breaks, so it fits in one JSON string value.
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
    }
}
