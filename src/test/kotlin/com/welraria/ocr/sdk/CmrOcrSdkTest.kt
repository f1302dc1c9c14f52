/*
 * Runs the SDK and its bridge on the fixture pictures under Robolectric: card reading, refusing a
 * grey copy, face matching, and the life cycle from initialize through release. Each suspend call
 * goes through await, which runs it on Dispatchers.Default and idles the main looper every 10 ms
 * until it completes, so results posted to the main thread can arrive. The bridge's dynamic mode
 * is shared across tests, so it is reset after each one.
 */
package com.welraria.ocr.sdk

import com.welraria.ocr.Pictures
import com.welraria.ocr.demo.utils.CmrSdkBridge
import com.welraria.ocr.sdk.internal.FaceEngine
import host.Phone.Companion.await
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CmrOcrSdkTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so initialize runs once per test; the last test
     * relies on this to compare instances.
     */
    private val sdk = CmrOcrSdk.initialize(app)
    private val recto = Pictures.bitmap(Pictures.recto)

    /**
     * The grey-copy test turns dynamic mode off; without this reset, later tests would read copies
     * instead of refusing them.
     */
    @After
    fun dynamic() = CmrSdkBridge.setDynamicMode(true)

    @Test
    fun readsTheNameAndDatesOfAColourCard() {
        val json = JSONObject(await { sdk.extractDocument(recto, CmrOcrSdk.Side.RECTO) })
        assertTrue(json.getBoolean("success"))
        val fields = json.getJSONObject("fields")
        assertEquals("MBARGA ESSOMBA", fields.getString("NOM"))
        assertEquals("JEAN PAUL", fields.getString("PRENOM"))
        assertEquals("12/05/1990", fields.getString("DATE_NAISSANCE"))
        // The fixture keeps dates with dots, while the SDK writes them with slashes.
        assertEquals(Pictures.issued.replace('.', '/'), fields.getString("DATE_DELIVRANCE"))
        assertEquals(Pictures.expires.replace('.', '/'), fields.getString("DATE_EXPIRATION"))
        assertEquals("123456789", fields.getString("NUMERO_ID"))
        // 0.92 is the score computeFieldConfidence gives an upper-case NOM in FieldParserTest.
        assertEquals(0.92, json.getJSONObject("field_confidences").getDouble("NOM"), 1e-9)
        assertTrue(json.getJSONObject("validation").getBoolean("expiry_not_passed"))
    }

    @Test
    fun refusesABlackAndWhiteCopyInDynamicModeAndReadsItInSecureMode() {
        CmrSdkBridge.initialize(app)
        val copy = Pictures.bitmap(Pictures.copy)
        // The same copy is refused here and read after the mode changes, so only the mode decides
        // the outcome.
        val refused = JSONObject(await { CmrSdkBridge.extractDocument(copy, "recto") })
        assertFalse(refused.getBoolean("success"))
        assertEquals(CmrOcrSdk.ERROR_GRAYSCALE_COPY, refused.getInt("error_code"))

        CmrSdkBridge.setDynamicMode(false)
        val read = JSONObject(await { CmrSdkBridge.extractDocument(copy, "recto") })
        assertEquals("MBARGA ESSOMBA", read.getJSONObject("fields").getString("NOM"))
        assertFalse(read.getJSONObject("capabilities").getBoolean("dynamic_mode"))
    }

    @Test
    fun matchesTheCardsFaceWithASelfie() {
        val selfie = Pictures.bitmap(Pictures.selfie)
        val match = JSONObject(await { sdk.matchFaces(recto, selfie) }).getJSONObject("face_matching")
        val score = match.getDouble("similarity_score").toFloat()
        assertTrue(score > 0f)
        // The level is checked against matchLevel itself, so changes to its thresholds do not
        // break this line.
        assertEquals(FaceEngine.matchLevel(score), match.getString("match_level"))
        // 0.65 is also where matchLevel starts MEDIUM, so any level from MEDIUM up counts as a
        // match.
        assertEquals(score >= 0.65f, match.getBoolean("is_match"))
        // HISTOGRAM is also the method compareWithDiagnostics reports in ImageRulesTest.
        assertEquals("HISTOGRAM", match.getString("compare_method"))
        assertFalse(match.getBoolean("liveness_passed"))

        // A document with no face gives an error inside face_matching rather than a thrown
        // exception.
        val none = JSONObject(await { sdk.matchFaces(Pictures.bitmap(Pictures.faceless), selfie) })
        assertEquals("No face on document", none.getJSONObject("face_matching").getString("error"))
    }

    @Test
    fun startsWithoutOptionalModelsAndRefusesCallsOnceReleased() {
        assertTrue(app.assets.openFd("document_detector_fp16.tflite").length > 0)
        assertTrue(CmrSdkBridge.initialize(app))
        // detectDocument gives null for the recto even though the detector model asset is present
        // and non-empty.
        assertNull(sdk.detectDocument(recto))
        // Initialization succeeds with neither optional model loaded.
        assertFalse(CmrSdkBridge.hasCrnn() || CmrSdkBridge.hasFaceEmbedder())

        CmrSdkBridge.release()
        assertFalse(CmrSdkBridge.initialize("models"))
        // After release, recognizeField returns an empty string, while extractDocument throws.
        assertEquals("", CmrSdkBridge.recognizeField(recto))
        // The exception is raised inside the coroutine; await's getCompleted rethrows it here.
        assertThrows(IllegalStateException::class.java) { await { CmrSdkBridge.extractDocument(recto, "recto") } }
        assertTrue(CmrSdkBridge.initialize(app))
        // initialize builds a new SDK each time rather than returning the earlier one.
        assertNotSame(sdk, CmrOcrSdk.initialize(app))
    }
}
