/*
 * Collects a ten-digit mobile number before payment and enforces a 30-second inactivity timeout
 * while the user types. initVariables sets up the toolbar, a grid of payment icons, the keyboard,
 * the input field and its listeners, fills in any saved number and starts the timer. Submit checks
 * the length and passes the number to PhoneModel. This fragment is the PhonePresenter, and the
 * result comes back to updateUserPhone, which on success saves the number, runs the eligibility
 * check and opens PaymentList. The timer is cancelled on success, on back and when the view is
 * destroyed. If it expires, the input is cleared and the screen returns to ProductListFragment.
 */
package com.meltevia.loadcell.Otp.view

import android.content.Context
import android.content.res.ColorStateList
import android.os.CountDownTimer
import android.support.v7.widget.GridLayoutManager
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.SingleLineTransformationMethod
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.model.PhoneModel
import com.meltevia.loadcell.Otp.presenter.PhonePresenter
import com.meltevia.loadcell.Payment.view.PaymentList
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.CartFragment
import com.meltevia.loadcell.product.view.ProductListFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import java.util.HashMap

import kotlinx.android.synthetic.main.fragment_userphone.*

import org.json.JSONObject

/**
 * Implements PhonePresenter itself, so the PhoneModel built in initVariables receives this
 * fragment as its callback target for updateUserPhone.
 */
class PhoneFragment : BaseFragment(), PhonePresenter {

