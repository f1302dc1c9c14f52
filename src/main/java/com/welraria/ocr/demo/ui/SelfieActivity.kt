/*
 * Runs the same capture flow as ScanActivity with the front camera, looking its views up by id.
 * The current preview frame goes to SdkManager.processSelfieAndMatch on Dispatchers.Default, and
 * ResultActivity then opens with step "face_match".
 */
package com.welraria.ocr.demo.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.view.PreviewView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.welraria.ocr.demo.R
import com.welraria.ocr.demo.utils.SdkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelfieActivity : AppCompatActivity() {

    private lateinit var cameraPreview: PreviewView
    private lateinit var tvInstruction: TextView
    private lateinit var fabCapture: FloatingActionButton
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selfie)

        cameraPreview = findViewById(R.id.cameraPreview)
        tvInstruction = findViewById(R.id.tvInstruction)
        fabCapture    = findViewById(R.id.fabCapture)
        progressBar   = findViewById(R.id.progressBar)

        // Ovale de cadrage du visage par-dessus l'aperçu
        findViewById<ImageView>(R.id.faceFrame).setImageResource(R.drawable.face_oval_frame)
        tvInstruction.setText(R.string.hint_selfie)

        findViewById<View>(R.id.btnClose).setOnClickListener { finish() }
        fabCapture.setOnClickListener { capture() }

        // startPreview is the extension declared in ScanActivity.kt. Here it is bound to the front
        // camera for the selfie.
        startPreview(cameraPreview, CameraSelector.DEFAULT_FRONT_CAMERA)
    }

    private fun capture() {
        val frame = cameraPreview.bitmap
        if (frame == null) {
            tvInstruction.setText(R.string.error_camera)
            return
        }
        // Nothing re-enables the button or hides the progress bar, because the activity finishes
        // as soon as processing returns.
        progressBar.visibility = View.VISIBLE
        fabCapture.isEnabled = false

        lifecycleScope.launch {
            // The returned match is not read, and there is no failure branch: the result screen
            // opens after every processed frame, whether or not matching succeeded.
            withContext(Dispatchers.Default) { SdkManager.processSelfieAndMatch(frame) }
            startActivity(Intent(this@SelfieActivity, ResultActivity::class.java).apply {
                putExtra("step", "face_match")
            })
            finish()
        }
    }
}
