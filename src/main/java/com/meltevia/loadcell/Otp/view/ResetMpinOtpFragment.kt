/*
 * Runs the OTP step of resetting the MPIN. It shows an in-app digit keypad, requests an OTP for
 * the saved phone number, compares the typed 4-digit code with the code in the server response,
 * and moves to ResetMpinSetupFragment on a match. initVariables wires the keypad and a text
 * watcher, builds the timers and calls openOTP, which sends the request through OtpModel. Results
 * come back through the OtpPresenter callbacks, mainly updateMPINOtpResponse. Several
 * CountDownTimers share the screen: a 60-second overall window whose remaining time otpCheckCount
 * reuses, resend cooldowns, and 3-second error countdowns that lead to SetupFragment; cancelTimers
 * runs before each fragment change so no timer fires after the screen is replaced.
 */
package com.meltevia.loadcell.Otp.view

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.CountDownTimer
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.mapzen.speakerbox.Speakerbox
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.model.OtpModel
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.v2UI.view.MobileFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * Acts both as the screen and as the OtpPresenter that OtpModel reports to; the IVR and MPIN OTP
 * callbacks carry this screen's logic.
 */
class ResetMpinOtpFragment: BaseFragment(), OtpPresenter  {


    /**
     * Main 60-second OTP window; each of its ticks also updates otpMillisFinished.
     */
    var countDownTimer: CountDownTimer? = null
    /**
     * Polling timer created by otpCheckCount; the previous one is cancelled before each
     * replacement.
     */
    var otpCheckCountdowntimer: CountDownTimer? = null
    /**
     * Milliseconds left on countDownTimer at its last tick; otpCheckCount uses it as its duration
     * so polling ends with the main window. It stays 0 until the first tick.
     */
    private var otpMillisFinished: Long = 0
    /**
     * OTP taken from the server response; it is empty until updateMPINOtpResponse stores one, so
     * otpCheck cannot take the match branch before then.
     */
    private var otpValue = ""
    private var userType = ""
    /**
     * Together with userType this gates the auto-verify path in countDownTimer and otpCheck, which
     * runs only when autoVerify is "1" and userType is "old".
     */
    private var autoVerify = ""
    /**
     * 30-second cooldown started on each resend tap.
     */
    private var resendOtpTimer: CountDownTimer? = null
    /**
     * 5-second delay after the first request before resend is offered.
     */
    private var resendEnableTimer: CountDownTimer? = null
    private var submitTimer: CountDownTimer? = null
    var timedOutTimer: CountDownTimer? = null
    var ErrorTimer: CountDownTimer? = null
    /**
     * Last dialog built by the IVR callbacks, kept so cancelTimers and onDestroyView can dismiss
     * it.
     */
    var alertCreate: AlertDialog? = null
    /**
     * Latest text of the OTP field, stored by the TextWatcher and re-checked when the server reply
     * arrives.
     */
    private var userotp = ""
    lateinit var sp:SharedPreferenceHelper
    private lateinit var otpModel: OtpModel
    /**
     * Number read from preferences in initVariables; each OTP request and the on-screen prompt use
     * it.
     */
    private lateinit var phone:String
    lateinit var speakerbox: Speakerbox

    override fun setLayoutId(): Int {
        // Created here because openOTP speaks through it; activity!! requires the fragment to be
        // attached.
        speakerbox = Speakerbox(activity!!.application)
        return R.layout.fragment_otp

    }

    /**
     * The keypad lives in the activity layout, not in the fragment's view, so it is looked up
     * through activity.
     */
    fun showKeyboard(){
        activity?.findViewById<RelativeLayout>(R.id.gg_keyboard)?.visibility = View.VISIBLE
    }

    fun hideKeyboard(){
        activity?.findViewById<RelativeLayout>(R.id.gg_keyboard)?.visibility = View.GONE
    }

