/*
 * Runs the phone-number step of the refill flow. Setup adjusts the host activity's toolbar, shows
 * only the phone section of the shared layout, records the page in shared preferences and prefills
 * the last accepted number. A 30-second idle timer clears the field and restarts on every text
 * change, while a 60-second page timer returns to SetupFragment regardless of typing. The submit
 * button and the keyboard Done action both go through onMobileValid, which stores a 10-character
 * entry and opens RefillOtp or shows an error. onResume focuses the field and raises the keyboard,
 * and onDestroyView cancels both timers and hides the keyboard.
 */
package com.meltevia.loadcell.Settings.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.SingleLineTransformationMethod
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import java.util.HashMap

class RefillPhoneFragment: BaseFragment() {
    lateinit var sp : SharedPreferenceHelper
    private var debugclicks: Int = 0
    /**
     * Fixed one-minute limit on this page; text changes never restart it.
     */
    internal var pageTimer: CountDownTimer? = null
    /**
     * Idle timer; the text watcher restarts it, so it only fires after 30 seconds without edits.
     */
    internal var countDownTimer: CountDownTimer? = null
    private var startMillis:Long = 0
    /**
     * Assigned in onMobileValid and reset; it is read only after one of those has set it.
     */
    internal lateinit var phone: String
    /**
     * Set in onResume; onDestroyView uses it, so it relies on onResume having run first.
     */
    lateinit var imm: InputMethodManager
    override fun initVariables(view: View) {

        hideNavigation()

        (activity as MainActivity).showBackBtn()
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        (activity as MainActivity).setToolbarSetting()

        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = getString(R.string.refill_otp_fragment_heading)
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE

        debugclicks = 0

        // The same preference file holds the page marker, the cleared refill id and the saved
        // agent phone that the next lines and onMobileValid use.
        sp = SharedPreferenceHelper("Load_cell_data", context)
        sp.addString("PAGE", "REFILL_PHONE")
        sp.addString("refill_id", "")

        // fragment_phone holds several sections, and this screen leaves only phone_view visible.
        requireView().findViewById<RelativeLayout>(R.id.banner_view).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.login_view).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.vip_card_view).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.phone_view).visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.access_code_view).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.circular_steps).visibility = View.GONE
        requireView().findViewById<CheckBox>(R.id.tc_check).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tc_link).visibility = View.GONE

        EventLogger.addEvent(context!!, Event.REFILL_PHONE_PAGE_LOADED, HashMap())
        // The numeric password variation masks input, but the single-line transformation set next
        // replaces that masking, so the digits stay readable on one line.
        requireView().findViewById<EditText>(R.id.phoneNo).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        requireView().findViewById<EditText>(R.id.phoneNo).transformationMethod = SingleLineTransformationMethod()
        // The saved number is set before the watcher is attached, so this prefill does not restart
        // the idle timer.
        requireView().findViewById<EditText>(R.id.phoneNo).setText(sp.getString("refill_agent_phone"))

        requireView().findViewById<EditText>(R.id.phoneNo).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // Cancel then start restarts the full 30 seconds: an edit made at 25 seconds moves
                // the clear to 55 seconds.
                countDownTimer!!.cancel()
                countDownTimer!!.start()
            }

            override fun afterTextChanged(s: Editable?) {

                // Puts the underline back to gray after any edit.
                requireView().findViewById<EditText>(R.id.phoneNo).backgroundTintList = ColorStateList.valueOf(Color.GRAY)

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })

        requireView().findViewById<EditText>(R.id.phoneNo).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {

                // Only the Done action submits, and returning true consumes it. Other actions
                // return false, so the default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    onMobileValid()

                    return true
                }

                return false
            }
        })

        // Ticks are ignored; only the 30000 ms expiry matters, and it calls reset.
        countDownTimer = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                reset()
            }
        }.start()

        pageTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {

                // Failures are swallowed, for example when the activity is no longer a
                // MainActivity.
                try {
                    (activity as MainActivity).changeFragment(SetupFragment(), false, false, false)
                } catch (e: Exception) {
                }

            }
        }.start()

        requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onMobileValid()
            }
        })

        // Redirects the activity's shared back button to SetupFragment while this page is shown.
        // The listener is set only if the button exists.
        activity?.let {
            it.findViewById<Button>(R.id.back_btn).let {

                if (it != null) {

                    it.setOnClickListener(object : View.OnClickListener {

                        override fun onClick(v: View) {

                            try {
                                (activity as MainActivity).changeFragment(SetupFragment(), false, false, false)
                            } catch (e: Exception) {
                            }
                        }
                    })

                }
            }
        }
    }

    /**
     * Reads the field and routes to RefillOtp or shows an error. Any exception, such as a missing
     * view, is printed and the screen stays as it is.
     */
    private fun onMobileValid() {

        try {

            requireView().findViewById<EditText>(R.id.phoneNo).backgroundTintList = ColorStateList.valueOf(Color.GRAY)

            phone = requireView().findViewById<EditText>(R.id.phoneNo).text.toString()

            // Counts characters only. For example, "98765" has 5 characters and shows the error,
            // while a 10-digit entry continues.
            if (phone.length == 10) {

                // Saving here is what lets the next visit prefill the field at setup.
                sp.addString("refill_agent_phone", phone)
                hideNavigation()
                (activity as MainActivity).changeFragment(RefillOtp(), false, false, false)

            } else {
                // The error label is looked up in the activity's views. Nothing shown here hides
                // it again after a later edit.
                activity!!.findViewById<TextView>(R.id.mobile_error_text).visibility = View.VISIBLE

                activity!!.findViewById<TextView>(R.id.mobile_error_text).setText("Enter 10 digit mobile number")
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun hideNavigation() {
        // The sticky immersive flags hide the status and navigation bars, and a swipe reveals them
        // only for a moment.
        val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or // hide nav bar
                         View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        activity?.window?.decorView?.systemUiVisibility = uiOptions
    }


    override fun setLayoutId(): Int = R.layout.fragment_phone

    override fun setViewPresenter(): BaseViewPresenter? = null

    override fun onResume() {
        super.onResume()
        // Focusing before toggling sends the implicit keyboard request to the phone field.
        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        requireView().findViewById<EditText>(R.id.phoneNo).requestFocus()
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)

    }

    /**
     * Runs when the idle timer ends. Starting the timer again keeps the 30-second clearing cycle
     * going even when no further edits arrive.
     */
    private fun reset() {

        requireView().findViewById<EditText>(R.id.phoneNo).text.clear()
        phone = ""
        requireView().findViewById<EditText>(R.id.phoneNo).backgroundTintList = ColorStateList.valueOf(Color.GRAY)
        countDownTimer?.start()
    }

    override fun onDestroyView() {
        // Both timers are cancelled before the view goes away, because their onFinish callbacks
        // use requireView and the activity.
        countDownTimer?.cancel()
        pageTimer?.cancel()
        imm.hideSoftInputFromWindow(this@RefillPhoneFragment.requireView().windowToken, 0)
        super.onDestroyView()
    }}
