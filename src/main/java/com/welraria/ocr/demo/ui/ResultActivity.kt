/*
 * Shows one step's document extraction result from the shared SdkManager state and sends the user
 * to the next step of the flow. The "step" extra sets currentStep, which picks the labels, whether
 * the face-match section appears and where the primary button leads: recto goes to the verso scan,
 * verso goes to the selfie, and face_match returns to MainActivity. Any step that opens the camera
 * first goes through withCamera, which may park the action in pendingAction until the permission
 * callback runs it. displayResults reads everything from SdkManager once, in onCreate, so that
 * state must already be filled when this screen starts.
 */
package com.welraria.ocr.demo.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.welraria.ocr.demo.R
import com.welraria.ocr.demo.databinding.ActivityResultBinding
import com.welraria.ocr.demo.utils.SdkManager

class ResultActivity : AppCompatActivity() {

    private lateinit var binding: ActivityResultBinding

    /**
     * Holds the action deferred until the camera permission is granted. Each request overwrites
     * it, and it is not cleared after it runs or after a denial.
     */
    private var pendingAction: (() -> Unit)? = null

    /**
     * Registered in a field initializer so the launcher exists before the activity is started, as
     * the Activity Result API requires. On denial only a toast is shown and the parked action is
     * dropped.
     */
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) pendingAction?.invoke()
        else Toast.makeText(this, R.string.permission_required, Toast.LENGTH_SHORT).show()
    }

    /**
     * Expected values are "recto", "verso" and "face_match". Any other value gives the "Terminé"
     * label and a primary button that does nothing.
     */
    private var currentStep: String = "recto"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityResultBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra falls back to the first step, "recto".
        currentStep = intent.getStringExtra("step") ?: "recto"

        // displayResults returns early when SdkManager has no extraction result, but the buttons
        // are still wired afterwards, so navigation keeps working on an empty screen.
        displayResults()
        setupButtons()
    }

    private fun setupButtons() {
        binding.btnSecondary.setOnClickListener {
            // Clears the shared SDK state before going home, so a new run does not show this run's
            // bitmaps or results. CLEAR_TOP drops the flow's activities stacked above an existing
            // MainActivity.
            SdkManager.reset()
            startActivity(Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            })
            finish()
        }

        binding.btnPrimary.setOnClickListener {
            // Each branch finishes this activity after navigating, so the flow never returns to a
            // stale result screen.
            when (currentStep) {
                "recto" -> withCamera {
                    startActivity(Intent(this, ScanActivity::class.java).apply {
                        putExtra("scan_side", "verso")
                    })
                    finish()
                }
                "verso" -> withCamera {
                    startActivity(Intent(this, SelfieActivity::class.java))
                    finish()
                }
                "face_match" -> {
                    SdkManager.reset()
                    startActivity(Intent(this, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    })
                    finish()
                }
                else -> {}
            }
        }
    }

    /**
     * Runs the action at once if CAMERA is already granted. Otherwise it parks the action and asks
     * for the permission, and the launcher callback runs it only on a grant.
     */
    private fun withCamera(action: () -> Unit) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) { action() }
        else { pendingAction = action; cameraPermission.launch(Manifest.permission.CAMERA) }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Affichage des résultats
    // ──────────────────────────────────────────────────────────────────────────

    private fun displayResults() {
        val result    = SdkManager.extractionResult ?: return
        val faceMatch = SdkManager.faceMatchResult
        // Face-match data is shown only at the final step, even if SdkManager still holds a result
        // from earlier.
        val hasFaceMatch = currentStep == "face_match" && faceMatch != null
        val fields    = result.fields

        // ── Miniature du document ─────────────────────────────────
        SdkManager.rectoBitmap?.let { binding.ivDocThumb.setImageBitmap(it) }

        // ── Info document ─────────────────────────────────────────
        val sideLabel = when (currentStep) { "recto" -> " (Recto)"; "verso" -> " (Recto + Verso)"; else -> "" }
        binding.tvDocType.text = when (result.documentType) {
            "CMR_CNI_POLY_2016"    -> "e-CNI Cameroun$sideLabel"
            "CMR_CNI_PAPER_LEGACY" -> "CNI Papier$sideLabel"
            else -> "${result.documentType}$sideLabel"
        }
        // toInt truncates, so an overallConfidence of 0.937 with 7 fields shows "7 champs extraits
        // — Confiance: 93%".
        binding.tvDocConfidence.text =
            "${fields.size} champs extraits — Confiance: ${(result.overallConfidence * 100).toInt()}%"

        // ── Champs — STYLE UNIFORME ───────────────────────────────
        // Ordre d'affichage des champs connus
        val fieldDisplayOrder = listOf(
            "NUMERO_ID"       to "N° Identification",
            "NOM"             to "Nom",
            "PRENOM"          to "Prénom(s)",
            "DATE_NAISSANCE"  to "Date de naissance",
            "SEXE"            to "Sexe",
            "DATE_EXPIRATION" to "Date d'expiration",
            "NOM_PERE"        to "Nom du père",
            "NOM_MERE"        to "Nom de la mère",
            "LIEU_NAISSANCE"  to "Lieu de naissance",
            "PROFESSION"      to "Profession",
            "DATE_DELIVRANCE" to "Date de délivrance",
            "TAILLE"          to "Taille",
            "NUMERO_CARTE"    to "N° Carte CNI"
        )

        // Emplacements disponibles, remplis dans l'ordre
        val fieldBindings = listOf(
            binding.fieldNiu,
            binding.fieldCardNo,
            binding.fieldNom,
            binding.fieldPrenom,
            binding.fieldDob,
            binding.fieldPob,
            binding.fieldSex,
            binding.fieldNationality,
            binding.fieldIssueDate,
            binding.fieldExpiryDate
        )

        // Masquer tous les champs d'abord
        fieldBindings.forEach { it.root.visibility = View.GONE }

        // Remplir les champs dans l'ordre logique
        var slotIdx = 0

        // Known keys fill the slots in this fixed order, and each label is set per item, so a
        // slot's binding name does not tell what it shows. There are 13 known keys but only 10
        // slots: if all are present, DATE_DELIVRANCE, TAILLE and NUMERO_CARTE are cut off.
        for ((key, label) in fieldDisplayOrder) {
            // Absent or null values take no slot. An empty string still takes one and appears as a
            // red "—".
            val value = fields[key] ?: continue
            if (slotIdx >= fieldBindings.size) break
            // This local binding shadows the activity's binding inside the loop.
            val binding = fieldBindings[slotIdx]
            binding.root.visibility = View.VISIBLE
            setField(binding.root, label, value, result.fieldConfidences[key])
            slotIdx++
        }

        // Champs restants absents de l'ordre d'affichage
        for ((key, value) in fields) {
            // Keys outside the display order go into the remaining slots, in the map's iteration
            // order, with the raw key as label. The membership test scans the whole order list for
            // each key.
            if (fieldDisplayOrder.any { it.first == key }) continue
            if (slotIdx >= fieldBindings.size) break
            val binding = fieldBindings[slotIdx]
            binding.root.visibility = View.VISIBLE
            setField(binding.root, key, value, result.fieldConfidences[key])
            slotIdx++
        }

        // ── Validations ───────────────────────────────────────────
        setValidation(binding.valNiu.root,
            "N° Identification valide", "N° Identification non détecté",
            result.validation.niuValid)
        setValidation(binding.valDate.root,
            "Dates au format valide", "Dates non détectées ou format invalide",
            result.validation.dateFormatValid)
        // The failure text tells apart an expired date and a date that was never extracted.
        setValidation(binding.valExpiry.root,
            "Document non expiré",
            if (fields["DATE_EXPIRATION"] != null) "Document expiré !"
            else "Date d'expiration non détectée",
            result.validation.expiryNotPassed)
        // The repeated null check lets the compiler smart-cast faceMatch, because hasFaceMatch
        // alone does not narrow its type.
        if (hasFaceMatch && faceMatch != null) {
            binding.valLiveness.root.visibility = View.VISIBLE
            setValidation(binding.valLiveness.root,
                "Personne réelle (${(faceMatch.livenessResult.confidence * 100).toInt()}%)",
                "Fraude: ${faceMatch.livenessResult.detectedAttack}",
                faceMatch.livenessResult.isLive)
        } else {
            binding.valLiveness.root.visibility = View.GONE
        }

        // ── Qualité ───────────────────────────────────────────────
        setQualityBar(binding.qualSharpness.root, "Netteté",     result.qualityScores.sharpness)
        setQualityBar(binding.qualBrightness.root,"Luminosité",  result.qualityScores.brightness)
        setQualityBar(binding.qualContrast.root,  "Contraste",   result.qualityScores.contrast)
        setQualityBar(binding.qualOverall.root,   "Score global",result.qualityScores.overall)

        // ── Face Match ────────────────────────────────────────────
        if (hasFaceMatch && faceMatch != null) {
            binding.cardMatchBanner.visibility = View.VISIBLE
            binding.cardFaceDetails.visibility = View.VISIBLE

            val isMatch  = faceMatch.isMatch
            val pct      = (faceMatch.similarityScore * 100).toInt()

            binding.bannerLayout.setBackgroundColor(
                ContextCompat.getColor(this, if (isMatch) R.color.match_success else R.color.match_failed))
            binding.ivMatchIcon.setImageResource(
                if (isMatch) R.drawable.ic_check_circle else R.drawable.ic_error)
            binding.tvMatchStatus.text = if (isMatch) "Identité Vérifiée" else "Identité Non Confirmée"
            binding.tvMatchScore.text  = "Similarité: $pct% — Niveau: ${faceMatch.matchLevel}"

            // If no cropped face is available, the whole recto image is shown instead, and the
            // same fallback applies to the selfie.
            val docFace = SdkManager.documentFaceBitmap ?: SdkManager.rectoBitmap
            docFace?.let { binding.ivDocFace.setImageBitmap(it) }
            val selfieFace = SdkManager.selfieFaceBitmap ?: SdkManager.selfieBitmap
            selfieFace?.let { binding.ivSelfieFace.setImageBitmap(it) }

            // Champs face details — style uniforme aussi
            val faceDetailBindings = listOf(
                binding.fieldSimilarity, binding.fieldMatchLevel,
                binding.fieldThreshold,  binding.fieldLiveness,
                binding.fieldAttack,     binding.fieldProcessTime
            )
            // Entries pair with faceDetailBindings by index, so the row a binding shows depends
            // only on list position. Both lists have six items.
            val faceDetails = listOf(
                "Similarité"  to "$pct%",
                "Niveau"      to faceMatch.matchLevel,
                "Seuil"       to "${(faceMatch.thresholdUsed * 100).toInt()}%",
                "Liveness"    to if (faceMatch.livenessResult.isLive) "Réel" else "Suspect",
                "Visage CNI"  to if (faceMatch.docFaceDetected) "Détecté" else "Non détecté",
                "Temps"       to "${faceMatch.processingTimeMs.toInt()} ms"
            )
            faceDetailBindings.forEachIndexed { i, b ->
                if (i < faceDetails.size) {
                    b.root.visibility = View.VISIBLE
                    // A null confidence means no percentage suffix is added to these values.
                    setField(b.root, faceDetails[i].first, faceDetails[i].second, null)
                }
            }

            // At face_match the primary button restarts the flow (see setupButtons), so its label
            // reflects that.
            binding.btnPrimary.text = "Nouvelle Vérification"
        } else {
            binding.cardMatchBanner.visibility = View.GONE
            binding.cardFaceDetails.visibility = View.GONE
            binding.btnPrimary.text = when (currentStep) {
                "recto" -> "Continuer → Scanner le Verso"
                "verso" -> "Continuer → Prendre un Selfie"
                else    -> "Terminé"
            }
        }

        // Scroll en haut après affichage de tous les champs
        binding.scrollView.post {
            // Posting defers the scroll until after the layout pass that follows all these
            // visibility changes. Scrolling at once could be undone once the new content is
            // measured.
            binding.scrollView.scrollTo(0, 0)
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun setField(view: android.view.View, label: String, value: String?, confidence: Number?) {
        view.findViewById<android.widget.TextView>(R.id.tvLabel).text = label
        val tvVal = view.findViewById<android.widget.TextView>(R.id.tvValue)
        // Example: value "MBALLA" with confidence 0.87 gives "MBALLA  (87%)" in black. A null or 0
        // confidence gives only the value, and an empty value gives a red "—".
        if (value.isNullOrEmpty()) {
            tvVal.text = "—"
            tvVal.setTextColor(ContextCompat.getColor(this, R.color.red_cameroon))
        } else {
            val conf = confidence?.toFloat() ?: 0f
            tvVal.text = if (conf > 0f) "$value  (${(conf * 100).toInt()}%)" else value
            tvVal.setTextColor(ContextCompat.getColor(this, R.color.black))
        }
    }

    /**
     * Picks the icon, tint and message together from one flag, so all three always agree.
     */
    private fun setValidation(view: android.view.View, ok: String, fail: String, valid: Boolean) {
        val icon = view.findViewById<android.widget.ImageView>(R.id.ivIcon)
        val text = view.findViewById<android.widget.TextView>(R.id.tvText)
        val color = if (valid) R.color.match_success else R.color.match_failed
        icon.setImageResource(if (valid) R.drawable.ic_check_circle else R.drawable.ic_error)
        icon.setColorFilter(ContextCompat.getColor(this, color))
        text.text = if (valid) ok else fail
        text.setTextColor(ContextCompat.getColor(this, color))
    }

    /**
     * Example: a score of 0.65 shows "65%" with a yellow bar. The bounds are inclusive, so exactly
     * 0.8 is green and exactly 0.5 is yellow.
     */
    private fun setQualityBar(view: android.view.View, label: String, score: Float) {
        val pct = (score * 100).toInt()
        view.findViewById<android.widget.TextView>(R.id.tvLabel).text      = label
        view.findViewById<android.widget.TextView>(R.id.tvPercent).text    = "$pct%"
        val bar = view.findViewById<android.widget.ProgressBar>(R.id.progressBar)
        bar.progress = pct
        bar.progressTintList = ContextCompat.getColorStateList(this, when {
            score >= 0.8f -> R.color.match_success
            score >= 0.5f -> R.color.yellow_cameroon
            else          -> R.color.match_failed
        })
    }
}