    /**
     * Points each activity keypad key at the given field. Listeners are replaced, so the keypad
     * drives only the field bound last. Digit keys insert their label at the cursor through
     * setKeyboardText.
     */
    fun bindKeyboard(str: EditText){
        activity!!.findViewById<TextView>(R.id.t9_key_1)
            .setOnClickListener(View.OnClickListener { view: View? ->
                setKeyboardText(
                    str,
                    activity!!.findViewById(R.id.t9_key_1),
                    str.selectionStart
                )
            })
        activity!!.findViewById<TextView>(R.id.t9_key_2)
            .setOnClickListener(View.OnClickListener { view: View? ->
                setKeyboardText(
                    str,
                    activity!!.findViewById(R.id.t9_key_2),
                    str.selectionStart
                )
            })
        activity!!.findViewById<TextView>(R.id.t9_key_3)
            .setOnClickListener(View.OnClickListener { view: View? ->
                setKeyboardText(
                    str,
                    activity!!.findViewById(R.id.t9_key_3),
                    str.selectionStart
                )
            })
        activity!!.findViewById<TextView>(R.id.t9_key_4)
            .setOnClickListener(View.OnClickListener { view: View? ->
                setKeyboardText(
                    str,
                    activity!!.findViewById(R.id.t9_key_4),
                    str.selectionStart
                )
            })
        activity!!.findViewById<TextView>(R.id.t9_key_5)
            .setOnClickListener(View.OnClickListener { view: View? ->
                setKeyboardText(
                    str,
                    activity!!.findViewById(R.id.t9_key_5),
                    str.selectionStart
                )
            })
        activity!!.findViewById<TextView>(R.id.t9_key_6)
            .setOnClickListener(View.OnClickListener { view: View? ->
                setKeyboardText(
                    str,
                    activity!!.findViewById(R.id.t9_key_6),
                    str.selectionStart
                )
            })
        activity!!.findViewById<TextView>(R.id.t9_key_7)
            .setOnClickListener(View.OnClickListener { view: View? ->
                setKeyboardText(
                    str,
                    activity!!.findViewById(R.id.t9_key_7),
                    str.selectionStart
                )
            })
        activity!!.findViewById<TextView>(R.id.t9_key_8)
            .setOnClickListener(View.OnClickListener { view: View? ->
                setKeyboardText(
                    str,
                    activity!!.findViewById(R.id.t9_key_8),
                    str.selectionStart
                )
            })
        activity!!.findViewById<TextView>(R.id.t9_key_9)
            .setOnClickListener(View.OnClickListener { view: View? ->
                setKeyboardText(
                    str,
                    activity!!.findViewById(R.id.t9_key_9),
                    str.selectionStart
                )
            })
        activity!!.findViewById<TextView>(R.id.t9_key_0)
            .setOnClickListener(View.OnClickListener { view: View? ->
                setKeyboardText(
                    str,
                    activity!!.findViewById(R.id.t9_key_0),
                    str.selectionStart
                )
            })
        activity!!.findViewById<TextView>(R.id.t9_key_backspace)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Deletes the single character before the cursor, e.g. "123" with the cursor
                    // at 2 becomes "13". With the cursor at 0 or an empty field nothing changes.
                    val length = str.getText().length
                    val selectionStart = str.selectionStart
                    if (length > 0 && selectionStart >= 1 && length >= selectionStart) {
                        str.getText().delete(selectionStart - 1, selectionStart)
                    }
                }
            })
    }

    /**
     * Rebuilds the text with the key's label spliced in at pos, e.g. "12" with pos 1 and key "7"
     * gives "172". setText resets the cursor, so it is put back just after the insert (2 here).
     * setText also fires the otp TextWatcher, so the fourth digit starts otpCheck.
     */
    private fun setKeyboardText(str:EditText, txt:TextView, pos: Int){

        str.setText(
            str.getText().subSequence(0, pos).toString() + txt.getText() + str.getText().subSequence(
                pos, str.getText().length
            ).toString()
        )
        // The else branch covers a pos already at or past the new end, and places the cursor at
        // the end.
        if (pos < str.getText().length) {
            str.setSelection(pos + 1)
        } else {
            str.setSelection(str.getText().length)
        }
    }

    override fun initVariables(view: View) {
        // OtpModel reports its results back to this fragment through the OtpPresenter callbacks.
        otpModel = OtpModel(view.context, this)
        sp = SharedPreferenceHelper("Load_cell_data", context)

        // Gives the phone number used for the OTP request and the prompt text.
        phone = sp.getString("user_phone")

        hideNavigation()
        (activity!! as MainActivity).showBackBtn()
        activity?.findViewById<View>(R.id.toolbar_wrap)?.visibility = View.VISIBLE
        activity?.findViewById<TextView>(R.id.toolbar_heading)?.visibility = View.VISIBLE
        activity?.findViewById<TextView>(R.id.toolbar_heading)?.text = "Mobile Verification"
        activity?.findViewById<RelativeLayout>(R.id.cart_card)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.logo)?.visibility = View.GONE
        view.findViewById<Button>(R.id.submitRefill)?.visibility = View.GONE

        val otpEt = activity!!.findViewById<EditText>(R.id.otp)
        bindKeyboard(otpEt)
        CommonUtil.disableCopyPaste(otpEt)
        // The system soft keyboard is suppressed and copy/paste disabled, so digits come from the
        // in-app keypad bound above.
        activity?.findViewById<EditText>(R.id.otp)?.showSoftInputOnFocus = false

        showKeyboard()

        EventLogger.addEvent(context!!, Event.RESET_MPIN_OTP_PAGE_LOADED, HashMap())

        // 60 seconds in total, ticking each second; letting it expire returns the user to
        // MobileFragment.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                otpMillisFinished = millisUntilFinished
                // Whole seconds left, zero-padded: 59400 ms gives "59" and 5000 ms gives "05".
                val timerLeft = String.format("%02d", millisUntilFinished / 1000)
                // Fires on the tick that shows "30", but only if the auto-verify flags are set.
                if (timerLeft == "30" && autoVerify == "1" && userType == "old") {
                    autoVerifyUser()
                }
                view.findViewById<TextView>(R.id.timer)?.text  = "00:$timerLeft sec left"

            }

            override fun onFinish() {
                EventLogger.addEvent(context!!, Event.RESET_MPIN_TIMEOUT, HashMap())
                hideKeyboard()
                // Timers are stopped before the fragment change so none of this screen's callbacks
                // run afterwards.
                cancelTimers()
                (activity!! as MainActivity).changeFragment(MobileFragment(), false, false, false)

            }
        }


        // Resend cooldown: the button stays disabled and shows the seconds left, then turns green
        // and gets its click handler back through enableResends.
        resendOtpTimer = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val resend = view.findViewById<Button>(R.id.resendOtp)
                resend.isEnabled = false
                val timerLeft = String.format("%02d", millisUntilFinished / 1000)
                resend.text = "SENDING SMS.. ( $timerLeft )"
            }

            override fun onFinish() {
                view.findViewById<Button>(R.id.resendOtp).text = "RESEND PIN"
                view.findViewById<Button>(R.id.resendOtp).background = resources.getDrawable(R.drawable.button_border_green, null)
                view.findViewById<Button>(R.id.resendOtp).isEnabled = true
                enableResends()
            }
        }

        // Resend starts greyed out with a no-op listener; resendEnableTimer, started in openOTP,
        // enables it after 5 seconds.
        disableResends()
        resendEnableTimer = object : CountDownTimer(5000, 1000) {
            override fun onFinish() {
                enableResends()
            }
            override fun onTick(millisUntilFinished: Long) {}
        }

        // Each edit clears the red error tint and stores the text. Exactly 4 characters trigger a
        // check against otpValue, which may still be empty if the server has not replied yet.
        view.findViewById<EditText>(R.id.otp).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                view.findViewById<EditText>(R.id.otp).backgroundTintList = ColorStateList.valueOf(Color.GRAY)
                userotp = view.findViewById<EditText>(R.id.otp)!!.text.toString()
                if (userotp.length == 4) {
                    EventLogger.addEvent(context!!, Event.RESET_MPIN_OTP_ENTERED, HashMap())
                    otpCheck(userotp, otpValue)
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })


        // The toolbar back button stops the timers and goes to MobileFragment.
        activity?.findViewById<Button>(R.id.back_btn)?.setOnClickListener {
            EventLogger.addEvent(context!!, Event.RESET_MPIN_OTP_BACK_PRESSED, HashMap())
            cancelTimers()
            (activity!! as MainActivity).changeFragment(MobileFragment(), false, false, false)
        }

        // openOTP sends the first request, and the 60-second window starts right after it.
        openOTP()
        countDownTimer?.start()
    }

    /**
     * Stops this screen's countdowns and dismisses a showing dialog; any exception raised here is
     * swallowed so the caller's navigation still runs.
     */
    fun cancelTimers() {
        try {
            if(countDownTimer!=null){
                countDownTimer?.cancel()
            }
            if(timedOutTimer!=null){
                timedOutTimer?.cancel()
            }
            if(otpCheckCountdowntimer!=null){
                otpCheckCountdowntimer?.cancel()
            }
            if(resendOtpTimer!=null){
                resendOtpTimer?.cancel()
            }
            if(resendEnableTimer!=null){
                resendEnableTimer?.cancel()
            }
            if(submitTimer!=null){
                submitTimer?.cancel()
            }
            if(alertCreate!!.isShowing()){
                alertCreate?.dismiss()
            }
        }catch (e:Exception){}
    }



    /**
     * On the UI thread it speaks the prompt, hides the loader, shows the PIN layout and resend
     * button, and starts the 5-second resend delay. It then asks OtpModel for an OTP tagged
     * "mpin_reset_otp".
     */
    private fun openOTP() {
        activity!!.runOnUiThread {
            speakerbox.play(resources.getString(R.string.speaker_box_pin_msg2))
            activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Mobile Verification"
            (activity!! as MainActivity).showBackBtn()
            view!!.findViewById<LinearLayout>(R.id.otp_loader).visibility = View.GONE
            view!!.findViewById<Button>(R.id.resendOtp).visibility = View.VISIBLE
            view!!.findViewById<RelativeLayout>(R.id.pin_layout).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.pin_msg).text = "Enter the OTP sent to $phone to reset MPIN"
            resendEnableTimer?.start()

            view!!.findViewById<EditText>(R.id.otp).requestFocus()
            otpModel.sendMpinOtp(phone, "mpin_reset_otp")
        }
    }

    /**
     * Grey look plus an empty click listener, so taps do nothing while the button remains present.
     */
    private fun disableResends() {
        view!!.findViewById<Button>(R.id.resendOtp).setTextColor(resources.getColor(R.color.white, null))
        view!!.findViewById<Button>(R.id.resendOtp).background = resources.getDrawable(R.drawable.button_border_grey, null)
        view!!.findViewById<Button>(R.id.resendOtp).setOnClickListener {}
    }

    /**
     * Green look plus a listener that disables the button again, starts the 30-second cooldown and
     * requests a new OTP. resendOtpTimer.onFinish calls this method again to re-arm the button.
     */
    private fun enableResends() {
        view!!.findViewById<Button>(R.id.resendOtp).setTextColor(resources.getColor(R.color.roboto_black, null))
        view!!.findViewById<Button>(R.id.resendOtp).background = resources.getDrawable(R.drawable.button_border_green, null)
        view!!.findViewById<Button>(R.id.resendOtp).setOnClickListener {
            EventLogger.addEvent(context!!, Event.RESET_MPIN_OTP_RESEND_BUTTON_PRESSED, HashMap())
            disableResends()
            Toast.makeText(context!!, "Resending OTP...", Toast.LENGTH_SHORT).show()
            resendOtpTimer?.start()
            otpModel.sendMpinOtp(phone, "mpin_reset_otp")
        }
    }

    /**
     * Skips code entry: stops the window and any polling, shows the auto-verify loader, then after
     * 2 seconds proceeds through otpTrue as if the OTP had matched.
     */
    private fun autoVerifyUser() {
        activity!!.runOnUiThread {
            countDownTimer?.cancel()
            otpCheckCountdowntimer?.cancel()
            activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
            view!!.findViewById<LinearLayout>(R.id.otp_loader).visibility = View.VISIBLE
            view!!.findViewById<RelativeLayout>(R.id.pin_layout).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.auto_verify_tv).visibility = View.VISIBLE
            hideKeyboard()
            EventLogger.addEvent(context!!, Event.RESET_MPIN_OTP_AUTO_VERIFIED, HashMap())

            Handler().postDelayed({
                otpTrue()
            }, 2000)
        }
    }

    /**
     * Runs on the UI thread and returns early if the view is gone. Cases are checked in order:
     * both codes non-empty and equal; a different code of the same length (a wrong entry); nothing
     * typed; anything else, such as "1234" while pin is still empty.
     */
    private fun otpCheck(typedPIN: String, pin: String) {
        activity!!.runOnUiThread{
            if (view == null) return@runOnUiThread
            view!!.findViewById<ProgressBar>(R.id.otp_progress).visibility = View.VISIBLE
            // A match moves on only when preferences hold initTxn true and non-empty
            // wallet_balance and post_paid_threshold; otherwise otpCheckCount waits for them.
            if ((typedPIN != "") && (pin != "") && (typedPIN == pin)) {
                disableResends()
                if(sp.getBoolean("initTxn") && sp.getString("wallet_balance")!="" && sp.getString("post_paid_threshold")!=""){
                    EventLogger.addEvent(context!!, Event.RESET_MPIN_OTP_CORRECT, HashMap())
                    countDownTimer?.cancel()
                    otpTrue()
                }else{
                    otpCheckCount()
                }

            } else if (typedPIN != pin && typedPIN != "" && typedPIN.length == pin.length) {
                (activity!! as MainActivity).showBackBtn()
                // Wrong code: the field is cleared, tinted red and a toast is shown.
                EventLogger.addEvent(context!!, Event.RESET_MPIN_OTP_INCORRECT, HashMap())
                view!!.findViewById<ProgressBar>(R.id.otp_progress).visibility = View.GONE
                view!!.findViewById<EditText>(R.id.otp).setText("")
                view!!.findViewById<EditText>(R.id.otp).backgroundTintList = ColorStateList.valueOf(Color.RED)
                Toast.makeText(context!!, "Invalid OTP. Try again",Toast.LENGTH_SHORT).show()

            } else if (typedPIN == "") {
                (activity!! as MainActivity).showBackBtn()
                // Reached when the server reply arrives before anything is typed; the field is
                // cleared and the keypad shown.
                view!!.findViewById<ProgressBar>(R.id.otp_progress).visibility = View.GONE
                view!!.findViewById<EditText>(R.id.otp).setText("")
                view!!.findViewById<EditText>(R.id.otp).requestFocus()
                showKeyboard()
            } else {
                // E.g. "1234" typed against an empty pin or a 6-character pin, which is not a
                // same-length mismatch.
                view!!.findViewById<ProgressBar>(R.id.otp_progress).visibility = View.GONE

                if (autoVerify == "1" && userType == "old") {
                    EventLogger.addEvent(context!!, Event.RESET_MPIN_OTP_VERIFIED_WRONG_OTP_TYPED, HashMap())
                    countDownTimer?.cancel()
                    otpTrue()
                } else {
                    (activity!! as MainActivity).showBackBtn()
                    view!!.findViewById<EditText>(R.id.otp).setText("")
                    view!!.findViewById<ProgressBar>(R.id.otp_progress).visibility = View.GONE
                    view!!.findViewById<EditText>(R.id.otp).backgroundTintList = ColorStateList.valueOf(Color.RED)
                }
            }
        }
    }

    /**
     * Polls preferences about once a second for the rest of the main window. With 42000 ms left
     * that gives roughly 42 checks, and with 0 it goes straight to onFinish. The first check that
     * finds the data ready calls otpTrue; if the data never appears, onFinish shows the error
     * screen.
     */
    fun otpCheckCount() {
        otpCheckCountdowntimer?.cancel()
        otpCheckCountdowntimer = object : CountDownTimer(otpMillisFinished, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                if(sp.getBoolean("initTxn") && sp.getString("wallet_balance")!="" && sp.getString("post_paid_threshold")!=""){
                    otpCheckCountdowntimer!!.cancel()
                    otpTrue()
                }
            }

            override fun onFinish() {
                if(sp.getBoolean("initTxn") && sp.getString("wallet_balance")!="" && sp.getString("post_paid_threshold")!=""){
                    otpCheckCountdowntimer!!.cancel()
                    otpTrue()
                }
               else {
                    showCheckDoorError()
                }
            }
        }.start()
    }


    /**
     * Shows the activity's shared error view with a fixed message and hides try-again. After a
     * 3-second countdown it stops the timers and opens SetupFragment.
     */
    fun showCheckDoorError(){
        activity!!.runOnUiThread {

            try {
                hideKeyboard()

                (activity!! as MainActivity).showError()
                activity?.findViewById<TextView>(R.id.error_text1)?.text = "We are facing technical issues \n\n Please try again later"
                hideNavigation()
                activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE
                activity?.findViewById<ImageView>(R.id.error_img)?.background = resources.getDrawable(R.drawable.empty_verification_failed, null)

                timedOutTimer = object : CountDownTimer(3000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        val timerLeft = String.format("%02d", millisUntilFinished / 1000)
                        activity?.findViewById<TextView>(R.id.error_timer)?.text="Resetting in 00: $timerLeft"

                    }

                    override fun onFinish() {
                        cancelTimers()
                        (activity!! as MainActivity).changeFragment(SetupFragment(), true, false, false)

                    }
                }.start()
            }catch (e:Exception){
                e.printStackTrace()
            }

        }
    }

    /**
     * Same flow as showCheckDoorError but shows the given message, empties the second line and
     * makes the timer visible; its countdown is kept in ErrorTimer.
     */
    private fun showNoNetworkError(errorMsg: String) {
        activity!!.runOnUiThread {
            hideKeyboard()
            hideNavigation()
            (activity!! as MainActivity).showError()
            activity?.findViewById<TextView>(R.id.error_text1)?.text = errorMsg

            activity?.findViewById<TextView>(R.id.error_text2)?.text = ""
            activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE
            activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE
            activity?.findViewById<ImageView>(R.id.error_img)?.background = resources.getDrawable(R.drawable.empty_verification_failed, null)

            ErrorTimer = object : CountDownTimer(3000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val timerLeft = String.format("%02d", millisUntilFinished / 1000)
                    activity?.findViewById<TextView>(R.id.error_timer)?.text = "Resetting in 00: $timerLeft"
                }

                override fun onFinish() {


                    cancelTimers()
                    (activity!! as MainActivity).changeFragment(SetupFragment(), true, false, false)

                }
            }.start()
        }
    }


    /**
     * Called again at each state change on this screen (start, errors, success) to keep the bars
     * hidden.
     */
    fun hideNavigation(){
        activity?.window?.decorView?.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }


    /**
     * Success exit: on the UI thread it stops all timers, hides the keypad and replaces this
     * screen with ResetMpinSetupFragment.
     */
    fun otpTrue() {
        activity!!.runOnUiThread {
            cancelTimers()
            hideKeyboard()
            hideNavigation()
            (activity!! as MainActivity).changeFragment(ResetMpinSetupFragment(), true, false, false)
        }
    }


    override fun setViewPresenter(): BaseViewPresenter? = null

    /**
     * Cancels every timer, ErrorTimer included, and a showing dialog before the view goes. The
     * null-safe isShowing check also handles a dialog that was never created.
     */
    override fun onDestroyView() {
        try {
            timedOutTimer?.cancel()
            countDownTimer?.cancel()
            otpCheckCountdowntimer?.cancel()
            resendOtpTimer?.cancel()
            resendEnableTimer?.cancel()
            ErrorTimer?.cancel()
            if(alertCreate?.isShowing() == true) {
                alertCreate?.dismiss()
            }
            hideKeyboard()
        }catch (e:Exception){}
        super.onDestroyView()
    }



    /**
     * Branches on dnd_status: "active" shows a non-cancellable dialog, "inactive" shows the keypad
     * again, and any other value is handled as a failed call. getString throws if the key is
     * missing, so that case reaches the caller.
     */
    override fun updateIvrOtpResponse(res: JSONObject) {
        if (res.getString("dnd_status") == "active") {
            activity!!.runOnUiThread {
                try {
                    val alertBuilder = AlertDialog.Builder(context)
                    alertBuilder.setTitle("You number is registered in DND. We are not able to reach you at this moment")
                    alertBuilder.setCancelable(false)

                    // Yes only hides the keypad and stays on this screen; Cancel stops the timers
                    // and goes to MobileFragment.
                    alertBuilder.setPositiveButton("Yes") { dialog, which ->
                        hideKeyboard()
                    }

                    alertBuilder.setNegativeButton("Cancel") { dialog, which ->
                        cancelTimers()
                        (activity!! as MainActivity).changeFragment(MobileFragment(), false, false, false)

                    }
                    alertCreate = alertBuilder.create()
                    alertCreate?.show()
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }

        }else if(res.getString("dnd_status") == "inactive"){
            // Moves to a background thread only to post the keypad change back to the UI thread.
            doAsync {
                activity!!.runOnUiThread {
                    showKeyboard()
                }
            }
        } else {
            handleIvrError()
        }
    }

    /**
     * Non-cancellable failure dialog; Ok brings the keypad back.
     */
    override fun handleIvrError() {
        activity!!.runOnUiThread {
            try {
                val alertBuilder = AlertDialog.Builder(context)
                alertBuilder.setTitle("CALL FAILED")
                alertBuilder.setMessage("Unfortunately, we are not able to reach you at this moment")
                alertBuilder.setCancelable(false)
                alertBuilder.setPositiveButton("Ok"){_, _ ->
                    showKeyboard()
                }
                alertCreate = alertBuilder.create()
                alertCreate?.show()
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }


    override fun updateOtpResponse(response: JSONObject) {
        // not implemented
    }

    override fun handleOtpError() {
        // not implemented
    }

    override fun updateRefillOtpResponse(response: JSONObject) {
        // not implemented
    }

    override fun handleRefillOtpError() {
        // not implemented
    }

    override fun updateGetAccessCodeData(response: JSONObject) {
        // not implemented
    }

    override fun handleAccessCodeDataError() {
        // not implemented
    }

    override fun updateSubmitMPINResponse(response: JSONObject) {
        // not implemented
    }

    override fun handleSubmitMPINError() {
        // not implemented
    }

    override fun updateVipCardResponse(res: String?) {
        // not implemented
    }

    override fun handleVipCardError() {
        // not implemented
    }

    override fun showProgress(isCancelable: Boolean) {
        // not implemented
    }

    override fun removeProgress() {
        // not implemented
    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
        // not implemented
    }

    /**
     * With result true and a non-empty mpin_otp, it stores the code and re-runs otpCheck on
     * whatever is already typed. Every other outcome, including an exception while reading the
     * response, shows the error screen.
     */
    override fun updateMPINOtpResponse(response: JSONObject) {
        try {
            if (response.optBoolean("result", false)) {
                otpValue = response.optString("mpin_otp")
                // optString returns an empty string when the key is missing, so this check also
                // covers an absent field.
                if (otpValue.isNotEmpty()) {
                    otpCheck(userotp, otpValue)
                } else {
                    showNoNetworkError("Unable to verify mobile number")
                }
            } else {
                showNoNetworkError("Unable to verify mobile number")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showNoNetworkError("Unable to verify mobile number")
        }
    }

    /**
     * Request failure: hides the spinner and shows the error screen, which resets to
     * SetupFragment.
     */
    override fun handleMPINOtpError() {
        activity!!.runOnUiThread {
            view!!.findViewById<ProgressBar>(R.id.otp_progress).visibility = View.GONE
            showNoNetworkError("Unable to verify mobile number")
        }
    }

    override fun updateInitAuthResponse(response: JSONObject) {
        TODO("not implemented")
    }

    override fun initAuthError() {
        TODO("not implemented")
    }
}
