/*
 * Runs a mobile-verification screen where the user types a four-digit PIN on an on-screen keypad,
 * and the PIN is compared with the value stored under the "mpin" preference. initVariables reads
 * the shared preferences, starts a background transaction init, builds the countdown timers and
 * attaches a text watcher that calls otpCheck once four digits are in the field. A correct PIN
 * goes through otpTrue to MpinSetupFragment, but only once the "initTxn", "wallet_balance" and
 * "post_paid_threshold" preferences are ready; until then otpCheckCount polls them for the time
 * the main countdown has left. Resend and IVR callbacks from OtpModel come back through the
 * OtpPresenter methods; a successful resend replaces otpValue and re-runs otpCheck. Every
 * navigation away calls cancelTimers first, so no timer fires after the screen is replaced.
 */
package com.meltevia.loadcell.Otp.view

import android.app.AlertDialog
import android.content.DialogInterface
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
 * Acts as the view half of the OTP presenter contract; OtpModel is built with this fragment as its
 * callback target.
 */
class OtpFragment : BaseFragment(), OtpPresenter {
    var countDownTimer: CountDownTimer? = null
    var timedOutTimer: CountDownTimer? = null
    /**
     * Created only in otpCheckCount, so it stays null until a correct PIN arrives before the
     * preferences are ready.
     */
    var otpCheckCountdowntimer: CountDownTimer? = null
    private var resendEnableTimer: CountDownTimer? = null
    var resendOtpTimer: CountDownTimer? = null
    var ErrorTimer: CountDownTimer? = null
    /**
     * Remaining milliseconds of countDownTimer, refreshed on each tick; otpCheckCount uses it as
     * its own duration so polling ends with the main countdown.
     */
    private var otpMillisFinished: Long = 0

    private var otpModel: OtpModel? = null

    private var submitTimer: CountDownTimer? = null

    private lateinit var phone: String
    /**
     * Expected PIN, first read from the "mpin" preference and replaced by updateMPINOtpResponse
     * after a resend.
     */
    private var otpValue: String = ""
    private var userType: String = ""
    private var autoVerify: String = ""
    /**
     * Last text read from the PIN field by the text watcher; updateMPINOtpResponse re-checks this
     * value against a newly received PIN.
     */
    private var userotp = ""

    lateinit var sp: SharedPreferenceHelper
    /**
     * Holds whichever IVR dialog was shown last, so cancelTimers and onDestroyView can dismiss it.
     */
    var alertCreate: AlertDialog? = null

    lateinit var speakerbox: Speakerbox

    override fun setLayoutId(): Int {
        // speakerbox is lateinit and openOTP plays through it, so it has to be assigned here
        // before initVariables reaches openOTP.
        speakerbox = Speakerbox(activity!!.application)
        return R.layout.fragment_otp
    }

    override fun initVariables(view: View) {
        otpModel = OtpModel(view.context, this)

        sp = SharedPreferenceHelper("Load_cell_data", this.context)
        phone = sp.getString("user_phone")
        sp.addString("PAGE", "OTP")
        // Resets the readiness flag before initTxn starts, so otpCheck waits for the flag to
        // become true again during this visit rather than reading a value left from an earlier
        // one.
        sp.addBoolean("initTxn", false)
        initTxn()

        hideNavigation()
        (activity as MainActivity).showBackBtn()
        activity?.findViewById<View>(R.id.toolbar_wrap)?.visibility = View.VISIBLE
        activity?.findViewById<TextView>(R.id.toolbar_heading)?.visibility = View.VISIBLE
        activity?.findViewById<TextView>(R.id.toolbar_heading)?.text = "Mobile Verification"
        activity?.findViewById<RelativeLayout>(R.id.cart_card)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.logo)?.visibility = View.GONE

        requireView().findViewById<Button>(R.id.submitRefill)?.visibility = View.GONE

