package com.welraria.ocr.sdk.internal

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Wrapper around ML Kit Text Recognition. A single shared instance; the
 * recognizer client is created lazily on first use.
 */
internal object OcrEngine {

    private val recognizer: TextRecognizer by lazy {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    /** Optional shadow CRNN. Only used when [shadowCrnnEnabled] is on.
     *  Default null → no-op. */
    @Volatile internal var crnn: CrnnRecognizer? = null

    /** When true, recognize() also runs the attached CRNN on each line. */
    @Volatile var shadowCrnnEnabled: Boolean = false

    fun attachCrnn(recognizer: CrnnRecognizer?) { crnn = recognizer }

    /**
     * Run OCR on [bitmap]; returns lines sorted top-to-bottom with the
     * line's source bbox + topY carried through. When the shadow
     * CRNN is attached + enabled, each line also carries
     * `crnnText` populated from a per-line CRNN pass over the same bbox.
     * On failure an empty list is returned.
     */
    suspend fun recognize(bitmap: Bitmap): List<OcrTextLine> = suspendCancellableCoroutine { cont ->
        val image = InputImage.fromBitmap(bitmap, 0)
        // If the caller is cancelled before the task finishes, the later resume is ignored.
        recognizer.process(image)
            .addOnSuccessListener { result ->
                val lines = ArrayList<OcrTextLine>()
                // The CRNN reference and the flag are read once per result, so a concurrent
                // attachCrnn or toggle cannot change the recognizer partway through one frame's
                // lines.
                val crnnSnapshot = if (shadowCrnnEnabled) crnn else null
                for (block in result.textBlocks) {
                    for (line in block.lines) {
                        val bbox = line.boundingBox
                        val crnnText = if (crnnSnapshot != null && crnnSnapshot.isAvailable && bbox != null) {
                            runCrnnOnLine(bitmap, bbox, line.text, crnnSnapshot)
                        } else ""
                        lines.add(OcrTextLine(
                            text = line.text,
                            topY = bbox?.top ?: 0,
                            bbox = bbox,
                            crnnText = crnnText,
                        ))
                    }
                }
                // Lines without a bbox get topY 0 and sort to the top. sortBy is stable, so lines
                // with equal topY keep ML Kit's block order.
                lines.sortBy { it.topY }
                cont.resume(lines)
            }
            .addOnFailureListener {
                // Failure and "no text found" both resume with an empty list, so callers cannot
                // tell them apart.
                cont.resume(emptyList())
            }
    }

    /** Crop a bbox out of the full-frame [bitmap] and run CRNN on just that
     *  crop. Bbox is clamped to bitmap bounds; returns "" for tiny crops or
     *  when cropping / recognition throws. */
    private fun runCrnnOnLine(
        bitmap: Bitmap, box: Rect, mlkitText: String,
        rec: CrnnRecognizer,
    ): String {
        val left   = box.left.coerceAtLeast(0)
        val top    = box.top.coerceAtLeast(0)
        val right  = box.right.coerceAtMost(bitmap.width)
        val bottom = box.bottom.coerceAtMost(bitmap.height)
        // Crops under 12 px wide or 10 px tall are skipped. This also rejects boxes lying outside
        // the bitmap, where clamping leaves a zero or negative size.
        if (right - left < 12 || bottom - top < 10) return ""
        return try {
            val crop = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
            // For "12.5" the ratio is 3/4 = 0.75 and every character is allowed, so NUMERIC. For
            // "A1" the ratio is 0.5, but 'A' forces LATIN.
            val digitRatio = if (mlkitText.isNotEmpty())
                mlkitText.count { it.isDigit() }.toDouble() / mlkitText.length.toDouble()
            else 0.0
            // NUMERIC alphabet when ≥50 % digits and every char is a digit or
            // one of " ./-:°,"; otherwise LATIN.
            val numeric = digitRatio >= 0.5 && mlkitText.all { it.isDigit() || " ./-:°,".contains(it) }
            val variant = if (numeric) CrnnRecognizer.Variant.NUMERIC else CrnnRecognizer.Variant.LATIN
            val text = rec.recognize(crop, variant)
            // createBitmap can hand back the source bitmap itself when the crop covers it whole,
            // and recycling that would free the caller's frame.
            if (crop != bitmap) crop.recycle()
            text
        } catch (e: Exception) { "" }
    }

    /**
     * Per-channel percentile stretch of the source bitmap.
     *
     * Each of R/G/B gets its own 256-bucket histogram; the 2nd and 98th
     * percentiles of that channel are remapped to 0 and 255 and values
     * in between are scaled linearly (clamped to 0..255). A channel whose
     * cut points are degenerate (hi ≤ lo) is passed through unchanged.
     * Always returns a new ARGB_8888 bitmap.
     */
    fun enhanceForOcr(bitmap: Bitmap): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        // Holds two w*h int arrays at once: a 4000x3000 frame needs about 48 MB each.
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)

