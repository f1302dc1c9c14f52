/*
 * Checks the pixel rules on small generated bitmaps under Robolectric: the grey-copy check, the
 * per-channel contrast stretch, the quality scores, clamping of a detected box, and face grading
 * and comparison.
 */
package com.welraria.ocr.sdk.internal

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import com.welraria.ocr.Pictures
import com.welraria.ocr.demo.utils.FaceComparer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageRulesTest {
    /**
     * colour receives the row-major index y*w+x.
     */
    private fun bitmap(w: Int, h: Int, colour: (Int) -> Int) =
        Bitmap.createBitmap(IntArray(w * h) { colour(it) }, w, h, Bitmap.Config.ARGB_8888)

    @Test
    fun tellsAGreyCopyFromAColourCardBySampledChannelSpread() {
        // A channel spread of 11 still counts as grey; 12 does not.
        assertTrue(ColorCheck.isGrayscale(bitmap(16, 16) { Color.rgb(100, 111, 100) }))
        assertFalse(ColorCheck.isGrayscale(bitmap(16, 16) { Color.rgb(100, 112, 100) }))
        // Only every 8th pixel of every 8th row is sampled.
        assertTrue(ColorCheck.isGrayscale(bitmap(16, 16) { if (it % 8 == 0) Color.GRAY else Color.RED }))
    }

    @Test
    fun stretchesEachChannelBetweenItsPercentiles() {
        // Red runs from 20 to 218 by index; green is flat at 77 and blue at 0.
        val out = OcrEngine.enhanceForOcr(bitmap(10, 10) { Color.argb(128, 20 + 2 * it, 77, 0) })
        assertEquals(Color.rgb(0, 77, 0), out.getPixel(0, 0))
        // Pixel (0,5) is index 50, red 120, stretched to 130. Flat channels come out unchanged,
        // and half alpha becomes opaque.
        assertEquals(Color.rgb(130, 77, 0), out.getPixel(0, 5))
        assertEquals(Color.rgb(255, 77, 0), out.getPixel(9, 9))
    }

    @Test
    fun scoresSharpnessAndBrightness() {
        val scores = listOf(Color.rgb(128, 128, 128), Color.BLACK).map { c -> OcrEngine.assessQuality(bitmap(20, 20) { c }) }
        // A flat mid-grey scores 0, 1 and 0.5; a flat black scores 0 on all three. The scores are
        // rounded to three decimals.
        assertEquals(listOf(0f, 1f, 0.5f, 0f, 0f, 0f), scores.flatMap { it.toList() }.map { Math.round(it * 1000) / 1000f })
        // Width 20 is even, so each row repeats the alternating black and white columns.
        val (sharpness, _, _) = OcrEngine.assessQuality(bitmap(20, 20) { if (it % 2 == 0) Color.BLACK else Color.WHITE })
        assertEquals(1f, sharpness)
    }

    @Test
    fun keepsTheDetectedBoxInsideTheImage() {
        // Here 0.999×100 gives left 99; the empty box is widened to one pixel on each axis.
        assertEquals(Rect(99, 0, 100, 1), DetectionResult(0.9f, RectF(0.999f, 0f, 0.999f, 0f)).toPixelRect(100, 50))
        // -0.5 clamps to 0, 2 clamps to 100, and 0.2×50 gives 10.
        assertEquals(Rect(0, 10, 100, 11), DetectionResult(0.9f, RectF(-0.5f, 0.2f, 2f, 0.2f)).toPixelRect(100, 50))
    }

    @Test
    fun gradesAndComparesFaces() {
        // Each boundary is inclusive: 0.75, 0.65 and 0.5 stay in the higher grade.
        assertEquals(listOf("VERY_HIGH", "HIGH", "HIGH", "MEDIUM", "LOW", "NO_MATCH"),
            listOf(0.85f, 0.849f, 0.75f, 0.65f, 0.5f, 0.49f).map { FaceEngine.matchLevel(it) })
        val face = Pictures.bitmap(Pictures.selfie)
        val card = Pictures.bitmap(Pictures.verso)
        // Both comparers must score a face against itself at 1 and against the card below 0.9.
        for (compare in listOf(FaceEngine::compare, FaceComparer::compare)) {
            assertEquals(1f, compare(face, face), 1e-5f)
            assertTrue(compare(face, card) < 0.9f)
        }
        assertEquals("HISTOGRAM", FaceEngine.compareWithDiagnostics(face, card).third)
    }
}
