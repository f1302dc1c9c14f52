/*
 * Tests single screens: each test writes chosen values straight into SdkManager, builds one
 * activity with Robolectric and checks its views and the next activity it starts. MainActivityTest
 * marks zero to three steps as done and checks the status text, step dots, buttons and the step
 * the results button opens. ResultActivityTest fills an ExtractionResultData and a FaceMatchData
 * and checks field slots, confidence suffixes, validation texts, quality bar colours and button
 * routing for each step.
 */
package com.welraria.ocr.demo

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.welraria.ocr.demo.ui.MainActivity
import com.welraria.ocr.demo.ui.ResultActivity
import com.welraria.ocr.demo.ui.ScanActivity
import com.welraria.ocr.demo.ui.SelfieActivity
import com.welraria.ocr.demo.utils.ExtractionResultData
import com.welraria.ocr.demo.utils.FaceMatchData
import com.welraria.ocr.demo.utils.LivenessData
import com.welraria.ocr.demo.utils.QualityData
import com.welraria.ocr.demo.utils.SdkManager
import com.welraria.ocr.demo.utils.ValidationData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private val app get() = RuntimeEnvironment.getApplication()

/**
 * Only isMatch varies between calls. The similarity 0.423 is below the 0.65 threshold and is shown
 * as 42%, and liveness is false with the type "PRINT".
 */
private fun faceMatch(isMatch: Boolean) = FaceMatchData(
    success = true, isMatch = isMatch, similarityScore = 0.423f, thresholdUsed = 0.65f,
    matchLevel = "NO_MATCH", livenessResult = LivenessData(false, 0.4f, "PRINT"),
    documentFaceQuality = 0.8f, selfieFaceQuality = 0.85f, processingTimeMs = 1234f,
    docFaceDetected = true, selfieFaceDetected = true)