    override fun setLayoutId(): Int {
        return R.layout.fragment_userphone
    }//setLayoutId
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }//setViewPresenter
    override fun initVariables(view: View) {
        // Shows the toolbar with the logo and an empty heading, and hides the cart card so the
        // cart cannot be reached from this screen.
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility=View.VISIBLE
        (activity!! as MainActivity).showBackBtn()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility=View.VISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility=View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility=View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text=""
        // Back cancels the timer before switching to CartFragment, so a pending onFinish cannot
        // navigate away a second time.
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener(View.OnClickListener {
            activity!!.runOnUiThread(Runnable {
                EventLogger.addEvent(context!!, Event.SET_USER_PHONE_BACK_PRESSED, HashMap<String, String>())
                countDownTimer!!.cancel()
                (activity!! as MainActivity).changeFragment( CartFragment(), false, false, false)
            })
        })

        // Fills the grid with one icon per entry in imageIDs.
        payments_grid.adapter=ImageAdapterGridView(context!!)

        // sp must exist before the prefill below and before updateUserPhone and checkEligibility
        // read or write it.
        sp = SharedPreferenceHelper("Load_cell_data", context)
        EventLogger.addEvent(context!!, Event.USER_PHONE_PAGE_LOADED, HashMap<String, String>())
        phoneModel = PhoneModel(view.context,this)

        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Toggling with SHOW_IMPLICIT opens the soft keyboard for the focused number field.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)

        phoneNo.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        phoneNo.hint = "Enter your mobile number"
        // Replacing the transformation method set by the password variation keeps the digits
        // visible while the numeric keypad is still used.
        phoneNo.transformationMethod = SingleLineTransformationMethod()

        phoneNo.requestFocus()
        phoneNo.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // restart the inactivity timeout on every edit
                countDownTimer?.cancel()
                countDownTimer?.start()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Any edit turns the underline back to gray, which clears the red error tint left
                // by onMobileValid.
                phoneNo.backgroundTintList =
                    ColorStateList.valueOf(android.graphics.Color.GRAY)
            }
        })

        phoneNo.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Returning true consumes the Done action, so Done neither submits nor moves
                // focus.
                return actionId == EditorInfo.IME_ACTION_DONE
            }
        })

        // The field is prefilled only when a saved number is non-empty and is not the "Unknown"
        // value.
        if (sp.getString("user_phone").length > 0 && sp.getString("user_phone") != "Unknown")
            phoneNo.setText(sp.getString("user_phone"))
        // Lasts 30000 ms with 1000 ms ticks, and onTick does nothing. Because each edit cancels
        // and restarts the timer, the timeout ends 30 s after the last keystroke.
        countDownTimer = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            // Clears the input first, then logs the timeout and leaves for the product list.
            override fun onFinish() {
                Log.d("countDownTimer", "Reset transaction")
                reset()
                EventLogger.addEvent(context!!, Event.SET_USER_PHONE_TIMEOUT, HashMap<String, String>())
                (activity!! as MainActivity).changeFragment(ProductListFragment(), false, false, false)
            }
        }.start()
        submitPhoneNo.setOnClickListener(View.OnClickListener {
            onMobileValid()
        })
    }//initVariables
    override fun onDestroyView() {
        // Cancelling here stops onFinish from running after the view and its fields are gone.
        if(countDownTimer != null){
            countDownTimer!!.cancel()
        }
        super.onDestroyView()
    }//onDestroyView
    /**
     * This screen leaves the network, progress and alert callbacks empty.
     */
    override fun handleNetworkError() {

    }//handleNetworkError
    override fun removeProgress() {

    }//removeProgress
    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }//showAlertDialog
    override fun showProgress(isCancelable: Boolean) {

    }//showProgress

    private var TAG = javaClass.simpleName
    /**
     * Set in onMobileValid just before the request, then read back in updateUserPhone when the
     * number is saved.
     */
    internal lateinit var phone: String
    private lateinit var phoneModel: PhoneModel
    lateinit var sp: SharedPreferenceHelper
    lateinit var imm: InputMethodManager
    /**
     * Nullable because it is created only in initVariables; listeners that run earlier use safe
     * calls.
     */
    private var countDownTimer: CountDownTimer? = null


    /**
     * A response that is null or malformed makes the JSONObject constructor throw. The exception
     * is caught, the object stays null, and the failure toast is shown. A response such as
     * {"status":"TRUE"} counts as success because the comparison ignores case. A response with no
     * status gives "" from optString, so it fails.
     */
    override fun updateUserPhone(response: String?) {
        Log.d("***** updateUserPhone", "response:"+response)
        var jsonObjectForCheckingStatus: JSONObject? = null
        try {
            jsonObjectForCheckingStatus = JSONObject(response)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (jsonObjectForCheckingStatus != null && jsonObjectForCheckingStatus.optString("status").equals("true", ignoreCase = true)) {
            // On success, hides the keyboard and stops the timeout before navigating. Saving the
            // number lets the next visit prefill it.
            imm.hideSoftInputFromWindow(phoneNo.getWindowToken(), 0)
            countDownTimer?.cancel()
            sp.addString("user_phone", phone)
            checkEligibility()
        } else {
            // runOnUiThread posts the toast to the main thread, and the safe call skips it if the
            // fragment is detached.
            activity?.runOnUiThread {
                Toast.makeText(context, "Failed to update user phone!!!", Toast.LENGTH_SHORT).show()
            }
        }
    }//updateUserPhone
    private fun onMobileValid() {
        // Resets the tint to gray first so an earlier red mark does not stay after a valid
        // attempt.
        phoneNo.backgroundTintList = ColorStateList.valueOf(android.graphics.Color.GRAY)
        phone = phoneNo.text.toString()
        // Only the length is checked. For example, "98765" turns the field red and sends no
        // request, while any 10 characters are sent.
        if (phone.length == 10) {
            phoneModel.setUserPhone(phone)
        } else {
            phoneNo.backgroundTintList = ColorStateList.valueOf(android.graphics.Color.RED)
        }
    }//onMobileValid
    private fun checkEligibility(){
        // The bill amount is stored as a string and converted back for the check, so "250" becomes
        // 250.0 and is passed as "250.0".
        val billAmount = (sp.getString("total_bill_amount")).toDouble()
        Log.d(TAG, "***** Checking eligibility for bill amount: $billAmount")
        (activity!! as MainActivity).checkLpEligibility(billAmount.toString())
        (activity!! as MainActivity).changeFragment(PaymentList(), false, false, false)
    }//checkEligibility
    /**
     * Called from the timer's onFinish. It blanks both the field and phone so no stale number is
     * kept.
     */
    private fun reset(){
        imm.hideSoftInputFromWindow(phoneNo.getWindowToken(), 0)
        phoneNo.text.clear()
        phone = ""
        phoneNo.backgroundTintList = ColorStateList.valueOf(android.graphics.Color.GRAY)
    }//reset

    /**
     * The order of this array is the grid order, and getCount returns its size.
     */
    var imageIDs: Array<Int> = arrayOf(
    R.drawable.icon_paytm,
    R.drawable.ic_gpay,
    R.drawable.phone_pe_715_x_715,
    R.drawable.ic_sodexo,
    R.drawable.icon_bhim,
    R.drawable.whatsapp,
    R.drawable.credit_card,
    R.drawable.ic_truecaller_logo,
    R.drawable.unnamed,
    R.drawable.lazypay_icon)
    /**
     * Only getView affects what is shown. getItem and getItemId return fixed placeholders.
     */
    inner class ImageAdapterGridView(private val mContext: Context) : BaseAdapter() {
        override fun getCount(): Int {
            return imageIDs.size
        }
        override fun getItem(position: Int): Any? {
            return null
        }
        override fun getItemId(position: Int): Long {
            return 0
        }
        // create a new ImageView for each item referenced by the Adapter
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val imageView: ImageView
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                imageView = ImageView(mContext)
                // Each cell is 100 by 100 pixels with 10 pixels of padding on each side, which
                // leaves 80 by 80 pixels. CENTER_INSIDE scales the icon down to fit that area
                // without cropping.
                imageView.layoutParams = GridLayoutManager.LayoutParams(100, 100)
                imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                imageView.setPadding(10, 10, 10, 10)
            } else {
                // A recycled view keeps its size and padding, so only the image resource is
                // changed for the new position.
                imageView = convertView as ImageView
            }
            imageView.setImageResource(imageIDs[position])
            return imageView
        }
    }//ImageAdapterGridView

}//PhoneFragment