        // Per-channel histograms + 2nd/98th percentile cut points.
        val rHist = IntArray(256); val gHist = IntArray(256); val bHist = IntArray(256)
        for (p in pixels) {
            rHist[Color.red(p)]++
            gHist[Color.green(p)]++
            bHist[Color.blue(p)]++
        }
        val rLo = percentile(pixels, rHist, 0.02f); val rHi = percentile(pixels, rHist, 0.98f)
        val gLo = percentile(pixels, gHist, 0.02f); val gHi = percentile(pixels, gHist, 0.98f)
        val bLo = percentile(pixels, bHist, 0.02f); val bHi = percentile(pixels, bHist, 0.98f)

        val out = IntArray(pixels.size)
        for (i in pixels.indices) {
            val p = pixels[i]
            val r = stretch(Color.red(p),   rLo, rHi)
            val g = stretch(Color.green(p), gLo, gHi)
            val b = stretch(Color.blue(p),  bLo, bHi)
            // Color.rgb drops the source alpha, so the output is fully opaque.
            out[i] = Color.rgb(r, g, b)
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
            it.setPixels(out, 0, w, 0, 0, w, h)
        }
    }

    private fun percentile(pixels: IntArray, hist: IntArray, fraction: Float): Int {
        // For 10,000 pixels and 0.02, the target is 200, and the first bucket whose running count
        // reaches 200 is returned.
        val target = (pixels.size * fraction).toInt()
        var sum = 0
        for (i in hist.indices) {
            sum += hist[i]
            if (sum >= target) return i
        }
        return 255
    }

    private fun stretch(v: Int, lo: Int, hi: Int): Int {
        if (hi <= lo) return v
        // With lo=20, hi=220 and v=120: 100*255/200 = 127. Values below lo go negative and clamp
        // to 0.
        return ((v - lo) * 255 / (hi - lo)).coerceIn(0, 255)
    }

    /**
     * Cheap sharpness + brightness quality assessment.
     *
     * Samples luminance on a grid (about 150 samples along the longer side)
     * and returns (sharpness, brightness, overall), each in 0..1.
     * Sharpness is the luminance variance scaled by 1/2000; brightness is
     * the distance of the mean luminance from 128; overall is their average.
     */
    fun assessQuality(bitmap: Bitmap): Triple<Float, Float, Float> {
        val w = bitmap.width
        val h = bitmap.height
        // For 3000x2000 the stride is 20, giving a 150x100 sample grid. Images up to 299 px on the
        // long side use stride 1.
        val stride = Math.max(1, Math.max(w, h) / 150)

        var sumLum = 0.0
        var sumLumSq = 0.0
        var count = 0

        for (y in 0 until h step stride) {
            for (x in 0 until w step stride) {
                val p = bitmap.getPixel(x, y)
                val l = Color.red(p) * 0.299 + Color.green(p) * 0.587 + Color.blue(p) * 0.114
                sumLum += l
                sumLumSq += l * l
                count++
            }
        }
        val mean = sumLum / count
        // Population variance. A variance of 2000 or more (std ≈ 45) scores 1, and rounding below
        // zero clamps to 0.
        val sharpnessScore = ((sumLumSq / count - mean * mean) / 2000.0).toFloat().coerceIn(0f, 1f)

        // Brightness score: 128-distance in [0,255].
        val brightnessScore = (1.0 - (kotlin.math.abs(mean - 128.0) / 128.0)).toFloat()
            .coerceIn(0f, 1f)

        val overall = (sharpnessScore * 0.5f + 0.5f * brightnessScore).coerceIn(0f, 1f)
        return Triple(sharpnessScore, brightnessScore, overall)
    }
}
