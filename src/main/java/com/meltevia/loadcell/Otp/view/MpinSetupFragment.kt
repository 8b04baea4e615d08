/*
 * Runs a screen where the user types a four-digit MPIN twice on an in-app digit keypad, then sends
 * it with the stored phone number and IMEI to OtpModel. initVariables wires everything: it reads
 * the phone from shared preferences, sets up the toolbar, starts a 60-second entry countdown, and
 * points the keypad at whichever MPIN field has focus. A valid submit stops the entry countdown,
 * starts a 30-second submit countdown and calls submitMPIN; the model answers through
 * updateSubmitMPINResponse or handleSubmitMPINError. Success shows a tick panel and after five
 * seconds opens the product list. A failure or a submit timeout shows an error panel and after
 * three seconds opens the setup screen, while an entry timeout or the back button returns to the
 * mobile screen.
 */
package com.meltevia.loadcell.Otp.view

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.mapzen.speakerbox.Speakerbox
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.model.OtpModel
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.ProductListFragment
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.v2UI.view.MobileFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import java.util.HashMap

import org.json.JSONObject

/**
 * OtpModel is built with this fragment as its OtpPresenter and reports the MPIN submit outcome
 * back through updateSubmitMPINResponse and handleSubmitMPINError.
 */
class MpinSetupFragment: BaseFragment(), OtpPresenter {
    private lateinit var otpModel: OtpModel
    private var otpMillisFinished: Long = 0
    private var timedOutTimer: CountDownTimer? = null
    private var countDownTimer: CountDownTimer? = null
    /**
     * Countdown for the result panel started by showNoNetworkError or showMpinSuccess. It is kept
     * in a field so onDestroyView can cancel it before it navigates.
     */
    internal var ErrorTimer: CountDownTimer? = null
    /**
     * Read once in initVariables from the user_phone key and sent as user_id when the MPIN is
     * submitted.
     */
    private lateinit var phone:String
    lateinit var sp:SharedPreferenceHelper
    private var alertCreate: AlertDialog? = null
    /**
     * Created in initVariables but started only by a valid submit; if no response cancels it
     * within 30 seconds, its onFinish shows the error panel.
     */
    private var submitTimer: CountDownTimer? = null
    /**
     * Limits MPIN entry to 60 seconds from page load, and is cancelled as soon as a valid submit
     * begins.
     */
    private var mpinTimer: CountDownTimer? = null
    lateinit var speakerbox: Speakerbox
    /**
     * Besides returning the layout, this builds the Speakerbox from the application context. The
     * activity must already be attached, or the !! throws.
     */
    override fun setLayoutId(): Int {
        speakerbox =  Speakerbox(activity!!.application)
        return R.layout.fragment_mpin_setup
    }
    /**
     * The keypad belongs to the activity layout rather than this fragment's view, so it is looked
     * up through the activity; if gg_keyboard is absent nothing happens.
     */
    internal fun showKeyboard(){
        activity?.apply {
            val gg_keyboard = findViewById<RelativeLayout>(R.id.gg_keyboard)
            if(gg_keyboard!=null) {
                gg_keyboard.visibility = View.VISIBLE
            }
        }
    }
    private fun hideKeyboard(){
        activity?.apply {
            val gg_keyboard = findViewById<RelativeLayout>(R.id.gg_keyboard)
            if(gg_keyboard!=null) {
                gg_keyboard.visibility = View.GONE
            }
        }
    }
    /**
     * Each call replaces the click listeners on all ten digit keys and backspace, so the keys
     * always write into the field passed most recently. The cursor position is read when a key is
     * clicked, not when it is bound.
     */
    fun bindKeyboard(str: EditText) {
        activity!!.findViewById<TextView>(R.id.t9_key_1).setOnClickListener{
            setKeyboardText(str, activity!!.findViewById<TextView>(R.id.t9_key_1),str.getSelectionStart())
        }
        activity!!.findViewById<TextView>(R.id.t9_key_2).setOnClickListener{
            setKeyboardText(str, activity!!.findViewById<TextView>(R.id.t9_key_2),str.getSelectionStart())
        }
        activity!!.findViewById<TextView>(R.id.t9_key_3).setOnClickListener{
            setKeyboardText(str, activity!!.findViewById<TextView>(R.id.t9_key_3),str.getSelectionStart())
        }
        activity!!.findViewById<TextView>(R.id.t9_key_4).setOnClickListener{
            setKeyboardText(str, activity!!.findViewById<TextView>(R.id.t9_key_4),str.getSelectionStart())
        }
        activity!!.findViewById<TextView>(R.id.t9_key_5).setOnClickListener{
            setKeyboardText(str, activity!!.findViewById<TextView>(R.id.t9_key_5),str.getSelectionStart())
        }
        activity!!.findViewById<TextView>(R.id.t9_key_6).setOnClickListener{
            setKeyboardText(str, activity!!.findViewById<TextView>(R.id.t9_key_6),str.getSelectionStart())
        }
        activity!!.findViewById<TextView>(R.id.t9_key_7).setOnClickListener{
            setKeyboardText(str, activity!!.findViewById<TextView>(R.id.t9_key_7),str.getSelectionStart())
        }
        activity!!.findViewById<TextView>(R.id.t9_key_8).setOnClickListener{
            setKeyboardText(str, activity!!.findViewById<TextView>(R.id.t9_key_8),str.getSelectionStart())
        }
        activity!!.findViewById<TextView>(R.id.t9_key_9).setOnClickListener{
            setKeyboardText(str, activity!!.findViewById<TextView>(R.id.t9_key_9),str.getSelectionStart())
        }
        activity!!.findViewById<TextView>(R.id.t9_key_0).setOnClickListener{
            setKeyboardText(str, activity!!.findViewById<TextView>(R.id.t9_key_0),str.getSelectionStart())
        }
        // Deletes the character just left of the cursor, and does nothing when the field is empty
        // or the cursor is at 0. Example: for "123" with the cursor at 2, delete(1, 2) leaves
        // "13".
        activity!!.findViewById<TextView>(R.id.t9_key_backspace).setOnClickListener {
            val length: Int = str.text.length
            val pos: Int = str.getSelectionStart()
            if (length > 0 && pos >= 1 && pos <= length) {
                str.text.delete(pos - 1, pos)
            }
        }
    }

