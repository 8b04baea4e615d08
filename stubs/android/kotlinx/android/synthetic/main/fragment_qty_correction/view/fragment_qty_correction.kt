// Stand-in for the kotlinx.android.synthetic accessors of layout fragment_qty_correction, on its root
// View (the Kotlin Android Extensions compiler plugin cannot run here): one property a view id that
// QtyCorrectionFragment uses.
package kotlinx.android.synthetic.main.fragment_qty_correction.view

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.meltevia.loadcell.R

val View.error_layout: View get() = findViewById<View>(R.id.error_layout)!!
val View.error_txt: TextView get() = findViewById<TextView>(R.id.error_txt)!!
val View.qty_correction_loader: View get() = findViewById<View>(R.id.qty_correction_loader)!!
val View.qty_correction_report: View get() = findViewById<View>(R.id.qty_correction_report)!!
val View.refillRecyclerView: RecyclerView get() = findViewById<RecyclerView>(R.id.refillRecyclerView)!!
val View.submit: Button get() = findViewById<Button>(R.id.submit)!!