        showKeyboard()
        CommonUtil.disableCopyPaste(activity!!.findViewById<EditText>(R.id.otp))
        bindKeyboard(activity?.findViewById(R.id.otp))
        // Stops the system keyboard from opening on focus, so digits only arrive through the
        // keypad bound just above.
        activity!!.findViewById<EditText>(R.id.otp).showSoftInputOnFocus = false

        EventLogger.addEvent(requireContext(), Event.OTP_PAGE_LOADED, HashMap())

        // Main 60-second limit with one tick per second; when it runs out, the screen logs a
        // timeout and returns to MobileFragment.
        countDownTimer = object :
            CountDownTimer(60000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                otpMillisFinished = millisUntilFinished

                // Whole seconds left, zero-padded: 45200 ms gives 45 and the text "00:45 sec
                // left", while 30700 ms gives "30", the tick that can start auto-verify.
                val seconds = String.format("%02d", millisUntilFinished / 1000)
                // Old users with auto-OTP enabled skip typing: at the 30-second mark
                // autoVerifyUser stops this timer and moves on without a PIN check.
                if (seconds == "30" && autoVerify == "1" && userType == "old") {
                    autoVerifyUser()
                }
                requireView().findViewById<TextView>(R.id.timer)?.setText("00:$seconds sec left")
            }

