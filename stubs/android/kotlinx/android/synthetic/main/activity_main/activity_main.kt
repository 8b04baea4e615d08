// Stand-in for the kotlinx.android.synthetic accessors of layout activity_main (the Kotlin Android
// Extensions compiler plugin cannot run here): one property a view id that MainActivity uses.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.meltevia.loadcell.R

val Activity.back_btn: Button get() = findViewById<Button>(R.id.back_btn)!!
val Activity.back_btn_layout: View get() = findViewById<View>(R.id.back_btn_layout)!!
val Activity.container: View get() = findViewById<View>(R.id.container)!!
val Activity.error_container: View get() = findViewById<View>(R.id.error_container)!!
val Activity.error_img: ImageView get() = findViewById<ImageView>(R.id.error_img)!!
val Activity.error_text1: TextView get() = findViewById<TextView>(R.id.error_text1)!!
val Activity.error_text2: TextView get() = findViewById<TextView>(R.id.error_text2)!!
val Activity.error_timer: TextView get() = findViewById<TextView>(R.id.error_timer)!!
val Activity.error_tryagain: Button get() = findViewById<Button>(R.id.error_tryagain)!!
val Activity.logo: ImageView get() = findViewById<ImageView>(R.id.logo)!!
val Activity.toolbar_heading: TextView get() = findViewById<TextView>(R.id.toolbar_heading)!!
