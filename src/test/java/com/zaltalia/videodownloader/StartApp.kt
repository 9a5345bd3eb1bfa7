/*
 * Builds the manifest's launcher activity under Robolectric and lets the main looper run for a
 * while. It then walks the decor view's tree to print the visible texts, and draws the same tree
 * into a bitmap saved as a PNG. The looper is drained once more at the end.
 */
package com.zaltalia.videodownloader

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import android.os.Looper
import java.io.File
import java.io.FileOutputStream

/**
 * The README's start command, not a test: launches the activity the manifest names for the
 * launcher, the way a launcher does, lets it settle, prints the texts on screen and writes
 * target/start-screenshot.png. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        val context: Context = RuntimeEnvironment.getApplication()
        // The intent comes from the manifest's launcher entry; the !! ends the run with an
        // exception if the package declares none.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        // Five 200 ms steps move the looper's clock one second in all, so delayed posts queued
        // during setup run before anything is read.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)) }
        val root = activity.window.decorView
        println("Started ${activityClass.name}; visible texts:")
        printTexts(root)
        // Sized from the decor view after layout; a zero width or height would make createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-screenshot.png").apply { parentFile!!.mkdirs() }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        // Runs whatever is still queued on the main looper before the run returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun printTexts(view: View) {
        // isShown also checks every ancestor, so a hidden branch is skipped whole, children
        // included.
        if (!view.isShown) return
        if (view is TextView && (view.text.isNotBlank() || !view.hint.isNullOrBlank())) {
            // A blank text falls back to its hint in brackets, so an empty field with hint Search
            // prints [Search].
            println("  " + view.text.ifBlank { "[${view.hint}]" })
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
