package com.meltevia.loadcell

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's part, as an example: launches MainActivity against the controller stand-in on this
 * machine (stubs/controller), lets it run for -Dkiosk.seconds (60), prints each screen that comes up
 * and saves a PNG of it to target/. Run: see README ("Start").
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartKiosk {
    @Test
    fun run() {
        Kiosk.pointAtLoopback()
        System.getProperty("kiosk.imei")?.let { Kiosk.prefs.addString("imei", it) }
        val activity = Kiosk.start()
        var shown = ""
        var count = 0
        Kiosk.runUntil(1000L * (System.getProperty("kiosk.seconds") ?: "60").toInt()) {
            val fragment = Kiosk.screen(activity)
            val now = (fragment?.javaClass?.simpleName ?: "-") + " " + Kiosk.texts(activity)
            if (now != shown) {
                shown = now
                println("screen ${++count}: $now")
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File("target/screen-$count.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            false
        }
    }
}
