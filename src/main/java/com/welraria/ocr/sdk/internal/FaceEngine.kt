/*
 * Finds the largest face in a bitmap, crops it with padding, and scores how alike two face crops
 * are on a 0-to-1 scale. Detection uses an ML Kit detector that is built on first use. Comparison
 * uses the FaceEmbedder in the volatile field when init has created one that reports itself
 * available. Otherwise it blends colour-histogram, block-luminance and edge-histogram similarities
 * of 128x128 rescaled copies. matchLevel turns a normalized score into a label, and until init
 * succeeds every comparison takes the histogram path.
 */
package com.welraria.ocr.sdk.internal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import kotlin.coroutines.resume
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Face engine with embedding-based comparison when available.
 *
 * Strategy selection (at comparison time):
 * - If the embedding model is loaded → cosine similarity of face embeddings
 * - Else → histogram-based fallback
 *
 * Call [init] once to load the embedder.
 */
internal object FaceEngine {

    /**
     * Stays null until init succeeds, so readers fall back to histograms rather than failing.
     */
    @Volatile private var embedder: FaceEmbedder? = null

    private val detector by lazy {
        FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setMinFaceSize(0.10f)
                .build()
        )
    }

    /**
     * Builds the embedder from the application context only when none is held yet. Any exception
     * from construction is swallowed and leaves the field null, so a later call tries again.
     */
    fun init(context: Context) {
        if (embedder == null) {
            runCatching {
                embedder = FaceEmbedder(context.applicationContext)
            }
        }
    }

    val hasEmbedder: Boolean get() = embedder?.isAvailable() == true

    /**
     * Suspends until the detector reports. No face, a detector failure, or a padded crop of 20
     * pixels or less on a side all resume with null.
     */
    suspend fun detectAndCrop(bitmap: Bitmap): Bitmap? =
        suspendCancellableCoroutine { cont ->
            val image = InputImage.fromBitmap(bitmap, 0)
            detector.process(image)
                .addOnSuccessListener { faces ->
                    if (faces.isEmpty()) { cont.resume(null); return@addOnSuccessListener }
                    // The non-null assertion holds because an empty list has already returned. The
                    // face with the largest bounding-box area wins.
                    val face = faces.maxByOrNull { it.boundingBox.width() * it.boundingBox.height() }!!
                    val b = face.boundingBox
                    // Pads each edge by 15% of the longer box side, clamped to the bitmap. For
                    // example, a 200x100 box gets pad 30, so a box whose left edge is at 10 starts
                    // its crop at 0.
                    val pad = (max(b.width(), b.height()) * 0.15f).toInt()
                    val l = max(0, b.left - pad)
                    val t = max(0, b.top - pad)
                    val r = minOf(bitmap.width, b.right + pad)
                    val bo = minOf(bitmap.height, b.bottom + pad)
                    val w = r - l; val h = bo - t
                    if (w <= 20 || h <= 20) { cont.resume(null); return@addOnSuccessListener }
                    cont.resume(Bitmap.createBitmap(bitmap, l, t, w, h))
                }
                .addOnFailureListener { cont.resume(null) }
        }

    /**
     * Compare two face crops and return similarity in [0, 1].
     * Uses embeddings when available, histogram fallback otherwise.
     */
    fun compare(face1: Bitmap, face2: Bitmap): Float {
        val (normalized, _, _) = compareWithDiagnostics(face1, face2)
        return normalized
    }

    /**
     * Returns [normalizedScore, rawScore, method] where:
     * - normalizedScore: always in [0, 1], suitable for matchLevel thresholds
     * - rawScore: the raw embedding cosine, or NaN for the histogram fallback
     * - method: "EMBEDDING" or "HISTOGRAM"
     */
    fun compareWithDiagnostics(face1: Bitmap, face2: Bitmap): Triple<Float, Float, String> {
        val emb = embedder
        // Both crops must embed. If either embed returns null, the histogram path runs, and the
        // method string in the result tells which scale the score came from.
        if (emb != null && emb.isAvailable()) {
            val e1 = emb.embed(face1)
            val e2 = emb.embed(face2)
            if (e1 != null && e2 != null) {
                val cosine = emb.rawCosine(e1, e2)
                // Cosine ∈ [-1, 1] → remap to [0, 1]
                val normalized = ((cosine + 1f) / 2f).coerceIn(0f, 1f)
                // A cosine of 0.5 becomes 0.75, which matchLevel labels HIGH, while a cosine of 0
                // lands at 0.5, which is LOW.
                return Triple(normalized, cosine, "EMBEDDING")
            }
        }
        val score = compareLegacyHistogram(face1, face2)
        // NaN marks that the fallback has no raw score.
        return Triple(score, Float.NaN, "HISTOGRAM")
    }

    private fun compareLegacyHistogram(face1: Bitmap, face2: Bitmap): Float {
        // Both crops are rescaled to one square size so the per-pixel and per-block loops can read
        // both at the same coordinates. Each part lies in [0, 1] and the weights sum to 1.
        val size = 128
        val f1 = Bitmap.createScaledBitmap(face1, size, size, true)
        val f2 = Bitmap.createScaledBitmap(face2, size, size, true)

        val hist  = compareColorHistograms(f1, f2)   // 40%
        val struct = compareStructure(f1, f2)         // 35%
        val edge  = compareEdges(f1, f2)              // 25%

        return (hist * 0.40f + struct * 0.35f + edge * 0.25f).coerceIn(0f, 1f)
    }

    /**
     * Thresholds are inclusive lower bounds checked from the top, so 0.70 gives MEDIUM and exactly
     * 0.50 gives LOW.
     */
    fun matchLevel(score: Float): String = when {
        score >= 0.85f -> "VERY_HIGH"
        score >= 0.75f -> "HIGH"
        score >= 0.65f -> "MEDIUM"
        score >= 0.50f -> "LOW"
        else -> "NO_MATCH"
    }

    // ── Histogram comparison (YCbCr colour space) ───────────────────────────
    private fun compareColorHistograms(f1: Bitmap, f2: Bitmap): Float {
        // Each channel value 0..255 falls into one of 32 bins of width 8, so Y 200 goes to bin 25.
        // Luma counts for half, and each chroma channel for a quarter.
        val bins = 32
        val h1y = IntArray(bins); val h1cb = IntArray(bins); val h1cr = IntArray(bins)
        val h2y = IntArray(bins); val h2cb = IntArray(bins); val h2cr = IntArray(bins)

        // Iterates over f1's size and reads f2 at the same points, which relies on both being the
        // same size.
        for (y in 0 until f1.height) {
            for (x in 0 until f1.width) {
                val p1 = f1.getPixel(x, y); val p2 = f2.getPixel(x, y)
                val ycbcr1 = rgbToYCbCr(Color.red(p1), Color.green(p1), Color.blue(p1))
                val ycbcr2 = rgbToYCbCr(Color.red(p2), Color.green(p2), Color.blue(p2))
                h1y [(ycbcr1[0] * bins / 256).coerceIn(0, bins - 1)]++
                h1cb[(ycbcr1[1] * bins / 256).coerceIn(0, bins - 1)]++
                h1cr[(ycbcr1[2] * bins / 256).coerceIn(0, bins - 1)]++
                h2y [(ycbcr2[0] * bins / 256).coerceIn(0, bins - 1)]++
                h2cb[(ycbcr2[1] * bins / 256).coerceIn(0, bins - 1)]++
                h2cr[(ycbcr2[2] * bins / 256).coerceIn(0, bins - 1)]++
            }
        }
        return intersect(h1y, h2y) * 0.50f +
                intersect(h1cb, h2cb) * 0.25f +
                intersect(h1cr, h2cr) * 0.25f
    }

    // ── Structural similarity via local SSIM blocks ──────────────────────────
    private fun compareStructure(f1: Bitmap, f2: Bitmap): Float {
        val blockSize = 16
        val w = f1.width; val h = f1.height
        // A 128-pixel square gives 8 by 8 blocks. Only block means are compared, so means of 100
        // and 120 score (24000+6.5)/(24400+6.5), about 0.984.
        val bx = w / blockSize; val by = h / blockSize
        if (bx == 0 || by == 0) return 0.5f

        var sum = 0f; var count = 0
        for (j in 0 until by) {
            for (i in 0 until bx) {
                var m1 = 0f; var m2 = 0f; var n = 0
                for (dy in 0 until blockSize) {
                    for (dx in 0 until blockSize) {
                        val x = i * blockSize + dx; val y = j * blockSize + dy
                        if (x < w && y < h) {
                            m1 += lum(f1.getPixel(x, y)); m2 += lum(f2.getPixel(x, y)); n++
                        }
                    }
                }
                if (n > 0) {
                    m1 /= n; m2 /= n
                    val c1 = 6.5025f // (0.01*255)^2
                    sum += (2f * m1 * m2 + c1) / (m1 * m1 + m2 * m2 + c1)
                    count++
                }
            }
        }
        return if (count > 0) (sum / count).coerceIn(0f, 1f) else 0.5f
    }

    // ── Edge similarity via gradient magnitude histogram ────────────────────
    private fun compareEdges(f1: Bitmap, f2: Bitmap): Float =
        intersect(edgeHist(f1), edgeHist(f2))

    private fun edgeHist(bmp: Bitmap): IntArray {
        val w = bmp.width; val h = bmp.height
        val hist = IntArray(32)
        // Skips the one-pixel border so that every central difference has both neighbours.
        for (y in 1 until h - 1) {
            for (x in 1 until w - 1) {
                val gx = lum(bmp.getPixel(x + 1, y)) - lum(bmp.getPixel(x - 1, y))
                val gy = lum(bmp.getPixel(x, y + 1)) - lum(bmp.getPixel(x, y - 1))
                val mag = sqrt(gx * gx + gy * gy)
                // Luminance differences reach at most 255 per axis, so the magnitude stays under
                // about 361 and 362 maps it onto 32 bins. A magnitude of 100 lands in bin 8.
                hist[(mag * 32 / 362f).toInt().coerceIn(0, 31)]++
            }
        }
        return hist
    }

    // ── Shared helpers ───────────────────────────────────────────────────────
    private fun intersect(a: IntArray, b: IntArray): Float {
        // Divides the overlap by the smaller total, so the result stays in [0, 1]. Two empty
        // histograms give 0.
        var inter = 0L; var t1 = 0L; var t2 = 0L
        for (i in a.indices) { inter += minOf(a[i], b[i]); t1 += a[i]; t2 += b[i] }
        val d = minOf(t1, t2)
        return if (d > 0) inter.toFloat() / d else 0f
    }

    /**
     * Gives a float luminance from 0 to 255 using the BT.601 weights.
     */
    private fun lum(p: Int) = 0.299f * Color.red(p) + 0.587f * Color.green(p) + 0.114f * Color.blue(p)

    /**
     * Full-range BT.601 YCbCr with chroma centred on 128, truncated to integers and clamped to
     * 0..255.
     */
    private fun rgbToYCbCr(r: Int, g: Int, b: Int): IntArray = intArrayOf(
        (0.299 * r + 0.587 * g + 0.114 * b).toInt().coerceIn(0, 255),
        (128 - 0.168736 * r - 0.331264 * g + 0.5 * b).toInt().coerceIn(0, 255),
        (128 + 0.5 * r - 0.418688 * g - 0.081312 * b).toInt().coerceIn(0, 255)
    )
}