            override fun onFinish() {
                EventLogger.addEvent(requireContext(), Event.OTP_TIMEOUT, HashMap())
                hideKeyboard()
                cancelTimers()

                (activity as MainActivity).changeFragment(MobileFragment(), false, false, false)
            }
        }

        // Started only by the resend button; for 30 seconds the button is disabled and shows a
        // countdown such as "SENDING SMS.. ( 29 )", then it is turned back into an active "RESEND
        // PIN" button.
        resendOtpTimer = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val resendBtn = requireView().findViewById<Button>(R.id.resendOtp)
                resendBtn.isEnabled = false
                val seconds = String.format("%02d", millisUntilFinished / 1000)
                resendBtn.text = "SENDING SMS.. ( " + seconds + " )"
            }

            override fun onFinish() {
                val resendBtn = requireView().findViewById<Button>(R.id.resendOtp)
                resendBtn.text = "RESEND PIN"
                resendBtn.background =
                    resources.getDrawable(R.drawable.button_border_green, null)
                resendBtn.isEnabled = true
                enableResends()
            }
        }

        // The resend button starts inert; resendEnableTimer, started in openOTP, activates it
        // after 5 seconds.
        disableResends()

        resendEnableTimer = object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                enableResends()
            }
        }

        requireView().findViewById<EditText>(R.id.otp).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Any edit turns the red error tint back to gray; otpCheck sets red after clearing
                // the field so this reset does not hide the error.
                requireView().findViewById<EditText>(R.id.otp).backgroundTintList =
                    ColorStateList.valueOf(Color.GRAY)
                userotp = requireView().findViewById<EditText>(R.id.otp).text.toString()
                // Checks only at exactly four characters; at fewer digits nothing happens, and
                // clearing the field to empty fires this watcher without starting a check.
                if (userotp.length == 4) {
                    EventLogger.addEvent(requireContext(), Event.OTP_ENTERED, HashMap())
                    otpCheck(userotp, otpValue)
                }
            }
        })

        activity?.findViewById<Button>(R.id.back_btn)?.setOnClickListener {
            EventLogger.addEvent(requireContext(), Event.OTP_BACK_PRESSED, HashMap())
            // Timers are stopped before the fragment change so none of their callbacks calls
            // requireView on a fragment that is gone.
            cancelTimers()
            (activity as MainActivity).changeFragment(MobileFragment(), false, false, false)

        }

        otpValue = sp.getString("mpin")
        userType = sp.getString("type")
        autoVerify = sp.getString("enableAutoOtp")

        // Runs before countDownTimer starts, so the prompt, the spoken message and the 5-second
        // resend delay come up together with the 60-second countdown.
        openOTP()

        countDownTimer?.start()
    }

    fun showKeyboard() {
        activity?.findViewById<RelativeLayout>(R.id.gg_keyboard)?.visibility = View.VISIBLE
    }

    fun hideKeyboard() {
        activity?.findViewById<RelativeLayout>(R.id.gg_keyboard)?.visibility = View.GONE
    }

    /**
     * Points each on-screen digit key at the given field; a null field leaves every key without a
     * listener.
     */
    fun bindKeyboard(str: EditText?) {

        str?.let {
            // Each digit key inserts its own label at the current cursor through setKeyboardText.
            activity!!.findViewById<TextView>(R.id.t9_key_1).setOnClickListener {
                val txt = activity!!.findViewById<TextView>(R.id.t9_key_1)
                val pos = str.selectionStart
                setKeyboardText(str, txt, pos)
            }
            activity!!.findViewById<TextView>(R.id.t9_key_2).setOnClickListener {
                val txt = activity!!.findViewById<TextView>(R.id.t9_key_2)
                val pos = str.selectionStart
                setKeyboardText(str, txt, pos)
            }
            activity!!.findViewById<TextView>(R.id.t9_key_3).setOnClickListener {
                val txt = activity!!.findViewById<TextView>(R.id.t9_key_3)
                val pos = str.selectionStart
                setKeyboardText(str, txt, pos)
            }
            activity!!.findViewById<TextView>(R.id.t9_key_4).setOnClickListener {
                val txt = activity!!.findViewById<TextView>(R.id.t9_key_4)
                val pos = str.selectionStart
                setKeyboardText(str, txt, pos)
            }
            activity!!.findViewById<TextView>(R.id.t9_key_5).setOnClickListener {
                val txt = activity!!.findViewById<TextView>(R.id.t9_key_5)
                val pos = str.selectionStart
                setKeyboardText(str, txt, pos)
            }
            activity!!.findViewById<TextView>(R.id.t9_key_6).setOnClickListener {
                val txt = activity!!.findViewById<TextView>(R.id.t9_key_6)
                val pos = str.selectionStart
                setKeyboardText(str, txt, pos)
            }
            activity!!.findViewById<TextView>(R.id.t9_key_7).setOnClickListener {
                val txt = activity!!.findViewById<TextView>(R.id.t9_key_7)
                val pos = str.selectionStart
                setKeyboardText(str, txt, pos)
            }
            activity!!.findViewById<TextView>(R.id.t9_key_8).setOnClickListener {
                val txt = activity!!.findViewById<TextView>(R.id.t9_key_8)
                val pos = str.selectionStart
                setKeyboardText(str, txt, pos)
            }
            activity!!.findViewById<TextView>(R.id.t9_key_9).setOnClickListener {
                val txt = activity!!.findViewById<TextView>(R.id.t9_key_9)
                val pos = str.selectionStart
                setKeyboardText(str, txt, pos)
            }
            activity!!.findViewById<TextView>(R.id.t9_key_0).setOnClickListener {
                val txt = activity!!.findViewById<TextView>(R.id.t9_key_0)
                val pos = str.selectionStart
                setKeyboardText(str, txt, pos)
            }

            activity!!.findViewById<TextView>(R.id.t9_key_backspace).setOnClickListener {
                val length = str.text.length
                val start = str.selectionStart
                // Deletes the character just left of the cursor: with "127" and the cursor at 3,
                // delete(2, 3) leaves "12"; with the cursor at 0 nothing is removed.
                if (length > 0 && start in 1..length)
                    str.text.delete(start - 1, start)
            }
        }
    }

    private fun setKeyboardText(str: EditText, txt: TextView, pos: Int) {
        // Rebuilds the text with the key label spliced in at pos: "12" with the cursor at 1 and
        // key "7" becomes "172". setText also fires the text watcher, so the fourth digit starts
        // otpCheck from here.
        str.setText(
            StringBuilder()
                .append(str.text.subSequence(0, pos).toString())
                .append(txt.text)
                .append(str.text.subSequence(pos, str.text.length).toString())
                .toString()
        )

        // setText moves the cursor, so it is set again just past the inserted character: in the
        // "172" example pos 1 is less than 3, which gives selection 2.
        if (pos < str.text.length) {
            str.setSelection(pos + 1)
        } else
            str.setSelection(str.text.length)
    }

    /**
     * Stops every timer this fragment may have started and then closes any IVR dialog. The dialog
     * check comes last, so when alertCreate is null and the !! throws into the empty catch, the
     * timers have already been cancelled.
     */
    fun cancelTimers() {
        try {
            countDownTimer?.cancel()
            timedOutTimer?.cancel()
            otpCheckCountdowntimer?.cancel()
            resendOtpTimer?.cancel()
            resendEnableTimer?.cancel()
            submitTimer?.cancel()
            if (alertCreate!!.isShowing())
                alertCreate?.dismiss()
        } catch (e: Exception) {

        }
    }

    private fun openOTP() {
        // Posted to the UI thread, which lets the same method change views even if it is called
        // from a background callback.
        activity!!.runOnUiThread({
            speakerbox.play(resources.getString(R.string.speaker_box_pin_msg2))
            (activity!!.findViewById<TextView>(R.id.toolbar_heading)).text = "Mobile Verification"
            (activity as MainActivity).showBackBtn()
            requireView().findViewById<LinearLayout>(R.id.otp_loader).visibility = View.GONE
            requireView().findViewById<Button>(R.id.resendOtp).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.pin_layout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.pin_msg).setText("Enter the OTP sent to $phone")
            // Begins the 5-second wait after which the resend button becomes active.
            resendEnableTimer?.start()

            requireView().findViewById<EditText>(R.id.otp).requestFocus()
        })
    }

    private fun disableResends() {
        requireView().findViewById<Button>(R.id.resendOtp)
            .setTextColor(resources.getColor(R.color.white, null))
        requireView().findViewById<Button>(R.id.resendOtp)
            .background = resources.getDrawable(R.drawable.button_border_grey, null)
        // An empty listener replaces the resend action, so taps do nothing until enableResends
        // installs it again.
        requireView().findViewById<Button>(R.id.resendOtp).setOnClickListener()
        {}
    }

    private fun enableResends() {
        requireView().findViewById<Button>(R.id.resendOtp)
            .setTextColor(resources.getColor(R.color.roboto_black, null))
        requireView().findViewById<Button>(R.id.resendOtp)
            .background = resources.getDrawable(R.drawable.button_border_green, null)
        // Each press disables the button again, starts the 30-second resend countdown and asks
        // OtpModel for a new PIN; the reply arrives in updateMPINOtpResponse or
        // handleMPINOtpError.
        requireView().findViewById<Button>(R.id.resendOtp).setOnClickListener {
            EventLogger.addEvent(requireContext(), Event.OTP_RESEND_BUTTON_PRESSED, HashMap())
            disableResends()
            Toast.makeText(
                requireContext(), "Resending OTP...",
                Toast.LENGTH_SHORT
            ).show()
            resendOtpTimer?.start()
            otpModel?.sendMpinOtp(phone, "otp")
        }
    }

    private fun autoVerifyUser() {
        activity!!.runOnUiThread({
            // Both timers are cancelled so neither a timeout nor a readiness poll can navigate
            // while the 2-second auto-verify delay runs.
            countDownTimer?.cancel()
            otpCheckCountdowntimer?.cancel()
            activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.otp_loader).visibility =
                View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.pin_layout).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.auto_verify_tv).visibility = View.VISIBLE
            hideKeyboard()

            EventLogger.addEvent(requireContext(), Event.OTP_AUTO_VERIFIED, HashMap())

            // Leaves the "auto verifying" message on screen for 2 seconds before otpTrue moves on.
            Handler().postDelayed({
                otpTrue()
            }, 2000)
        })
    }

    private fun initTxn() {
        // Anko's doAsync runs the transaction init on a background thread, so the UI does not wait
        // for it.
        doAsync {
            (activity as MainActivity).initTransaction(phone)
        }
    }

    private fun otpCheck(typedPIN: String, pin: String) {
        activity!!.runOnUiThread {
            // A response can arrive after the view is destroyed; in that case the check is
            // skipped.
            if (view == null) return@runOnUiThread
            requireView().findViewById<ProgressBar>(R.id.otp_progress).visibility = View.VISIBLE

            // Branch one is a non-empty exact match. It goes to the next screen only when the
            // readiness flag is true and both wallet values are non-empty; otherwise otpCheckCount
            // keeps polling.
            if (typedPIN != "" && pin != "" && typedPIN == pin) {
                disableResends()
                if (sp.getBoolean("initTxn") && sp.getString("wallet_balance") != "" && sp.getString(
                        "post_paid_threshold"
                    ) != ""
                ) {
                    EventLogger.addEvent(requireContext(), Event.OTP_CORRECT, HashMap())
                    countDownTimer?.cancel()
                    otpTrue()
                } else {
                    otpCheckCount()
                }
            } else if (typedPIN != pin && typedPIN != "" && typedPIN.length == pin.length) {
                (activity as MainActivity).showBackBtn()
                EventLogger.addEvent(requireContext(), Event.OTP_INCORRECT, HashMap())
                requireView().findViewById<ProgressBar>(R.id.otp_progress).visibility = View.GONE
                requireView().findViewById<EditText>(R.id.otp).setText("")
                requireView().findViewById<EditText>(R.id.otp).backgroundTintList =
                    ColorStateList.valueOf(Color.RED)
                Toast.makeText(
                    requireContext(), "Invalid OTP. Try again",
                    Toast.LENGTH_SHORT
                ).show()
            } else if (typedPIN == "") {
                (activity as MainActivity).showBackBtn()
                requireView().findViewById<ProgressBar>(R.id.otp_progress).visibility = View.GONE
                requireView().findViewById<EditText>(R.id.otp).setText("")
                requireView().findViewById<EditText>(R.id.otp).requestFocus()
                showKeyboard()
            } else {
                requireView().findViewById<ProgressBar>(R.id.otp_progress).visibility = View.GONE
                if (autoVerify == "1" && userType == "old") {
                    EventLogger.addEvent(
                        requireContext(),
                        Event.OTP_VERIFIED_WRONG_OTP_TYPED,
                        HashMap()
                    )
                    countDownTimer?.cancel()
                    otpTrue()
                } else {
                    (activity as MainActivity).showBackBtn()
                    requireView().findViewById<EditText>(R.id.otp).setText("")
                    requireView().findViewById<ProgressBar>(R.id.otp_progress).visibility =
                        View.GONE
                    // Tint is set after setText(""), because the text watcher turns the field gray
                    // when the text changes.
                    requireView().findViewById<EditText>(R.id.otp).backgroundTintList =
                        ColorStateList.valueOf(Color.RED)
                }
            }
        }
    }

    fun otpCheckCount() {
        // Polls once a second for as long as the main countdown had left; for example 42000 ms
        // gives about 42 checks. The first tick where the preferences are ready moves on through
        // otpTrue.
        otpCheckCountdowntimer = object : CountDownTimer(otpMillisFinished, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                if (sp.getBoolean("initTxn") && sp.getString("wallet_balance") != "" && sp.getString(
                        "post_paid_threshold"
                    ) != ""
                ) {
                    otpCheckCountdowntimer?.cancel()
                    otpTrue()
                }
            }

            // A final check at the end: still not ready means the error screen, which leads back
            // to SetupFragment.
            override fun onFinish() {
                if (sp.getBoolean("initTxn") && sp.getString("wallet_balance") != "" && sp.getString(
                        "post_paid_threshold"
                    ) != ""
                ) {
                    otpCheckCountdowntimer?.cancel()
                    otpTrue()
                } else {
                    showCheckDoorError()
                }
            }

        }
        otpCheckCountdowntimer?.start()
    }

    /**
     * Shows the activity's error view with a 3-second "Resetting in 00: 02" countdown, then
     * cancels timers and opens SetupFragment; the try/catch keeps a missing view from crashing the
     * UI thread.
     */
    fun showCheckDoorError() {
        activity!!.runOnUiThread({
            try {
                hideKeyboard()
                (activity as MainActivity).showError()
                activity?.findViewById<TextView>(R.id.error_text1)?.text =
                    "We are facing technical issues \n\n Please try again later"
                hideNavigation()
                activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE
                activity?.findViewById<ImageView>(R.id.error_img)?.background =
                    resources.getDrawable(R.drawable.empty_verification_failed, null)
                timedOutTimer = object :
                    CountDownTimer(3000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        val seconds = String.format("%02d", millisUntilFinished / 1000)
                        activity?.findViewById<TextView>(R.id.error_timer)?.setText("Resetting in 00: " + seconds)
                    }

                    override fun onFinish() {
                        cancelTimers()
                        (activity as MainActivity).changeFragment(SetupFragment(), true, false, false)
                    }
                }
                timedOutTimer?.start()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    /**
     * Shows the same error layout as showCheckDoorError, but with the given message, a cleared
     * second line and a visible timer; it is driven by ErrorTimer. cancelTimers does not stop
     * ErrorTimer.
     */
    private fun showNoNetworkError(error: String) {
        activity!!.runOnUiThread(
            {
                hideKeyboard()
                hideNavigation()
                (activity as MainActivity).showError()
                activity?.findViewById<TextView>(R.id.error_text1)?.text = error
                activity?.findViewById<TextView>(R.id.error_text2)?.text =
                    ""
                activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE
                activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE
                activity?.findViewById<ImageView>(R.id.error_img)?.background =
                    resources.getDrawable(R.drawable.empty_verification_failed, null)
                ErrorTimer = object :
                    CountDownTimer(3000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        val seconds = String.format("%02d", millisUntilFinished / 1000)
                        activity?.findViewById<TextView>(R.id.error_timer)?.text =
                            "Resetting in 00: " + seconds
                    }

                    override fun onFinish() {
                        cancelTimers()
                        (activity as MainActivity).changeFragment(SetupFragment(), true, false, false)
                    }
                }
                ErrorTimer?.start()
            }
        )
    }

    fun hideNavigation() {
        // Sticky immersive flags hide both the status and navigation bars while keeping the layout
        // size stable, so the bars only show again for a moment after a swipe.
        activity?.window?.decorView?.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    /**
     * Every success path ends here; timers are cancelled first so a pending timeout cannot replace
     * MpinSetupFragment after it is shown.
     */
    fun otpTrue() {
        activity!!.runOnUiThread({
            cancelTimers()
            hideKeyboard()
            hideNavigation()
            (activity as MainActivity).changeFragment(MpinSetupFragment(), true, false, false)
        })
    }

    override fun onDestroyView() {
        try {
            timedOutTimer?.cancel()
            countDownTimer?.cancel()
            otpCheckCountdowntimer?.cancel()
            resendOtpTimer?.cancel()
            if (alertCreate!!.isShowing)
                alertCreate?.dismiss()
            hideKeyboard()
        } catch (e: Exception) {

        }
        super.onDestroyView()
    }

    override fun updateMPINOtpResponse(response: JSONObject) {
        try {
            // A missing "result" key counts as false, so only an explicit true with a non-empty
            // "mpin_otp" updates otpValue and re-checks the last typed PIN against it.
            if (response.optBoolean("result", false)) {
                otpValue = response.optString("mpin_otp")
                if (otpValue.length > 0) {
                    otpCheck(userotp, otpValue)
                } else {
                    showNoNetworkError("Unable to verify mobile number")
                }
            } else
                showNoNetworkError("Unable to verify mobile number")
        } catch (e: Exception) {
            e.printStackTrace()
            showNoNetworkError("Unable to verify mobile number")
        }
    }

    /**
     * A failed resend request hides the spinner and shows the error screen, which resets to
     * SetupFragment after 3 seconds.
     */
    override fun handleMPINOtpError() {
        activity!!.runOnUiThread({
            requireView().findViewById<ProgressBar>(R.id.otp_progress).visibility =
                View.GONE
            showNoNetworkError("Unable to verify mobile number")
        })
    }

    override fun updateInitAuthResponse(response: JSONObject) {
        TODO("not implemented")
    }

    override fun initAuthError() {
        TODO("not implemented")
    }

    override fun updateOtpResponse(response: JSONObject) {
    }

    override fun handleOtpError() {
    }

    /**
     * Branches on "dnd_status": "active" shows a non-cancelable dialog, "inactive" only brings
     * back the keypad, and any other value goes to handleIvrError. getString throws JSONException
     * when the key is absent.
     */
    override fun updateIvrOtpResponse(res: JSONObject) {
        if (res.getString("dnd_status") == "active") {
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    try {
                        val alertBuilder: AlertDialog.Builder =
                            AlertDialog.Builder(context)
                        alertBuilder.setTitle("You number is registered in DND." +
                                " " + "We are not able to reach you at this moment")
                        alertBuilder.setCancelable(false)
                        // "Yes" keeps the user here with the keypad showing, and "Cancel" stops
                        // the timers and returns to MobileFragment.
                        alertBuilder.setPositiveButton(
                            "Yes",
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    showKeyboard()
                                }
                            })
                        alertBuilder.setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                cancelTimers()
                                (activity as MainActivity).changeFragment(
                                    MobileFragment(),
                                    false,
                                    false,
                                    false
                                )
                            }
                        })
                        // Stored so that cancelTimers can dismiss the dialog on a later
                        // navigation.
                        alertCreate = alertBuilder.create()
                        alertCreate?.show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        } else if (res.getString("dnd_status") == "inactive") {
            // Switches to a background thread and back again, so the keypad is shown on a later
            // pass of the UI thread.
            doAsync {
                activity!!.runOnUiThread {
                    showKeyboard()
                }
            }
        }else{
            handleIvrError()
        }
    }

    /**
     * Shows a non-cancelable "CALL FAILED" dialog whose only button brings back the keypad; it is
     * kept in alertCreate for later dismissal.
     */
    override fun handleIvrError() {
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                try {
                    val alertBuilder: AlertDialog.Builder =
                        AlertDialog.Builder(context)
                    alertBuilder.setTitle("CALL FAILED")
                    alertBuilder.setMessage("Unfortunately, we are not able to reach you at this moment")
                    alertBuilder.setCancelable(false)
                    alertBuilder.setPositiveButton(
                        "Ok",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                showKeyboard()
                            }
                        })

                    alertCreate = alertBuilder.create()
                    alertCreate?.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    override fun updateRefillOtpResponse(response: JSONObject) {
    }

    override fun handleRefillOtpError() {
    }

    /**
     * Returns null, so no base presenter is attached through this hook.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun updateGetAccessCodeData(response: JSONObject) {
    }

    override fun handleAccessCodeDataError() {
    }

    override fun showAlertDialog(
        title: String,
        msg: String,
        jsonResponse: Any,
        isSuccess: Boolean
    ) {
    }

    override fun removeProgress() {
    }

    override fun showProgress(isCancelable: Boolean) {

    }

    override fun updateSubmitMPINResponse(response: JSONObject) {

    }

    override fun handleSubmitMPINError() {

    }

    override fun updateVipCardResponse(res: String?) {

    }

    override fun handleVipCardError() {

    }

}
