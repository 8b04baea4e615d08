// Stand-in for the kotlinx.android.synthetic accessors of layout fragment_userphone (the Kotlin Android
// Extensions compiler plugin cannot run here): one property a view id that PhoneFragment uses.
package kotlinx.android.synthetic.main.fragment_userphone

import android.support.v4.app.Fragment
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import com.meltevia.loadcell.R

val Fragment.payments_grid: GridView get() = view!!.findViewById<GridView>(R.id.payments_grid)!!
val Fragment.phoneNo: EditText get() = view!!.findViewById<EditText>(R.id.phoneNo)!!
val Fragment.submitPhoneNo: Button get() = view!!.findViewById<Button>(R.id.submitPhoneNo)!!
