package com.welraria.ocr.sdk.internal

import android.content.Context
import android.graphics.Bitmap
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import org.tensorflow.lite.Interpreter
import kotlin.math.sqrt

/**
 * Face embedder — 112×112 input, 512-d L2-normalized embeddings.
 *
 *   PRE:  RGB channel order,  (pixel - 127.5) / 127.5
 *   POST: L2-normalize output to unit length
 *   SIM:  dot(a, b) ∈ [-1, 1]
 *
 * If the model fails to load, [isAvailable] returns false and [embed] returns null.
 */
internal class FaceEmbedder(context: Context) {

    companion object {
        private const val MODEL_FILE = "face_embedder.tflite"
        private const val TAG = "FaceEmbedder"
        private const val INPUT_SIZE = 112
        private const val EMBEDDING_DIM = 512
    }

    /**
     * Throwable is caught, not just Exception, so that errors raised while loading the native
     * runtime also leave the embedder unavailable instead of failing construction.
     */
    private val interpreter: Interpreter? = try {
        val buffer = loadModelFile(context)
        val opts = Interpreter.Options().apply { setNumThreads(4) }
        Interpreter(buffer, opts).also { interp ->
            val input = interp.getInputTensor(0)
            val inShape = input.shape().joinToString(",")
            val outShape = interp.getOutputTensor(0).shape().joinToString(",")
            android.util.Log.i(
                TAG, "face_embedder loaded — input=[${inShape}] output=[${outShape}]"
            )
        }
    } catch (e: Throwable) {
        android.util.Log.e(
            TAG, "${MODEL_FILE} init FAILED — falling back to legacy histogram compare: ${e.message}", e
        )
        null
    }

    fun isAvailable(): Boolean = interpreter != null

    private fun loadModelFile(context: Context): MappedByteBuffer {
        val fd = context.assets.openFd(MODEL_FILE)
        return FileInputStream(fd.fileDescriptor).use { fis ->
            fis.channel.map(FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength)
        }
    }

    /**
     * Embed a face crop. Returns a 512-d L2-normalized embedding, or null if the
     * model isn't loaded or inference fails (caller should fall back).
     */
    fun embed(face: Bitmap): FloatArray? {
        val interp = interpreter ?: return null
        val resized = Bitmap.createScaledBitmap(face, INPUT_SIZE, INPUT_SIZE, true)

        val buffer = ByteBuffer.allocateDirect(4 * INPUT_SIZE * INPUT_SIZE * 3)
        buffer.order(ByteOrder.nativeOrder())

        val pixels = IntArray(INPUT_SIZE * INPUT_SIZE)
        resized.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE)

        // Emit R, G, B order, normalized to [-1, 1].
        for (p in pixels) {
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            // This maps 0 to -1, 127.5 to 0 and 255 to 1.
            buffer.putFloat((r - 127.5f) / 127.5f)
            buffer.putFloat((g - 127.5f) / 127.5f)
            buffer.putFloat((b - 127.5f) / 127.5f)
        }
        buffer.rewind()

        // The buffer is already filled, so the scaled copy can be released; it is never recycled
        // when it is the caller's own bitmap.
        if (resized !== face) resized.recycle()

        val output = Array(1) { FloatArray(EMBEDDING_DIM) }
        return try {
            // Any inference failure is reported as null, matching the unloaded-model case, so
            // callers need only one fallback path.
            interp.run(buffer, output)
            l2Normalize(output[0])
        } catch (e: Exception) {
            android.util.Log.e(TAG, "embed() failed", e)
            null
        }
    }

    /**
     * Map raw cosine similarity (∈ [-1, 1]) to [0, 1] via (cos + 1) / 2:
     * 0.0 = exactly opposite, 0.5 = orthogonal, 1.0 = identical.
     */
    fun cosineSimilarity(a: FloatArray, b: FloatArray): Float {
        val cos = rawCosine(a, b)
        // For example, a raw cosine of 0.6 becomes 0.8, and -0.2 becomes 0.4.
        return ((cos + 1f) / 2f).coerceIn(0f, 1f)
    }

    /** Raw cosine ∈ [-1, 1] of two L2-normalized vectors (dot product, clamped). */
    fun rawCosine(a: FloatArray, b: FloatArray): Float {
        var dot = 0f
        // Vectors of different lengths are compared only over their shared prefix.
        val n = minOf(a.size, b.size)
        for (i in 0 until n) dot += a[i] * b[i]
        // Clamping absorbs float rounding that can push the dot product of unit vectors slightly
        // past ±1.
        return dot.coerceIn(-1f, 1f)
    }

    private fun l2Normalize(v: FloatArray): FloatArray {
        var sumSq = 0f
        for (x in v) sumSq += x * x
        // The floor prevents division by zero: an all-zero output stays all zeros instead of
        // turning into NaN.
        val norm = sqrt(sumSq).coerceAtLeast(1e-10f)
        return FloatArray(v.size) { v[it] / norm }
    }

    fun close() { interpreter?.close() }
}
