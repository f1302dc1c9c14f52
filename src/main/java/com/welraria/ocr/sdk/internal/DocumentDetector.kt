package com.welraria.ocr.sdk.internal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import org.tensorflow.lite.Interpreter

/**
 * Detects the location of a document in a photo.
 *
 * Uses a TFLite model stored as an asset. Accepts both v1 (320×320 input, bbox output)
 * and v2 (NCHW, dual output) variants — the model is loaded with whichever file is present:
 *
 *   - document_detector_fp16.tflite (v1)
 *   - document_detector_v2.tflite   (v2)
 *
 * Throws [IllegalStateException] if neither model is in the assets.
 */
internal class DocumentDetector(context: Context) {

    companion object {
        private const val TAG = "DocumentDetector"
        private const val V1_MODEL = "document_detector_fp16.tflite"
        private const val V2_MODEL = "document_detector_v2.tflite"
        private const val INPUT_SIZE = 320
        const val CONFIDENCE_THRESHOLD = 0.5f
    }

    private val interpreter: Interpreter
    private val isNchw: Boolean
    // v2 has two outputs: (conf [1]) and (bbox [4]). Indices of each.
    private val confIndex: Int
    private val bboxIndex: Int
    private val singleOutput: Boolean  // true if only bbox output (v1)

    init {
        // The v1 file is tried first, so if both assets are present the v1 model is used and the
        // v2 file is never read.
        val (buf, modelName) = tryLoad(context, V1_MODEL)
            ?: tryLoad(context, V2_MODEL)
            ?: throw IllegalStateException(
                "No document detector model in assets (document_detector_fp16.tflite or document_detector_v2.tflite)"
            )

        Log.i(TAG, "Loaded: $modelName")

        val opts = Interpreter.Options().apply { setNumThreads(4) }
        interpreter = Interpreter(buf, opts)

        val inShape = interpreter.getInputTensor(0).shape()
        // NCHW is inferred when dimension 1 is 3; an NHWC input such as [1, 320, 320, 3] has 320
        // there and takes the interleaved path in preprocess.
        isNchw = inShape.size == 4 && inShape[1] == 3
        val nOut = interpreter.outputTensorCount
        singleOutput = nOut == 1

        // Find which index is conf ([1]) vs bbox ([..4]) for v2 dual-output.
        var cIdx = 0; var bIdx = 1
        if (!singleOutput) {
            for (i in 0 until nOut) {
                // The element count sorts tensors by size alone: a 1-element output is taken as
                // confidence and a 4-element one as the box. Any other size leaves the defaults 0
                // and 1.
                val n = interpreter.getOutputTensor(i).shape().fold(1) { a, b -> a * b }
                when (n) {
                    1 -> cIdx = i
                    4 -> bIdx = i
                    // A scalar conf tensor (shape []) also folds to 1.
                }
            }
        }
        confIndex = cIdx
        bboxIndex = bIdx
    }

