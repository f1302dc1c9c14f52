package com.welraria.ocr.demo.utils

import android.content.Context
import android.graphics.Bitmap
import com.welraria.ocr.sdk.CmrOcrSdk
import org.json.JSONException

/**
 * CmrSdkBridge — API basée sur CmrOcrSdk.
 *
 * Cycle de vie :
 *   CmrSdkBridge.initialize(context)   ← une fois
 *   CmrSdkBridge.process(bmp, selfie) ← usage courant
 *   CmrSdkBridge.release()             ← pour libérer le SDK
 */
object CmrSdkBridge {

    private var sdk: CmrOcrSdk? = null

    // ── Initialisation ────────────────────────────────────────────────────────

    /** Initialise depuis un Context (une seule fois). */
    fun initialize(context: Context): Boolean {
        if (sdk == null) {
            // A later call while sdk is set keeps the existing instance and ignores the new
            // context.
            sdk = CmrOcrSdk.initialize(context)
        }
        return sdk != null
    }

    /** Renvoie uniquement l'état d'initialisation ; le chemin n'est pas utilisé. */
    fun initialize(modelsPath: String): Boolean {
        return sdk != null
    }

    // ── Config ────────────────────────────────────────────────────────────────

    fun setDynamicMode(enabled: Boolean) { sdk?.dynamicMode = enabled }

    // ── État des modèles ──────────────────────────────────────────────────────

    fun hasFaceEmbedder(): Boolean = sdk?.hasFaceEmbedder ?: false
    /**
     * Model flags read false before initialization and after release().
     */
    fun hasCrnn(): Boolean = sdk?.hasCrnn ?: false

    // ── OCR ───────────────────────────────────────────────────────────────────

    fun recognizeField(fieldCrop: Bitmap, variant: String = "latin"): String {
        // Returns "" when the SDK is not initialized, the same value as an empty recognition
        // result.
        return sdk?.recognizeField(fieldCrop, variant) ?: ""
    }

    /**
     * Extrait les données d'un document.
     *
     * @param bitmap  Image source
     * @param side    "verso" pour le verso, toute autre valeur pour le recto
     */
    @Throws(JSONException::class)
    suspend fun extractDocument(bitmap: Bitmap, side: String): String {
        val s = sdk ?: error("CmrSdkBridge not initialized — call initialize(context) first")
        // Only the exact, case-sensitive "verso" selects VERSO; "Verso", "back" or "" all map to
        // RECTO.
        val sideEnum = if (side == "verso") CmrOcrSdk.Side.VERSO
                       else                  CmrOcrSdk.Side.RECTO
        return s.extractDocument(bitmap, sideEnum)
    }

    // ── Pipeline complet ──────────────────────────────────────────────────────

    /**
     * Pipeline complet document + selfie.
     *
     * @param docBitmap     Image du document
     * @param selfieBitmap  Selfie (peut être null)
     * @return              Résultat JSON
     */
    @Throws(JSONException::class)
    suspend fun process(docBitmap: Bitmap, selfieBitmap: Bitmap?): String {
        // Throws IllegalStateException when initialize(context) has not run or release() was
        // called since.
        val s = sdk ?: error("CmrSdkBridge not initialized — call initialize(context) first")
        // Without a selfie only the document is extracted.
        return if (selfieBitmap != null) s.process(docBitmap, selfieBitmap)
               else s.extractDocument(docBitmap, CmrOcrSdk.Side.RECTO)
    }

    // ── Cleanup ───────────────────────────────────────────────────────────────

    fun release() {
        sdk?.release()
        // Clearing the field lets a later initialize(context) create a fresh instance.
        sdk = null
    }
}
