/*
 * Runs the app's launcher activity inside Robolectric and reports its screen: every Button in the
 * view tree with its enabled and visible state, the message of the latest alert dialog if one
 * exists, and a PNG of the drawn window. Native graphics mode and the 360x720 dp qualifiers give
 * the window a real size and real pixels to draw.
 */
package com.dorsavio.stormhtsystem

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/**
 * The start (not a test): Robolectric hosts the app. It creates StormHTApplication from the manifest,
 * starts the process lifecycle, launches the launcher activity and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Creating this provider before the activity initializes ProcessLifecycleOwner, so it
        // follows the activity's lifecycle from the start.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "${app.packageName}.lifecycle-process")
        // This is null, and the !! throws, if the manifest declares no MAIN/LAUNCHER activity.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launcher.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // view tree is laid out before it is walked and drawn.
        val screen = Robolectric.buildActivity(cls, launcher).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        println("== ${app.javaClass.simpleName} / ${cls.simpleName}: ${screen.title.trim()}")
        fun walk(v: View) {
            if (v is Button) println("  [${v.text}] enabled=${v.isEnabled} visible=${v.visibility == View.VISIBLE}")
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(screen.window.decorView)
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("  dialog: " + shadowOf(it).message) }

        val root = screen.window.decorView
        // createBitmap throws if the laid-out window has zero width or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The output path comes from the start.png system property, or else is start.png in the
        // working directory.
        val png = File(System.getProperty("start.png", "start.png"))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screen saved: ${png.absolutePath}")
    }
}