    /**
     * Any failure, including a missing asset, yields null so the caller can try the next name. The
     * mapped buffer stays valid after the stream is closed.
     */
    private fun tryLoad(context: Context, name: String): Pair<MappedByteBuffer, String>? {
        return try {
            val fd = context.assets.openFd(name)
            FileInputStream(fd.fileDescriptor).use { fis ->
                val buf = fis.channel.map(
                    FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength
                )
                Pair(buf, name)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Detect document in [bitmap]. Returns null if confidence < CONFIDENCE_THRESHOLD.
     */
    fun detect(bitmap: Bitmap): DetectionResult? {
        val input = preprocess(bitmap)

        if (singleOutput) {
            // v1: bbox-only
            val bboxOut = Array(1) { FloatArray(4) }
            interpreter.run(input, bboxOut)
            // v1 output is read as normalized center x, center y, width and height. Width and
            // height are floored at 0.02 so the box never collapses to a point.
            val cx = bboxOut[0][0].coerceIn(0f, 1f)
            val cy = bboxOut[0][1].coerceIn(0f, 1f)
            val w  = bboxOut[0][2].coerceIn(0.02f, 1f)
            val h  = bboxOut[0][3].coerceIn(0.02f, 1f)
            val xMin = (cx - w / 2f).coerceIn(0f, 1f)
            val yMin = (cy - h / 2f).coerceIn(0f, 1f)
            val xMax = (cx + w / 2f).coerceIn(0f, 1f)
            val yMax = (cy + h / 2f).coerceIn(0f, 1f)
            // Area comes from the clamped width and height, before the corners are clipped to the
            // frame. For example, w 0.5 and h 0.6 give 0.3 and confidence 0.9. w 0.1 and h 0.2
            // give 0.02, which is rejected. w 0.3 and h 0.4 give 0.12 and confidence 0.7.
            val area = w * h
            // Confidence derived from a plausible-document-size heuristic:
            //   - bbox area < 3% or > 99% of the frame → rejected
            //   - bbox area 15–90% → typical doc
            //   - otherwise → lower confidence
            val conf = when {
                area < 0.03f -> 0.0f
                area > 0.99f -> 0.0f
                area in 0.15f..0.9f -> 0.9f
                else -> 0.7f
            }
            // With the threshold at 0.5, only the 0.0 cases return null; 0.7 and 0.9 always pass.
            if (conf < CONFIDENCE_THRESHOLD) return null
            return DetectionResult(conf, RectF(xMin, yMin, xMax, yMax))
        }

        // v2: dual-output — read real confidence from conf tensor, reject if < 0.5.
        val confOut = Array(1) { FloatArray(1) }
        val bboxOut = Array(1) { FloatArray(4) }
        interpreter.runForMultipleInputsOutputs(
            arrayOf(input),
            mutableMapOf<Int, Any>(confIndex to confOut, bboxIndex to bboxOut),
        )
        val conf = confOut[0][0]
        // If < 0.5, there is no reliable document crop — return null so the
        // caller can fall back to the raw photo.
        if (conf < CONFIDENCE_THRESHOLD) return null
        // v2 boxes come as yMin, xMin, yMax, xMax, unlike v1's center and size, and are only
        // clamped, not reordered.
        val yMin = bboxOut[0][0].coerceIn(0f, 1f)
        val xMin = bboxOut[0][1].coerceIn(0f, 1f)
        val yMax = bboxOut[0][2].coerceIn(0f, 1f)
        val xMax = bboxOut[0][3].coerceIn(0f, 1f)
        return DetectionResult(conf, RectF(xMin, yMin, xMax, yMax))
    }

    /**
     * Crop [bitmap] to the detected document region with a small [paddingRatio] margin.
     */
    fun cropToDocument(bitmap: Bitmap, result: DetectionResult, paddingRatio: Float = 0.02f): Bitmap {
        val px = result.toPixelRect(bitmap.width, bitmap.height)
        val padX = (px.width() * paddingRatio).toInt()
        val padY = (px.height() * paddingRatio).toInt()
        // Padding is a fraction of the detected box, clamped to the bitmap. For example, a box
        // from 100 to 500 px wide gets 8 px each side, so it spans 92 to 508.
        val x    = (px.left - padX).coerceAtLeast(0)
        val y    = (px.top - padY).coerceAtLeast(0)
        val w    = (px.right + padX).coerceAtMost(bitmap.width) - x
        val h    = (px.bottom + padY).coerceAtMost(bitmap.height) - y
        return Bitmap.createBitmap(bitmap, x, y, w, h)
    }

    private fun preprocess(bitmap: Bitmap): ByteBuffer {
        val resized = Bitmap.createScaledBitmap(bitmap, INPUT_SIZE, INPUT_SIZE, true)
        // 4 bytes per float times 320 × 320 × 3 channels is 1,228,800 bytes.
        val buffer = ByteBuffer.allocateDirect(4 * INPUT_SIZE * INPUT_SIZE * 3)
        buffer.order(ByteOrder.nativeOrder())

        val pixels = IntArray(INPUT_SIZE * INPUT_SIZE)
        resized.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE)

        if (isNchw) {
            // NCHW: written as contiguous R plane, then G plane, then B plane
            val rPlane = FloatArray(pixels.size)
            val gPlane = FloatArray(pixels.size)
            val bPlane = FloatArray(pixels.size)
            for (i in pixels.indices) {
                val p = pixels[i]
                // Pixels are packed ARGB ints; alpha is dropped and each channel is scaled to [0,
                // 1].
                rPlane[i] = ((p shr 16) and 0xFF) / 255f
                gPlane[i] = ((p shr 8) and 0xFF) / 255f
                bPlane[i] = (p and 0xFF) / 255f
            }
            for (v in rPlane) buffer.putFloat(v)
            for (v in gPlane) buffer.putFloat(v)
            for (v in bPlane) buffer.putFloat(v)
        } else {
            // NHWC: interleaved R, G, B per pixel
            for (p in pixels) {
                buffer.putFloat(((p shr 16) and 0xFF) / 255f)
                buffer.putFloat(((p shr 8)  and 0xFF) / 255f)
                buffer.putFloat((p and 0xFF) / 255f)
            }
        }

        // createScaledBitmap can return the source itself when it is already 320×320; recycling it
        // then would destroy the caller's bitmap.
        if (resized !== bitmap) resized.recycle()
        // Rewinding lets the interpreter read from position 0 rather than the end of the written
        // data.
        buffer.rewind()
        return buffer
    }

    fun close() { interpreter.close() }
}
