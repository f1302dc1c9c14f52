package host

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.welraria.ocr.demo.utils.AnalyticsClient
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * Stand-in for the phone the app runs on (a device: camera, screen and touch), with the app in
 * Robolectric. It starts the manifest's launcher activity with CAMERA not yet granted and the
 * analytics client pointed at the analytics server stand-in, then runs the steps:
 *
 *   mvn -q test -Dtest=Phone -Dsteps='tap btnScanDocument; grant; camera card.png; tap fabCapture'
 *
 * Steps, separated by ';': `tap ID` (click the view with that id name on the screen in front),
 * `camera FILE` (from now on the camera preview shows this PNG or JPEG), `grant` / `deny` (answer
 * the pending permission request) and `back`. After each step the app runs until it is idle, and
 * the phone prints the screen in front: each shown view with an id and a text, and the toasts.
 * At the end it prints the events the server received and the app's local analytics files.
 */
@RunWith(RobolectricTestRunner::class)
class Phone {

    companion object {
        /** What the camera preview shows; null while the phone was given no picture. */
        var camera: Bitmap? = null

        fun bitmapOf(image: BufferedImage): Bitmap {
            val w = image.width
            val h = image.height
            return Bitmap.createBitmap(image.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888)
        }

        /** Runs [block] off the main thread and the main looper until it returns. */
        @OptIn(ExperimentalCoroutinesApi::class)
        fun <T> await(block: suspend () -> T): T {
            val result = CoroutineScope(Dispatchers.Default).async { block() }
            while (!result.isCompleted) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            return result.getCompleted()
        }
    }

    val app: Application get() = RuntimeEnvironment.getApplication()
    val server = AnalyticsServer()
    private val activities = ArrayList<ActivityController<out Activity>>()
    private val stopped = HashSet<ActivityController<out Activity>>()
    private var answered: Any? = null
    private var toastsSeen = 0

    /** The activity on screen. */
    val front: Activity get() = activities.last().get()

    @Test
    fun run() {
        start()
        println(screen())
        val steps = System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        for (step in steps) {
            println("## $step")
            step(step)
            println(screen())
        }
        for (body in server.events) {
            val event = JSONObject(body)
            println("event: ${event.optString("event")}")
            println(cut(event).toString(2))
        }
        println("analytics files: " + File(app.filesDir, "analytics").list().orEmpty().sorted())
    }

    @After
    fun stop() = server.close()

    fun start(): Phone {
        camera = null
        AnalyticsClient.endpoint = server.url
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        return settle()
    }

    fun step(step: String): Phone {
        val verb = step.substringBefore(' ')
        val arg = step.substringAfter(' ', "").trim()
        when (verb) {
            "tap" -> tap(arg)
            "camera" -> camera = bitmapOf(ImageIO.read(File(arg)))
            "grant", "deny" -> answer(verb == "grant")
            "back" -> front.onBackPressed()
            else -> error("unknown step: $step")
        }
        return settle()
    }

    /** The text the view with this id name shows on the screen in front. */
    fun text(id: String): String = front.findViewById<TextView>(idOf(id)).text.toString()

    private fun idOf(name: String) = app.resources.getIdentifier(name, "id", app.packageName)

    private fun tap(name: String) {
        val view = front.findViewById<View>(idOf(name)) ?: error("no $name on ${front.javaClass.simpleName}")
        if (view.isShown && view.isEnabled) view.performClick() else println("($name cannot be tapped)")
    }

    private fun answer(grant: Boolean) {
        val request = shadowOf(front).lastRequestedPermission
        if (request == null || request === answered) return println("(no permission request)")
        answered = request
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        front.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
    }

    /** Runs the app until the main looper and the background workers are idle. */
    fun settle(): Phone {
        val deadline = System.currentTimeMillis() + 120_000
        var quiet = 0
        while (quiet < 3) {
            check(System.currentTimeMillis() < deadline) { "the app did not settle" }
            shadowOf(Looper.getMainLooper()).idle()
            val moved = follow()
            quiet = if (moved || !shadowOf(Looper.getMainLooper()).isIdle || workersBusy()) 0 else quiet + 1
            Thread.sleep(20)
        }
        return this
    }

    /** Opens the activities the app started and closes those it finished. */
    private fun follow(): Boolean {
        var moved = false
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            // Without a component it is the system's (the permission dialog): the steps answer it.
            if (intent.component != null) open(intent)
            moved = true
        }
        for (finished in activities.filter { it.get().isFinishing }) {
            close(finished)
            moved = true
        }
        activities.lastOrNull()?.takeIf { it in stopped }?.let {
            stopped -= it
            it.restart().resume()
        }
        return moved
    }

    private fun open(intent: Intent) {
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            val existing = activities.indexOfFirst { it.get().javaClass == type }
            if (existing >= 0) activities.drop(existing).forEach(::close)
        }
        val below = activities.lastOrNull()?.takeIf { it !in stopped }
        below?.pause()
        activities += Robolectric.buildActivity(type, intent).setup()
        below?.stop()?.let { stopped += it }
    }

    private fun close(controller: ActivityController<out Activity>) {
        if (controller in stopped) controller.destroy() else controller.pause().stop().destroy()
        stopped -= controller
        activities -= controller
    }

    /** Whether a coroutine, stand-in or CameraX worker is running a task (an idle one waits for one). */
    private fun workersBusy() = Thread.getAllStackTraces().any { (thread, stack) ->
        listOf("DefaultDispatcher-worker", "mlkit-stand-in", "CameraX").any { thread.name.startsWith(it) } &&
            stack.none { it.methodName == "getTask" || it.methodName == "nativePollOnce" ||
                (it.className.contains("CoroutineScheduler") && it.methodName.endsWith("ark")) }
    }

    /** The screen in front: each shown view with an id and a text, then the new toasts. */
    fun screen(): String {
        if (activities.isEmpty()) return "screen: (home)"
        val out = StringBuilder("screen: ${front.javaClass.simpleName}\n")
        val views = ArrayList<View>()
        fun walk(view: View) {
            views += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(front.window.decorView)
        val counts = views.groupingBy { it.id }.eachCount()
        for (view in views) {
            if (view.id == View.NO_ID || !view.isShown) continue
            val text = when (view) {
                is TextView -> view.text.toString()
                is ProgressBar -> if (view.isIndeterminate) "…" else view.progress.toString()
                else -> ""
            }
            if (text.isEmpty()) continue
            // A view of an included item (its id used more than once) is named after the item.
            var item = view.parent
            while (item is View && item.id == View.NO_ID) item = item.parent
            if (counts.getValue(view.id) > 1 && item is View) out.append(nameOf(item)).append('/')
            out.append(nameOf(view)).append(": ").append(text)
            if (view is Button && !view.isEnabled) out.append(" [disabled]")
            out.append('\n')
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount()
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n')
        }
        return out.toString().trimEnd()
    }

    private fun nameOf(view: View) = view.resources.getResourceEntryName(view.id)

    /** A copy of the event with long texts, such as images, cut to 40 characters. */
    private fun cut(json: JSONObject): JSONObject = JSONObject().also { copy ->
        for (key in json.keys()) {
            val value = json.get(key)
            copy.put(key, when {
                value is JSONObject -> cut(value)
                value is String && value.length > 40 -> value.take(40) + "…"
                else -> value
            })
        }
    }
}