private fun TextView.colour() = currentTextColor

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)

    /** Marks the first [steps] steps done: recto, verso, selfie. */
    private fun done(steps: Int): MainActivity {
        SdkManager.reset()
        // Steps are cumulative: steps=2 sets both recto and verso values, and steps=3 also adds
        // the match and the selfie.
        if (steps >= 1) { SdkManager.rectoBitmap = frame; SdkManager.rectoResult = "{}" }
        if (steps >= 2) { SdkManager.versoBitmap = frame; SdkManager.versoResult = "{}" }
        if (steps >= 3) { SdkManager.faceMatchResult = faceMatch(true); SdkManager.selfieBitmap = frame }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun showsEachStepsStatusDotsAndButtons() {
        val status = listOf("Étape 1/4 : Scanner le Recto", "Étape 2/4 : Scanner le Verso",
            "Étape 3/4 : Prendre un Selfie", "Étape 4/4 : Vérification terminée")
        for (steps in 0..3) {
            val main = done(steps)
            assertEquals(status[steps], main.findViewById<TextView>(R.id.tvStatus).text)
            val dots = listOf(R.id.step1Dot, R.id.step2Dot, R.id.step3Dot)
                .map { shadowOf(main.findViewById<View>(it).background).createdFromResId }
            // Dots before the step count are active. For example, steps=2 expects active, active,
            // inactive.
            assertEquals(List(3) { if (it < steps) R.drawable.dot_active else R.drawable.dot_inactive }, dots)
            assertEquals(if (steps == 0) "Scanner la CNI" else "Re-scanner la CNI",
                main.findViewById<TextView>(R.id.btnScanDocument).text)
            assertEquals(steps >= 2, main.findViewById<View>(R.id.btnTakeSelfie).isEnabled)
            assertEquals(steps >= 1, main.findViewById<View>(R.id.btnViewResults).isEnabled)
            assertEquals(steps >= 1, main.findViewById<View>(R.id.ivDocPreview).visibility == View.VISIBLE)
            assertEquals(steps >= 3, main.findViewById<View>(R.id.ivSelfieCheck).visibility == View.VISIBLE)
        }
    }

    @Test
    fun opensTheResultsAtTheMostAdvancedStep() {
        // With no steps done, no activity is expected to start. Otherwise the "step" extra names
        // the furthest stage done. nextStartedActivity removes the intent it returns, so each
        // iteration sees only its own.
        for ((steps, step) in listOf(0 to null, 1 to "recto", 2 to "verso", 3 to "face_match")) {
            done(steps).findViewById<View>(R.id.btnViewResults).performClick()
            assertEquals(step, shadowOf(app).nextStartedActivity?.getStringExtra("step"))
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class ResultActivityTest {
    @Before
    fun reset() = SdkManager.reset()

    private fun show(
        fields: Map<String, String>,
        confidences: Map<String, Double> = emptyMap(),
        validation: ValidationData = ValidationData(true, true, true, true),
        quality: QualityData = QualityData(0.8f, 0.5f, 0.49f, 0f, 0.9f),
    ) {
        // The overall confidence of 0.914 is expected to appear as "Confiance: 91%" in the header.
        SdkManager.extractionResult = ExtractionResultData(success = true, documentType = "CMR_CNI_POLY_2016",
            overallConfidence = 0.914f, fields = fields, fieldConfidences = confidences,
            qualityScores = quality, validation = validation)
    }

    private fun open(step: String) = Robolectric.buildActivity(ResultActivity::class.java,
        Intent(app, ResultActivity::class.java).putExtra("step", step)).setup().get()

    private fun ResultActivity.text(item: Int, view: Int) =
        findViewById<View>(item).findViewById<TextView>(view)

    @Test
    fun fillsTheSlotsInDisplayOrder() {
        // Known keys are placed in display order into the first free slots, and unknown keys
        // follow under their raw name. Here NOM, PRENOM and SEXE fill fieldNiu, fieldCardNo and
        // fieldNom, and EXTRA fills fieldPrenom. The empty SEXE shows "—", confidence 0.93 adds "
        // (93%)", and 0.0 adds no suffix.
        show(mapOf("PRENOM" to "JEAN", "EXTRA" to "X", "SEXE" to "", "NOM" to "MBARGA"),
            mapOf("NOM" to 0.93, "PRENOM" to 0.0))
        val result = open("recto")
        val slots = listOf(R.id.fieldNiu, R.id.fieldCardNo, R.id.fieldNom, R.id.fieldPrenom)
        assertEquals(listOf("Nom" to "MBARGA  (93%)", "Prénom(s)" to "JEAN", "Sexe" to "—", "EXTRA" to "X"),
            slots.map { result.text(it, R.id.tvLabel).text.toString() to result.text(it, R.id.tvValue).text.toString() })
        assertEquals(ContextCompat.getColor(app, R.color.red_cameroon), result.text(R.id.fieldNom, R.id.tvValue).colour())
        // Slots left unused are hidden, and the count of four fields includes the empty SEXE.
        assertEquals(View.GONE, result.findViewById<View>(R.id.fieldDob).visibility)
        assertEquals("e-CNI Cameroun (Recto)", result.findViewById<TextView>(R.id.tvDocType).text)
        assertEquals("4 champs extraits — Confiance: 91%", result.findViewById<TextView>(R.id.tvDocConfidence).text)
    }

    @Test
    fun showsTheValidationsAndTellsAnExpiredCardFromAMissingDate() {
        // With a DATE_EXPIRATION value the failed check reads as an expired card. The second show
        // has no such field, so the same check reads as a missing date.
        show(mapOf("DATE_EXPIRATION" to "01/01/2020"), validation = ValidationData(true, false, false, true))
        val expired = open("recto")
        assertEquals("N° Identification valide", expired.text(R.id.valNiu, R.id.tvText).text)
        assertEquals("Dates non détectées ou format invalide", expired.text(R.id.valDate, R.id.tvText).text)
        assertEquals("Document expiré !", expired.text(R.id.valExpiry, R.id.tvText).text)
        assertEquals(ContextCompat.getColor(app, R.color.match_failed), expired.text(R.id.valExpiry, R.id.tvText).colour())
        // The liveness row is hidden outside the face_match step.
        assertEquals(View.GONE, expired.findViewById<View>(R.id.valLiveness).visibility)

        show(emptyMap(), validation = ValidationData(false, true, false, true))
        assertEquals("Date d'expiration non détectée", open("recto").text(R.id.valExpiry, R.id.tvText).text)
    }

    @Test
    fun coloursTheQualityBarsAtPointEightAndPointFive() {
        show(emptyMap())
        val result = open("recto")
        val colours = listOf(R.id.qualSharpness, R.id.qualBrightness, R.id.qualContrast).map {
            result.findViewById<View>(it).findViewById<android.widget.ProgressBar>(R.id.progressBar).progressTintList!!.defaultColor
        }
        assertEquals(listOf(R.color.match_success, R.color.yellow_cameroon, R.color.match_failed)
            .map { ContextCompat.getColor(app, it) }, colours)
        assertEquals("80%", result.text(R.id.qualSharpness, R.id.tvPercent).text)
    }

    @Test
    fun showsTheFaceMatchOnlyForItsStep() {
        show(emptyMap())
        SdkManager.faceMatchResult = faceMatch(false)
        val verso = open("verso")
        assertEquals(View.GONE, verso.findViewById<View>(R.id.cardMatchBanner).visibility)
        assertEquals("e-CNI Cameroun (Recto + Verso)", verso.findViewById<TextView>(R.id.tvDocType).text)

        val match = open("face_match")
        assertEquals(View.VISIBLE, match.findViewById<View>(R.id.cardFaceDetails).visibility)
        assertEquals("Identité Non Confirmée", match.findViewById<TextView>(R.id.tvMatchStatus).text)
        assertEquals("Similarité: 42% — Niveau: NO_MATCH", match.findViewById<TextView>(R.id.tvMatchScore).text)
        assertEquals("Fraude: PRINT", match.text(R.id.valLiveness, R.id.tvText).text)
        assertEquals("Détecté", match.text(R.id.fieldAttack, R.id.tvValue).text)
        assertEquals("1234 ms", match.text(R.id.fieldProcessTime, R.id.tvValue).text)
    }

    @Test
    fun routesThePrimaryAndSecondaryButtonsForEachStep() {
        // The recto and verso routes open camera screens, and the camera permission is granted
        // before their buttons are clicked.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val routes = listOf(
            Triple("recto", "Continuer → Scanner le Verso", ScanActivity::class.java),
            Triple("verso", "Continuer → Prendre un Selfie", SelfieActivity::class.java),
            Triple("face_match", "Nouvelle Vérification", MainActivity::class.java),
            Triple("other", "Terminé", null))
        for ((step, label, next) in routes) {
            show(mapOf("NOM" to "MBARGA"))
            SdkManager.faceMatchResult = faceMatch(true)
            val result = open(step)
            val primary = result.findViewById<TextView>(R.id.btnPrimary)
            assertEquals(label, primary.text)
            primary.performClick()
            val intent = shadowOf(app).nextStartedActivity
            // For "other" no activity starts and the result screen stays open. Every other route
            // starts its screen and finishes the result screen, and face_match also clears the
            // extraction.
            assertEquals(next?.name, intent?.component?.className)
            assertEquals(next != null, result.isFinishing)
            if (step == "recto") assertEquals("verso", intent!!.getStringExtra("scan_side"))
            if (step == "face_match") assertNull(SdkManager.extractionResult)
        }
        show(mapOf("NOM" to "MBARGA"))
        open("recto").findViewById<View>(R.id.btnSecondary).performClick()
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // btnSecondary restarts MainActivity with CLEAR_TOP and clears the extraction, whatever
        // the step.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertNull(SdkManager.extractionResult)
    }
}
