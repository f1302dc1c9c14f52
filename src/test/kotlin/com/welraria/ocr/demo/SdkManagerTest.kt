/*
 * Runs SdkManager on the images from Pictures, with a local AnalyticsServer as the analytics
 * endpoint. The tests check that the SDK's JSON values reach the returned data, how verso fields
 * merge into the recto's by confidence, and that failing calls leave the session unchanged and
 * send nothing. Each test starts with reset, initialize and the new server's URL, and events are
 * read back from that server.
 */
package com.welraria.ocr.demo

import com.welraria.ocr.Pictures
import com.welraria.ocr.demo.utils.AnalyticsClient
import com.welraria.ocr.demo.utils.SdkManager
import com.welraria.ocr.sdk.internal.FaceEngine
import host.AnalyticsServer
import host.Phone.Companion.await
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SdkManagerTest {
    private val server = AnalyticsServer()

    @Before
    fun start() {
        SdkManager.reset()
        SdkManager.initialize(RuntimeEnvironment.getApplication())
        AnalyticsClient.endpoint = server.url
    }

    @After
    fun stop() = server.close()

    @Test
    fun carriesTheSdksValuesIntoTheSessionData() {
        // Each returned quality score must equal the matching value in rectoResult's "quality"
        // object. The overall confidence must be the plain mean of all field_confidences values.
        val recto = await { SdkManager.processRecto(Pictures.bitmap(Pictures.recto)) }
        val json = JSONObject(SdkManager.rectoResult)
        val quality = json.getJSONObject("quality")
        assertEquals(quality.getDouble("doc_sharpness").toFloat(), recto.qualityScores.sharpness)
        assertEquals(quality.getDouble("doc_brightness").toFloat(), recto.qualityScores.brightness)
        assertEquals(quality.getDouble("overall").toFloat(), recto.qualityScores.overall)
        val confidences = json.getJSONObject("field_confidences")
        assertEquals(confidences.keys().asSequence().map { confidences.getDouble(it) }.average().toFloat(),
            recto.overallConfidence)
        assertTrue(recto.validation.expiryNotPassed)

        val merged = await { SdkManager.processVerso(Pictures.bitmap(Pictures.verso)) }
        assertEquals("MBARGA ESSOMBA", merged.fields["NOM"])
        assertEquals("ESSOMBA PIERRE", merged.fields["NOM_PERE"])
        // The card shows "1,75 m", and the merged field holds "1.75 m".
        assertEquals("1.75 m", merged.fields["TAILLE"])
        assertTrue(SdkManager.isDocumentComplete)
        // rawOcr keeps both texts, joined by a "---VERSO---" line.
        assertTrue(merged.rawOcr.contains("\n---VERSO---\n"))

        val match = await { SdkManager.processSelfieAndMatch(Pictures.bitmap(Pictures.selfie)) }
        assertTrue(match.success && match.docFaceDetected && match.selfieFaceDetected)
        // The match level must equal FaceEngine.matchLevel of the score, and the threshold must be
        // 0.65. A session with all three steps sends four events, ending with session_complete.
        assertEquals(FaceEngine.matchLevel(match.similarityScore), match.matchLevel)
        assertEquals(0.65f, match.thresholdUsed)
        assertFalse(match.livenessResult.isLive)
        assertEquals(0.8f, match.documentFaceQuality)
        assertTrue(SdkManager.isSelfieScanned)
        assertEquals(listOf("recto_scan", "verso_scan", "face_match", "session_complete"),
            server.events.map { JSONObject(it).getString("event") })
    }

    @Test
    fun mergesTheVersoByConfidence() {
        // The recto's values are set up by hand. NOM_PERE at 0.5 is replaced by the verso value,
        // and its stored confidence becomes 0.92. NOM_MERE at 0.92 keeps "TIE", and PROFESSION
        // keeps "HIGH". LIEU_NAISSANCE, absent before, is added.
        SdkManager.mergedFields = mapOf("NOM_PERE" to "LOW", "NOM_MERE" to "TIE", "PROFESSION" to "HIGH")
        SdkManager.mergedConfidences = mapOf("NOM_PERE" to 0.5, "NOM_MERE" to 0.92, "PROFESSION" to 0.9)
        val merged = await { SdkManager.processVerso(Pictures.bitmap(Pictures.verso)) }.fields
        assertEquals("ESSOMBA PIERRE", merged["NOM_PERE"])
        assertEquals("TIE", merged["NOM_MERE"])
        assertEquals("HIGH", merged["PROFESSION"])
        assertEquals("DOUALA", merged["LIEU_NAISSANCE"])
        assertEquals(0.92, SdkManager.mergedConfidences["NOM_PERE"]!!, 1e-9)
    }

    @Test
    fun leavesTheSessionAsItWasWithoutAFrameOrARecto() {
        // A null frame fails without marking the recto as scanned.
        assertFalse(await { SdkManager.processRecto(null) }.success)
        assertFalse(SdkManager.isRectoScanned)

        // A selfie with no recto fails with NO_MATCH and does not count as scanned. The selfie
        // bitmap is still stored until reset, and no event is sent.
        val match = await { SdkManager.processSelfieAndMatch(Pictures.bitmap(Pictures.selfie)) }
        assertFalse(match.success)
        assertEquals("NO_MATCH", match.matchLevel)
        assertFalse(SdkManager.isSelfieScanned)
        assertNotNull(SdkManager.selfieBitmap)
        assertTrue(server.events.isEmpty())

        SdkManager.reset()
        assertNull(SdkManager.selfieBitmap)
    }
}
