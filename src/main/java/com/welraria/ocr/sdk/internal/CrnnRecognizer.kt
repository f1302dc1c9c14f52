package com.welraria.ocr.sdk.internal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.Log
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import org.json.JSONObject
import org.tensorflow.lite.Interpreter

/**
 * Wrapper TFLite cho CRNN OCR (CTC). Hỗ trợ 2 model độc lập:
 *  - LATIN:   bảng chữ Latin.
 *  - NUMERIC: chữ số.
 *
 * I/O float32: input [1,48,W,1], output [1,T,nClass] + CTC greedy.
 *
 * Nếu model không dùng được, recognize() trả "".
 */
class CrnnRecognizer(context: Context) {

    enum class Variant(val modelFile: String, val charsetFile: String) {
        LATIN("ocr_latin.tflite", "ocr_latin_charset.json"),
        NUMERIC("ocr_numeric.tflite", "ocr_numeric_charset.json")
    }

    private class Model(
        val interpreter: Interpreter,
        val idxToChar: Map<Int, String>
    ) {
        fun close() { interpreter.close() }
    }

    private val models = mutableMapOf<Variant, Model>()

    /**
     * Each variant loads on its own. If one fails, it is left out of models and recognize()
     * returns "" for it.
     */
    init {
        for (v in Variant.values()) {
            try {
                val buf = loadModelFile(context, v.modelFile)
                // The charset loads first, so a missing one leaves no interpreter open.
                val charset = loadCharset(context, v.charsetFile)
                val itp = Interpreter(buf, Interpreter.Options().apply { setNumThreads(2) })
                models[v] = Model(itp, charset)
                Log.i(TAG, "Loaded CRNN ${v.name} with ${charset.size} chars")
            } catch (e: Exception) {
                Log.w(TAG, "CRNN ${v.name} not available: ${e.message}")
            }
        }
    }

    val isAvailable: Boolean
        get() = models.isNotEmpty()

    fun hasVariant(v: Variant): Boolean = models.containsKey(v)

    private fun loadModelFile(context: Context, name: String): MappedByteBuffer {
        val fd = context.assets.openFd(name)
        // The mapped buffer stays valid after the stream and channel are closed.
        FileInputStream(fd.fileDescriptor).use { stream ->
            return stream.channel.map(FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength)
        }
    }

    private fun loadCharset(context: Context, name: String): Map<Int, String> {
        val txt = context.assets.open(name).bufferedReader().use { it.readText() }
        val obj = JSONObject(txt)
        val arr = obj.getJSONArray("charset")
        val map = HashMap<Int, String>(arr.length() + 1)
        // Charset entry i maps to class i + 1, leaving class 0 free.
        for (i in 0 until arr.length()) map[i + 1] = arr.getString(i)
        // 0 là CTC blank — không dùng cho decode
        return map
    }

    /**
     * Nhận ảnh crop; trả chuỗi ký tự, hoặc "" nếu không có model hay nhận dạng lỗi.
     */
    fun recognize(crop: Bitmap, variant: Variant): String {
        val m = models[variant] ?: return ""
        val input = preprocess(crop)
        val outTensor = m.interpreter.getOutputTensor(0)
        val outShape = outTensor.shape()
        // nClass = dim cuối; T = dim đầu tiên > 1 khác dim cuối (mặc định dim 1).
        var T: Int; var nClass: Int
        if (outShape.size == 3) {
            // Example: shape [1, 24, 97] gives timeIdx 1, so T = 24 and nClass = 97. If no dim
            // qualifies, -1 is raised to 1.
            val timeIdx = outShape.indexOfFirst { it > 1 && it != outShape.last() }
            T = outShape[timeIdx.coerceAtLeast(1)]; nClass = outShape.last()
        } else {
            T = if (outShape.isNotEmpty()) outShape[0] else 1
            nClass = outShape.last()
        }
        // Sized from the full output shape, so the fallback reads every float whatever the layout.
        val rawFloats = FloatArray(outShape.fold(1) { a, b -> a * b })
        return try {
            val out3d = Array(1) { Array(T) { FloatArray(nClass) } }
            m.interpreter.run(input, out3d)
            ctcGreedyDecode(out3d[0], m.idxToChar)
        } catch (_: Exception) {
            // fallback: đọc tất cả floats rồi reshape
            try {
                val bb = ByteBuffer.allocateDirect(rawFloats.size * 4).order(ByteOrder.nativeOrder())
                m.interpreter.run(input, bb)
                bb.rewind()
                for (i in rawFloats.indices) rawFloats[i] = bb.float
                // Time steps come from the flat length, so a wrong T guess above does not matter
                // here.
                val t = rawFloats.size / nClass
                val out2d = Array(t) { i -> FloatArray(nClass) { j -> rawFloats[i * nClass + j] } }
                ctcGreedyDecode(out2d, m.idxToChar)
            } catch (e: Exception) {
                Log.e(TAG, "recognize($variant) failed", e)
                ""
            }
        }
    }

