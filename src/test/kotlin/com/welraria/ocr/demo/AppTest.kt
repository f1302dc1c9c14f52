/*
 * Drives the app as a user would, through Phone: taps, answers to permission prompts and camera
 * frames from Pictures. It then checks the front activity, its texts, the events received by
 * phone.server and the files under filesDir/analytics. The helpers chain: start resets the
 * session, scanRecto grants the camera and captures the recto, and scanVerso continues from the
 * recto's result screen. The server is closed after each test.
 */
package com.welraria.ocr.demo

import android.view.View
import com.welraria.ocr.Pictures
import com.welraria.ocr.demo.ui.MainActivity
import com.welraria.ocr.demo.ui.ResultActivity
import com.welraria.ocr.demo.ui.ScanActivity
import com.welraria.ocr.demo.ui.SelfieActivity
import com.welraria.ocr.demo.utils.AnalyticsClient
import com.welraria.ocr.demo.utils.CmrSdkBridge
import com.welraria.ocr.demo.utils.SdkManager
import host.AnalyticsServer
import host.Phone
import java.awt.image.BufferedImage
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The app's jobs, run as a person runs them on the phone stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val phone = Phone()

    @After
    fun stop() = phone.server.close()

    /**
     * SdkManager is an object, so it is reset before the phone starts to keep one test's scans out
     * of the next.
     */
    private fun start(): Phone {
        SdkManager.reset()
        return phone.start()
    }

    /** Shows the camera [image] and taps the capture button. */
    private fun capture(image: BufferedImage): Phone {
        // The frame is set before the tap because the capture handler reads the preview bitmap at
        // tap time.
        Phone.camera = Pictures.bitmap(image)
        return phone.step("tap fabCapture")
    }

    private fun scanRecto(): Phone {
        start().step("tap btnScanDocument").step("grant")
        return capture(Pictures.recto)
    }

    private fun scanVerso(): Phone {
        // On the recto result screen, btnPrimary opens the scan screen for the verso.
        scanRecto().step("tap btnPrimary")
        return capture(Pictures.verso)
    }

    private fun events() = phone.server.events.map { JSONObject(it).getString("event") }

    /**
     * list() returns null when the directory does not exist, and orEmpty makes that an empty list.
     * Sorting makes comparisons independent of file-system order.
     */
    private fun analyticsFiles() = File(phone.app.filesDir, "analytics").list().orEmpty().sorted()

    @Test
    fun startsOnStepOneWithTheSdkReady() {
        start()
        assertTrue(phone.front is MainActivity)
        assertTrue(CmrSdkBridge.initialize(""))
        assertEquals("Étape 1/4 : Scanner le Recto", phone.text("tvStatus"))
        val buttons = listOf(R.id.btnScanDocument, R.id.btnTakeSelfie, R.id.btnViewResults)
        // On a fresh session only scanning is enabled, so the flags are expected in order as true,
        // false, false.
        assertEquals(listOf(true, false, false), buttons.map { phone.front.findViewById<View>(it).isEnabled })
    }

    @Test
    fun asksForTheCameraAndRunsTheTapOnlyOnceGranted() {
        // After a denial the tap's action is dropped: MainActivity stays in front and a toast
        // explains why. A second tap followed by granting opens the scan screen.
        start().step("tap btnScanDocument").step("deny")
        assertTrue(phone.front is MainActivity)
        assertEquals("L'accès à la caméra est nécessaire", ShadowToast.getTextOfLatestToast())

        phone.step("tap btnScanDocument").step("grant")
        assertTrue(phone.front is ScanActivity)
        assertEquals("recto", phone.front.intent.getStringExtra("scan_side"))
    }

    @Test
    fun scansTheRectoAndLogsIt() {
        scanRecto()
        assertTrue(phone.front is ResultActivity)
        assertEquals("recto", phone.front.intent.getStringExtra("step"))
        assertEquals("e-CNI Cameroun (Recto)", phone.text("tvDocType"))
        assertTrue(phone.screen().contains("MBARGA ESSOMBA"))

        assertEquals(listOf("recto_scan"), events())
        // After a successful send, the event's file remains with a "sent_" prefix. Retrying saved
        // events does not send it again, so the server still holds a single event.
        assertTrue(analyticsFiles().single().startsWith("sent_recto_scan_"))
        Phone.await { AnalyticsClient.retrySavedEvents() }
        assertEquals(listOf("recto_scan"), events())
    }

    @Test
    fun scansTheVersoAndMergesItsFields() {
        scanVerso()
        assertEquals("verso", phone.front.intent.getStringExtra("step"))
        assertEquals("e-CNI Cameroun (Recto + Verso)", phone.text("tvDocType"))
        val screen = phone.screen()
        assertTrue(screen.contains("MBARGA ESSOMBA") && screen.contains("ESSOMBA PIERRE"))
        assertEquals(listOf("recto_scan", "verso_scan"), events())
    }

    @Test
    fun takesTheSelfieAndMatchesTheFaces() {
        scanVerso().step("tap btnPrimary")
        assertTrue(phone.front is SelfieActivity)
        capture(Pictures.selfie)
        assertEquals("face_match", phone.front.intent.getStringExtra("step"))
        assertEquals("Identité Vérifiée", phone.text("tvMatchStatus"))
        assertTrue(phone.text("tvMatchScore").startsWith("Similarité: "))
        assertEquals(listOf("recto_scan", "verso_scan", "face_match", "session_complete"), events())
    }

    @Test
    fun showsTheResultsAgainAndStartsOver() {
        scanRecto().step("back")
        assertTrue(phone.front is MainActivity)
        assertEquals("Étape 2/4 : Scanner le Verso", phone.text("tvStatus"))

        phone.step("tap btnViewResults")
        assertEquals("recto", phone.front.intent.getStringExtra("step"))
        phone.step("tap btnSecondary")
        assertTrue(phone.front is MainActivity)
        assertFalse(SdkManager.isRectoScanned)
        assertEquals("Étape 1/4 : Scanner le Recto", phone.text("tvStatus"))
    }

    @Test
    fun reportsARefusedCaptureOnTheScanScreen() {
        // No camera frame has been set in this test before this tap, and the instruction expected
        // is the null-frame message.
        start().step("tap btnScanDocument").step("grant").step("tap fabCapture")
        assertEquals("Caméra indisponible", phone.text("tvInstruction"))

        // The greyscale copy is refused with its own message, and the selfie, which has no card,
        // gets the generic no-document text. Neither one marks the recto as scanned or logs an
        // event.
        capture(Pictures.copy)
        assertTrue(phone.front is ScanActivity)
        assertTrue(phone.text("tvInstruction").startsWith("Les copies en noir et blanc"))

        capture(Pictures.selfie)
        assertTrue(phone.front is ScanActivity)
        assertEquals("Aucun document lisible. Réessayez.", phone.text("tvInstruction"))
        assertFalse(SdkManager.isRectoScanned)
        assertEquals(emptyList<String>(), events())
    }

    @Test
    fun keepsTheEventPendingWhileTheServerIsDownAndSendsItAtTheNextStart() {
        // With the server closed, the send fails and the event stays on disk under a "pending_"
        // name, even after a retry.
        phone.server.close()
        scanRecto()
        val pending = analyticsFiles().single()
        Phone.await { AnalyticsClient.retrySavedEvents() }
        assertEquals(listOf(pending), analyticsFiles())
        assertTrue(pending.startsWith("pending_recto_scan_"))

        // A new server takes the endpoint, and going back to MainActivity through btnSecondary
        // sends the pending event. Its file is then renamed from "pending_" to "sent_".
        AnalyticsServer().use { server ->
            AnalyticsClient.endpoint = server.url
            phone.step("tap btnSecondary")
            assertEquals(1, server.events.size)
        }
        assertEquals(listOf(pending.replace("pending_", "sent_")), analyticsFiles())
    }
}
