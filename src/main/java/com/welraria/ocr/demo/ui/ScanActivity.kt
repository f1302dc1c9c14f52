/*
 * Shows the back-camera preview and, on a tap, takes the frame currently shown and hands it to
 * SdkManager's recto or verso processing off the main thread. It then either opens ResultActivity
 * or stays on screen with an error message. The side is read once in onCreate from the "scan_side"
 * extra and is passed on unchanged as the "step" extra of the result screen. startPreview, which
 * SelfieActivity also uses, binds the camera only after the camera provider's future completes.
 */
package com.welraria.ocr.demo.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.welraria.ocr.demo.R
import com.welraria.ocr.demo.databinding.ActivityScanBinding
import com.welraria.ocr.demo.utils.SdkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScanActivity : AppCompatActivity() {

    private lateinit var binding: ActivityScanBinding

    /** "recto" ou "verso", selon l'écran qui a ouvert celui-ci. */
    private var side: String = "recto"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityScanBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Without the extra the side is "recto", and capture processes any value other than
        // "verso" as a recto.
        side = intent.getStringExtra("scan_side") ?: "recto"
        binding.tvInstruction.setText(R.string.hint_scan)

        binding.btnClose.setOnClickListener { finish() }
        binding.fabCapture.setOnClickListener { capture() }

        startPreview(binding.cameraPreview, CameraSelector.DEFAULT_BACK_CAMERA)
    }

    private fun capture() {
        // La capture est l'image courante de l'aperçu, null tant que la caméra n'en montre aucune.
        val frame = binding.cameraPreview.bitmap
        if (frame == null) {
            binding.tvInstruction.setText(R.string.error_camera)
            return
        }
        // The button stays disabled until the coroutine below finishes, so repeated taps cannot
        // start a second run on the same frame.
        binding.progressBar.visibility = View.VISIBLE
        binding.fabCapture.isEnabled = false

        lifecycleScope.launch {
            // Processing runs on Dispatchers.Default, and lifecycleScope resumes on the main
            // thread afterwards, so the view changes below are made there.
            val result = withContext(Dispatchers.Default) {
                if (side == "verso") SdkManager.processVerso(frame) else SdkManager.processRecto(frame)
            }
            binding.progressBar.visibility = View.GONE
            binding.fabCapture.isEnabled = true

            if (result.success) {
                startActivity(Intent(this@ScanActivity, ResultActivity::class.java).apply {
                    putExtra("step", side)
                })
                // Finishing removes the scan screen from the back stack, so Back from the result
                // returns to MainActivity, which AppTest checks.
                finish()
            } else {
                // Capture refusée (copie noir et blanc, image illisible) : on reste pour réessayer.
                binding.tvInstruction.text =
                    result.errorMessage.ifEmpty { getString(R.string.error_no_document) }
            }
        }
    }
}

/**
 * Lie l'aperçu [view] à la caméra [selector] pour la durée de vie de l'activité. Sans cette
 * caméra, l'écran reste utilisable et le signale.
 */
internal fun AppCompatActivity.startPreview(view: PreviewView, selector: CameraSelector) {
    // The listener runs on the main executor once the provider is ready. Any exception while
    // building the preview or binding it, such as a missing camera for the selector, only shows a
    // toast, and the activity stays open.
    val future = ProcessCameraProvider.getInstance(this)
    future.addListener({
        try {
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
            future.get().bindToLifecycle(this, selector, preview)
        } catch (e: Exception) {
            Toast.makeText(this, R.string.error_camera, Toast.LENGTH_LONG).show()
        }
    }, ContextCompat.getMainExecutor(this))
}