    // Scale về cao HEIGHT, đặt lên nền trắng rộng MAX_WIDTH, chuyển xám chuẩn hoá [0,1].
    private fun preprocess(crop: Bitmap): ByteBuffer {
        val srcH = crop.height
        val srcW = crop.width
        val ratio = HEIGHT.toFloat() / srcH
        // Example: a 300x96 crop scales by 0.5 to width 150. A 40x10 crop scales by 4.8 to width
        // 192, capped at 192 (aspect lost). Very narrow crops are widened to 16.
        val newW = (srcW * ratio).toInt().coerceIn(16, MAX_WIDTH)
        val resized = Bitmap.createScaledBitmap(crop, newW, HEIGHT, true)

        val canvas = Bitmap.createBitmap(MAX_WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val c = Canvas(canvas)
        // Unused width to the right of the text stays white.
        c.drawColor(Color.WHITE)
        c.drawBitmap(resized, 0f, 0f, null)
        // createScaledBitmap can return the source itself, which must not be recycled.
        if (resized !== crop) resized.recycle()

        // 4 bytes x 192 x 48 = 36864 bytes, one float per pixel, matching input [1,48,192,1].
        val buf = ByteBuffer.allocateDirect(4 * MAX_WIDTH * HEIGHT).order(ByteOrder.nativeOrder())
        val px = IntArray(MAX_WIDTH * HEIGHT)
        canvas.getPixels(px, 0, MAX_WIDTH, 0, 0, MAX_WIDTH, HEIGHT)
        canvas.recycle()
        for (p in px) {
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            // Luma weights; white maps to 1.0 and black to 0.0.
            val gray = (0.299f * r + 0.587f * g + 0.114f * b)
            buf.putFloat(gray / 255f)
        }
        // The interpreter reads from position 0.
        buf.rewind()
        return buf
    }

    /**
     * Argmax per step, drop blank 0, and collapse only adjacent repeats. A blank between repeats
     * resets prev: [a, a, 0, a] decodes to "aa". Indices missing from the charset are skipped.
     */
    private fun ctcGreedyDecode(logits: Array<FloatArray>, idxToChar: Map<Int, String>): String {
        val sb = StringBuilder()
        var prev = -1
        for (t in logits.indices) {
            val row = logits[t]
            var arg = 0
            var best = row[0]
            for (i in 1 until row.size) if (row[i] > best) { best = row[i]; arg = i }
            if (arg != 0 && arg != prev) {
                idxToChar[arg]?.let { sb.append(it) }
            }
            prev = arg
        }
        return sb.toString()
    }

    /**
     * Afterwards isAvailable is false and recognize() returns "".
     */
    fun close() {
        models.values.forEach { it.close() }
        models.clear()
    }

    companion object {
        private const val TAG = "CrnnRecognizer"
        private const val HEIGHT = 48
        // Chiều rộng cố định của input; ảnh crop rộng hơn bị scale xuống MAX_WIDTH.
        private const val MAX_WIDTH = 192
    }
}
