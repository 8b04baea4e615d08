package com.meltevia.loadcell

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import android.widget.EditText
import com.meltevia.loadcell.Settings.view.ConfigureImeiFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's part, as an example: launches MainActivity against the controller stand-in on this
 * machine (stubs/controller), lets it run for -Dkiosk.seconds (60), prints each screen that comes up
 * and saves a PNG of it to target/. Where the kiosk asks for its IMEI, it types -Dkiosk.imei as the
 * operator would, and when it first can't reach the machine (the stand-in answers no mDNS), it presses
 * "Try again" once, which searches the Wi-Fi subnet. Run: see README ("Start").
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartKiosk {
    @Test
    fun run() {
        Kiosk.pointAtLoopback()
        val imei = System.getProperty("kiosk.imei")
        val activity = Kiosk.start()
        var shown = ""
        var count = 0
        var retried = false
        Kiosk.runUntil(1000L * (System.getProperty("kiosk.seconds") ?: "60").toInt()) {
            val fragment = Kiosk.screen(activity)
            val now = (fragment?.javaClass?.simpleName ?: "-") + " " + Kiosk.texts(activity)
            if (now.filterNot { it.isDigit() } != shown) {
                shown = now.filterNot { it.isDigit() }
                println("screen ${++count}: $now")
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File("target/screen-$count.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            if (fragment is ConfigureImeiFragment && imei != null && fragment.view != null) {
                fragment.requireView().findViewById<EditText>(R.id.imei_text).setText(imei)
                fragment.requireView().findViewById<Button>(R.id.save_imei).performClick()
            }
            val tryAgain = activity.findViewById<Button>(R.id.error_tryagain)
            if (tryAgain.isShown && imei != null && !retried) {
                retried = true
                tryAgain.performClick()
            }
            false
        }
    }
}