    // Inserts the pressed key's text at the cursor position and moves the cursor after it
    private fun setKeyboardText(str: EditText, txt: TextView, pos: Int) {
        // setText rebuilds the whole string and resets the cursor, which is why the selection is
        // restored below. Example: "12" with pos 1 and key 5 becomes "152".
        str.setText(str.text.subSequence(0, pos).toString() + txt.text +
                str.text.subSequence(pos, str.text.length).toString()
        )

        // After an insert the text is one character longer than before, so pos + 1 stays in range.
        // In the "152" example the cursor lands at 2, right after the inserted 5.
        if (pos < str.text.length) {
            str.setSelection(pos + 1)
        } else {
            str.setSelection(str.text.length)
        }
    }

    /**
     * Sets up the screen, its timers and its listeners. mpinTimer starts here, so the 60-second
     * entry limit begins as soon as the page loads.
     */
    override fun initVariables(view: View) {
        otpModel = OtpModel(view.context, this)
        // Uses the same preferences file that supplies imei when the MPIN is submitted.
        sp= SharedPreferenceHelper("Load_cell_data",context)
        phone = sp.getString("user_phone")

        hideNavigation()
        (activity!! as MainActivity).showBackBtn()
        val toolbar_wrap = activity!!.findViewById<View>(R.id.toolbar_wrap)
        toolbar_wrap.visibility = View.VISIBLE
        val heading = activity!!.findViewById<TextView>(R.id.toolbar_heading)
        heading.visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "For VIP access"
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE

        // The soft keyboard is suppressed on both fields, and copy/paste is blocked below, so the
        // in-app keypad is the intended way to edit them.
        activity?.apply {
            val str = findViewById<EditText>(R.id.confirm_mpin)
            str?.setShowSoftInputOnFocus(false)
        }
        activity?.apply {
            val str = findViewById<EditText>(R.id.setup_mpin)
            str?.setShowSoftInputOnFocus(false)
        }

        CommonUtil.disableCopyPaste(requireView().findViewById(R.id.confirm_mpin))
        CommonUtil.disableCopyPaste(requireView().findViewById(R.id.setup_mpin))

        showKeyboard()
        EventLogger.addEvent(context = context!!, event = Event.MPIN_SETUP_PAGE_LOADED, data = HashMap())
        // Each tick shows whole seconds left on the submit button; for example, 29500 ms shows
        // "29" because integer division drops the fraction.
        submitTimer = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val timer = String.format("%02d", millisUntilFinished / 1000)
                val submitButton = requireView().findViewById<Button>(R.id.submit_mpin)
                if (submitButton != null) {
                    submitButton.text = "Resetting MPIN ( $timer sec )"
                }
            }

