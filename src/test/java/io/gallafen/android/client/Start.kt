/*
 * Starts the launcher splash activity under Robolectric with native graphics, lays its window out
 * at 1080×1920, prints the text of each visible, non-empty TextView found by a depth-first walk of
 * the view tree, and saves the drawn window as a PNG.
 */
package io.gallafen.android.client

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.gallafen.android.client.activities.SplashScreenActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start: launches the launcher activity as Android does, prints the texts the screen shows
 * and writes a screenshot to target/splash.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        Device.prepare()
        val activity = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        Device.idle()
        val root = activity.window.decorView
        // The decor view is measured with EXACTLY specs and laid out to the bitmap's size, so the
        // printed texts and the drawing both come from the same 1080×1920 layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        printTexts(root)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // FileOutputStream throws if target is missing, so the folder is made first.
        File("target").mkdirs()
        FileOutputStream("target/splash.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/splash.png")
    }

    private fun printTexts(view: View) {
        // Only the view's own visibility is checked, so a visible TextView inside a hidden parent
        // is still printed. Children are visited in index order.
        if (view is TextView && view.visibility == View.VISIBLE && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
