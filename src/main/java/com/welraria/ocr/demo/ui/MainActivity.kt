/*
 * Main screen of a capture flow that goes recto scan, verso scan, then selfie. It initialises
 * SdkManager, resends saved analytics events on the IO dispatcher, and sends three buttons to the
 * scan, selfie and result screens. All progress lives in SdkManager's flags and bitmaps, and
 * updateUI reads them again on every onResume. Camera actions pass through withCamera, which runs
 * them at once or parks them in pendingAction until the permission callback grants access.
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
import androidx.lifecycle.lifecycleScope
import com.welraria.ocr.demo.R
import com.welraria.ocr.demo.databinding.ActivityMainBinding
import com.welraria.ocr.demo.utils.AnalyticsClient
import com.welraria.ocr.demo.utils.SdkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Only one deferred camera action is kept, so a later tap replaces an earlier one, and it
     * stays set after it runs.
     */
    private var pendingAction: (() -> Unit)? = null

    /**
     * The launcher is registered as a field initializer, before the activity starts. On refusal
     * the pending action is not run and a long toast is shown instead.
     */
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) pendingAction?.invoke()
        else Toast.makeText(this, R.string.permission_required, Toast.LENGTH_LONG).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Initialisation du SDK
        SdkManager.initialize(this)
        // Les événements restés en attente sont renvoyés
        lifecycleScope.launch(Dispatchers.IO) { AnalyticsClient.retrySavedEvents() }

        binding.btnScanDocument.setOnClickListener {
            withCamera {
                // reset runs before every recto scan, re-scans included, and always before the
                // ScanActivity intent is built.
                SdkManager.reset()  // Réinitialiser avant de commencer
                val intent = Intent(this, ScanActivity::class.java).apply {
                    putExtra("scan_side", "recto")
                }
                startActivity(intent)
            }
        }

        binding.btnTakeSelfie.setOnClickListener {
            withCamera {
                startActivity(Intent(this, SelfieActivity::class.java))
            }
        }

        binding.btnViewResults.setOnClickListener {
            // Ouvre les résultats à l'étape la plus avancée
            val step = when {
                // The most advanced step wins: with recto and verso scanned but no selfie, step is
                // "verso". With nothing scanned the click returns without starting anything.
                SdkManager.isSelfieScanned -> "face_match"
                SdkManager.isVersoScanned  -> "verso"
                SdkManager.isRectoScanned  -> "recto"
                else                       -> return@setOnClickListener
            }
            startActivity(Intent(this, ResultActivity::class.java).apply {
                putExtra("step", step)
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // The UI is rebuilt on each return because the scan and selfie screens change SdkManager
        // while this activity is paused.
        updateUI()
    }

    private fun updateUI() {
        val recto  = SdkManager.isRectoScanned
        val verso  = SdkManager.isVersoScanned
        val selfie = SdkManager.isSelfieScanned

        // Texte de statut selon la progression
        binding.tvStatus.text = when {
            // Checks run from the furthest step back, so a set selfie flag decides the text
            // whatever recto and verso hold.
            selfie -> getString(R.string.status_step3)
            verso  -> "Étape 3/4 : Prendre un Selfie"
            recto  -> "Étape 2/4 : Scanner le Verso"
            else   -> "Étape 1/4 : Scanner le Recto"
        }

        // Dots de progression
        binding.step1Dot.setBackgroundResource(if (recto)  R.drawable.dot_active else R.drawable.dot_inactive)
        binding.step2Dot.setBackgroundResource(if (verso)  R.drawable.dot_active else R.drawable.dot_inactive)
        binding.step3Dot.setBackgroundResource(if (selfie) R.drawable.dot_active else R.drawable.dot_inactive)

        // Bouton scan : change le texte selon l'état
        binding.btnScanDocument.text = when {
            recto -> "Re-scanner la CNI"
            else  -> getString(R.string.btn_scan_document)
        }
        // Selfie is enabled only after the verso scan, and results only after the recto scan,
        // matching the order in the status text.
        binding.btnTakeSelfie.isEnabled = verso
        binding.btnViewResults.isEnabled = recto

        // Miniatures recto
        if (SdkManager.rectoBitmap != null) {
            // When the recto bitmap exists, the preview and its check mark replace the
            // placeholder. Otherwise the placeholder returns, which clears a stale thumbnail after
            // a reset.
            binding.ivDocPreview.setImageBitmap(SdkManager.rectoBitmap)
            binding.ivDocPreview.visibility = View.VISIBLE
            binding.docPlaceholder.visibility = View.GONE
            binding.ivDocCheck.visibility = View.VISIBLE
        } else {
            binding.ivDocPreview.visibility = View.GONE
            binding.docPlaceholder.visibility = View.VISIBLE
            binding.ivDocCheck.visibility = View.GONE
        }

        // Miniatures selfie
        if (SdkManager.selfieBitmap != null) {
            binding.ivSelfiePreview.setImageBitmap(SdkManager.selfieBitmap)
            binding.ivSelfiePreview.visibility = View.VISIBLE
            binding.selfiePlaceholder.visibility = View.GONE
            binding.ivSelfieCheck.visibility = View.VISIBLE
        } else {
            binding.ivSelfiePreview.visibility = View.GONE
            binding.selfiePlaceholder.visibility = View.VISIBLE
            binding.ivSelfieCheck.visibility = View.GONE
        }
    }

    /**
     * Checks the CAMERA permission each time; if it is already granted the action runs
     * synchronously, with no dialog.
     */
    private fun withCamera(action: () -> Unit) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED) {
            action()
        } else {
            pendingAction = action
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }
}