            override fun onFinish() {
                EventLogger.addEvent(context = context!!, event = Event.SUBMIT_MPIN_TIMEOUT, data = HashMap())
                showNoNetworkError("Unable to MPIN\nTry again later")

            }
        }
        // Each tick writes the time as 00:ss, so 45000 ms reads "00:45 sec left". On expiry it
        // hides the keypad, stops the timers and replaces this screen with MobileFragment.
        mpinTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val timer = String.format("%02d", millisUntilFinished / 1000)
                val timeOutText = requireView().findViewById<TextView>(R.id.mpin_time_out_tv)
                if (timeOutText != null) {
                    timeOutText.text = "00:$timer sec left"
                }
            }

            override fun onFinish() {
                EventLogger.addEvent(context = context!!, event = Event.MPIN_SETUP_TIMEOUT, data = HashMap())
                hideKeyboard()
                cancelTimers()
                if (activity != null) {
                    (activity as MainActivity).changeFragment(
                            MobileFragment(),
                            false,
                            false,
                            false
                    )
                }
            }
        }
        mpinTimer?.start()
        // Any edit resets the blue tint a failed submit may have set back to gray. When four
        // characters are present, focus moves to confirm_mpin, and that field's focus listener
        // then points the keypad at it.
        requireView().findViewById<EditText>(R.id.setup_mpin).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val setup = requireView().findViewById<EditText>(R.id.setup_mpin)
                setup.backgroundTintList = ColorStateList.valueOf(Color.GRAY)
                if(requireView().findViewById<EditText>(R.id.setup_mpin).text.toString().length==4){
                    requireView().findViewById<EditText>(R.id.confirm_mpin).requestFocus()

                }
            }

        })
        // The back button lives in the activity toolbar. It stops the timers before switching to
        // MobileFragment, so none of them fire after leaving.
        activity?.apply {
            val back_btn = findViewById<Button>(R.id.back_btn)
            back_btn?.setOnClickListener {
                EventLogger.addEvent(context = context!!, event = Event.MPIN_SETUP_BACK_PRESSED, data = HashMap())
                cancelTimers()
                if (activity != null) {
                    (activity as MainActivity).changeFragment(
                            MobileFragment(),
                            false,
                            false,
                            false
                    )
                }
            }
        }
        requireView().findViewById<EditText>(R.id.setup_mpin).requestFocus()

        // The checks run in order: setup length, confirm length, then equality. The first check
        // that fails focuses and tints its field and ends the handler. Example: "1234" and "1243"
        // pass both length checks and end in the mismatch toast with a red tint on confirm_mpin.
        requireView().findViewById<Button>(R.id.submit_mpin).setOnClickListener {
            if (requireView().findViewById<EditText>(R.id.setup_mpin).text.toString().length != 4) {
                requireView().findViewById<EditText>(R.id.setup_mpin).requestFocus()
                val mpin = requireView().findViewById<EditText>(R.id.setup_mpin)
                mpin.backgroundTintList = ColorStateList.valueOf(Color.BLUE)
            } else if (requireView().findViewById<EditText>(R.id.confirm_mpin).text.toString().length != 4) {
                requireView().findViewById<EditText>(R.id.confirm_mpin).requestFocus()
                val cmpin = requireView().findViewById<EditText>(R.id.confirm_mpin)
                cmpin.backgroundTintList = ColorStateList.valueOf(Color.BLUE)
            } else if (requireView().findViewById<EditText>(R.id.setup_mpin).text.toString() != requireView().findViewById<EditText>(R.id.confirm_mpin).text.toString()) {
                Toast.makeText(context!!, "PIN Mismatch", Toast.LENGTH_SHORT).show()
                requireView().findViewById<EditText>(R.id.confirm_mpin).requestFocus()
                val cmpin = requireView().findViewById<EditText>(R.id.confirm_mpin)
                cmpin.backgroundTintList = ColorStateList.valueOf(Color.RED)

            } else {
                EventLogger.addEvent(context = context!!, event = Event.MPIN_SUBMIT_BUTTON_PRESSED, data = HashMap())
                    hideKeyboard()
                    // The request body is a JSON object holding user_id, mpin and imei, all as
                    // strings.
                    val data = JSONObject()
                    data.put("user_id",phone)
                    data.put("mpin",requireView().findViewById<EditText>(R.id.setup_mpin).text.toString())
                    data.put("imei",sp.getString("imei"))
                    // The entry countdown is swapped for the submit countdown before the request
                    // is sent. The button is disabled so the request cannot be sent twice while
                    // the answer is pending.
                    mpinTimer?.cancel()
                    requireView().findViewById<TextView>(R.id.mpin_time_out_tv).visibility = View.GONE
                    submitTimer?.start()
                    requireView().findViewById<Button>(R.id.submit_mpin).isEnabled = false
                    otpModel.submitMPIN(data.toString(), "submit")
                }
            }

        // Focus decides which field the keypad writes into; each field rebinds the keys to itself
        // when it gains focus.
        requireView().findViewById<EditText>(R.id.setup_mpin).setOnFocusChangeListener{ view, hasFocus ->
            if (hasFocus) {
                bindKeyboard(activity!!.findViewById(R.id.setup_mpin))
            }
        }
        requireView().findViewById<EditText>(R.id.confirm_mpin).setOnFocusChangeListener{ view, hasFocus ->
            if (hasFocus) {
                bindKeyboard(activity!!.findViewById(R.id.confirm_mpin))
            }
        }
    }
    /**
     * Stops the page timers, including entry and submit, and dismisses the dialog if it is
     * showing. Any exception is swallowed, so callers such as the timeout and back handlers still
     * go on to navigate.
     */
    internal fun cancelTimers() {
        try {
            countDownTimer?.cancel()
            timedOutTimer?.cancel()
            mpinTimer?.cancel()
            submitTimer?.cancel()
            if (alertCreate!!.isShowing) {
                alertCreate?.dismiss()
            }
        } catch (e: Exception) {
        }
    }
    /**
     * Uses the activity's shared error panel, shown through showError. It sets the message, clears
     * the second line, hides try-again and shows the failure image, then counts down three seconds
     * before replacing this screen with SetupFragment. The work is posted to the UI thread so it
     * can be called from any thread.
     */
    private fun showNoNetworkError(str:String){
        activity!!.runOnUiThread(object: Runnable{
            override fun run() {
                // The submit countdown is cancelled first, so its own timeout cannot open this
                // panel a second time.
                submitTimer?.cancel()
                showKeyboard()
                hideNavigation()
                (activity!! as MainActivity).showError()
                activity?.apply {
                    val errorText1 = findViewById<TextView>(R.id.error_text1)
                    if (errorText1 != null) {
                        errorText1.setText(str)
                    }
                }
                activity?.apply {
                    val errorText2 = findViewById<TextView>(R.id.error_text2)
                    if (errorText2 != null) {
                        errorText2.text = "" }
                }
                activity?.apply {
                    val errorTimerText = findViewById<TextView>(R.id.error_timer)
                    if (errorTimerText != null) {
                        errorTimerText.visibility = View.VISIBLE }
                }
                activity?.apply {
                    val tryAgainButton = findViewById<Button>(R.id.error_tryagain)
                    if (tryAgainButton != null) {
                        tryAgainButton.visibility = View.INVISIBLE }
                }
                activity?.apply {
                    val errorImage = findViewById<ImageView>(R.id.error_img)
                    if (errorImage != null) {
                        errorImage.setBackground(resources.getDrawable(R.drawable.empty_verification_failed, null))
                    }
                }
                // The first tick at about 3000 ms shows "03", then the seconds count down.
                // onFinish stops the timers and opens SetupFragment.
                ErrorTimer = object : CountDownTimer(3000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        val timer = String.format("%02d", millisUntilFinished / 1000)
                        activity?.apply {
                            val errorTimerText = findViewById<TextView>(R.id.error_timer)
                            if (errorTimerText!= null)
                                errorTimerText.text = "Resetting in 00: $timer" }
                    }
                    override fun onFinish() {
                        cancelTimers()
                        if (activity != null) {
                            (activity as MainActivity).changeFragment(
                                    SetupFragment(),
                                    true,
                                    false,
                                    false
                            )
                        }
                    }
                }
                ErrorTimer?.start()
            }
        })
    }
    /**
     * Uses the same panel steps as the error path but shows the tick image. A five-second
     * countdown then calls otpTrue to move on to the product list.
     */
    private fun showMpinSuccess(str:String){
        activity!!.runOnUiThread(object: Runnable{
            override fun run() {
                submitTimer?.cancel()
                showKeyboard()
                hideNavigation()
                (activity!! as MainActivity).showError()
                activity?.apply {
                    val errorText1 = findViewById<TextView>(R.id.error_text1)
                    if (errorText1 != null) {
                        errorText1.setText(str)
                    }
                }
                activity?.apply {
                    val errorText2 = findViewById<TextView>(R.id.error_text2)
                    if (errorText2 != null) {
                        errorText2.text = "" }
                }
                activity?.apply {
                    val errorTimerText = findViewById<TextView>(R.id.error_timer)
                    if (errorTimerText != null) {
                        errorTimerText.visibility = View.VISIBLE }
                }
                activity?.apply {
                    val tryAgainButton = findViewById<Button>(R.id.error_tryagain)
                    if (tryAgainButton != null) {
                        tryAgainButton.visibility = View.INVISIBLE }
                }
                activity?.apply {
                    val errorImage = findViewById<ImageView>(R.id.error_img)
                    if (errorImage != null) {
                        errorImage.setBackground(resources.getDrawable(R.drawable.tick3, null))
                    }
                }
                ErrorTimer = object : CountDownTimer(5000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        val timer = String.format("%02d", millisUntilFinished / 1000)
                        activity?.apply {
                            val errorTimerText = findViewById<TextView>(R.id.error_timer)
                            if (errorTimerText!= null)
                                errorTimerText.text = "Resetting in 00: $timer" }
                    }
                    override fun onFinish() {
                        otpTrue()
                    }
                }
                ErrorTimer?.start()
            }
        })
    }
    /**
     * Sticky immersive mode hides the navigation and status bars. The layout flags keep the
     * content from resizing when a swipe briefly shows the bars again.
     */
    internal fun hideNavigation(){
        activity?.apply {
            window?.apply {
                decorView?.apply {
                    systemUiVisibility = (
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                }
            }
        }
    }
    /**
     * This is the last step after a successful set: it stops the timers, hides the keypad and
     * status bars, and switches to ProductListFragment on the UI thread.
     */
    fun otpTrue(){
        activity!!.runOnUiThread(object: Runnable{
            override fun run() {
                cancelTimers()
                hideKeyboard()
                hideNavigation()
                if (activity != null) {
                    (activity as MainActivity).changeFragment(
                            ProductListFragment(),
                            true,
                            false,
                            false
                    )
                }
            }
        })
    }
    /**
     * No view presenter is supplied; results come back through the OtpPresenter callbacks instead.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }
    /**
     * The timers and the dialog are stopped here. The keypad is hidden because it
     * belongs to the activity and would otherwise stay visible after this view is gone.
     */
    override fun onDestroyView() {
        try {
            timedOutTimer?.cancel()
            countDownTimer?.cancel()
            mpinTimer?.cancel()
            submitTimer?.cancel()
            // ErrorTimer is cancelled as well, so a pending redirect from the result panel does
            // not fire after the view is gone.
            ErrorTimer?.cancel()
            if (alertCreate?.isShowing == true) {
                alertCreate?.dismiss()
            }
            hideKeyboard()
        } catch (e: Exception) {
        }
        super.onDestroyView()
    }
    override fun handleOtpError() {
    }
    /**
     * A failure reported by the model is logged as MPIN_SET_FAILED and leads to the same error
     * panel and SetupFragment redirect as a false result.
     */
    override fun handleSubmitMPINError() {
        activity!!.runOnUiThread(object: Runnable{
            override fun run() {
                EventLogger.addEvent(context = context!!, event = Event.MPIN_SET_FAILED, data = HashMap())
                showNoNetworkError("Unable to set MPIN\nTry again later")
                }
            })

    }
    override fun handleRefillOtpError() {
    }
    override fun handleIvrError() {
    }
    override fun handleAccessCodeDataError() {
    }
    override fun handleVipCardError() {
    }
    override fun handleMPINOtpError() {
    }
    override fun updateGetAccessCodeData(response: JSONObject) {
    }
    override fun updateOtpResponse(response: JSONObject) {
    }
    /**
     * A true result leads to the success panel. A false result, a missing or non-boolean "result"
     * key (getBoolean then throws), or any other exception all lead to the error panel, each
     * logged as MPIN_SET_FAILED.
     */
    override fun updateSubmitMPINResponse(response: JSONObject) {
        try {
            if (response.getBoolean("result")) {
                EventLogger.addEvent(context = context!!, event = Event.MPIN_SET_SUCCESSFULL, data = HashMap())
                showMpinSuccess("MPIN Set Successfully\nPlease remember this MPIN for future transactions.")
            }else{
                EventLogger.addEvent(context = context!!, event = Event.MPIN_SET_FAILED, data = HashMap())
                showNoNetworkError("Unable to set MPIN\nTry again later")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            EventLogger.addEvent(context = context!!, event = Event.MPIN_SET_FAILED, data = HashMap())
            showNoNetworkError("Unable to set MPIN\nTry again later")
        }
    }
    override fun updateRefillOtpResponse(response: JSONObject) {
    }
    override fun updateVipCardResponse(res: String?) {
    }
    override fun updateMPINOtpResponse(response: JSONObject) {
    }
    override fun updateIvrOtpResponse(res: JSONObject) {
    }
    override fun showProgress(isCancelable: Boolean) {
    }
    override fun removeProgress() {
    }
    override fun showAlertDialog(title:String,msg: String,jsonResponse: Any,isSuccess: Boolean) {
    }
    override fun updateInitAuthResponse(response: JSONObject) {
        TODO("not implemented")
    }

    override fun initAuthError() {
        TODO("not implemented")
    }
}
