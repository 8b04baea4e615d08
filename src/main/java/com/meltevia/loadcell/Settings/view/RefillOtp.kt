/*
 * Runs a refill check screen. On setup it reads the stored agent phone, requests an OTP for it in
 * the background and starts a 60-second countdown. The model's callbacks then reveal the input in
 * one of two modes set by "allowed": with 1, the typed 4-digit PIN is compared with the returned
 * OTP as soon as four characters are in; with any other value, a typed refill ID must match one
 * from the response list and is checked on submit. A match cancels the countdown, records a start
 * timestamp and opens MachineSettings. Errors go through ShowErrorRunnable, and an expired
 * countdown clears the stored phone and returns to RefillPhoneFragment.
 */
package com.meltevia.loadcell.Settings.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.model.OtpModel
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class RefillOtp : BaseFragment(), OtpPresenter {

    internal lateinit var otpModel: OtpModel
    lateinit var imm: InputMethodManager

    lateinit var sp: SharedPreferenceHelper

    /**
     * OTP from the last successful response, held as a decimal string. It stays empty until then,
     * and otpCheck treats empty as "no OTP yet" and asks for it again.
     */
    internal var otpValue: String = ""
    internal var userotp: String = ""
    internal var phone: String = ""
    /**
     * Mode switch read by otpCheck: 1 means PIN mode and every other value means refill-ID mode.
     * It holds 0 until a response sets it.
     */
    internal var allowed: Int = 0

    /**
     * Assigned by ShowErrorRunnable to the ErrorCountDownTimer it starts.
     */
    internal var errorTimer: CountDownTimer? = null

    /**
     * Filled from the "refill_id" array only in refill-ID mode. Entries are appended and never
     * removed here, so repeats only add duplicates, which contains() ignores.
     */
    private val refillIds = ArrayList<String>()

    internal var countDownTimer: CountDownTimer? = null
    internal var otpCheckCountdowntimer: CountDownTimer? = null
    /**
     * Cancelled through ?. before each move away from this screen, both here and in
     * ErrorCountDownTimer.onFinish.
     */
    internal var resendEnableTimer: CountDownTimer? = null
    private var ErrorTimer: CountDownTimer? = null
    /**
     * Milliseconds left, updated on every tick of countDownTimer.
     */
    internal var otpMillisFinished: Long = 0
    /**
     * Set when otpCheck asks for a resend because no OTP has arrived. handleRefillOtpError reports
     * an error only while it is set and clears it, so each retry gives at most one error.
     */
    private var otpRetryFlag = false


    override fun setLayoutId(): Int {
        return R.layout.fragment_otp
    }

    override fun initVariables(view: View) {

        otpModel = OtpModel(view.context, this)
        sp = SharedPreferenceHelper("Load_cell_data", context)
        phone = sp.getString("refill_agent_phone")
        // The phone must be read from preferences before this line, because the background request
        // sends it.
        sendOtp()

        hideNavigation()
        (activity!! as MainActivity).showBackBtn()
        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
        // The loader stays visible and the pin layout stays hidden until updateOtpResponse swaps
        // them.
        this.view!!.findViewById<LinearLayout>(R.id.otp_loader).visibility = View.VISIBLE


        this.view!!.findViewById<RelativeLayout>(R.id.pin_layout).visibility = View.GONE

        EventLogger.addEvent(context!!, Event.REFILL_OTP_PAGE_LOADED, HashMap())

        // Runs for 60,000 ms in 1,000 ms ticks. For example, 59,400 ms left shows "00:59 sec
        // left". The minutes stay 00 because the span is one minute. resendOtp restarts this same
        // timer from the full 60 seconds.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                otpMillisFinished = millisUntilFinished
                val sec = String.format("%02d", millisUntilFinished / 1000)
                this@RefillOtp.view!!.findViewById<TextView>(R.id.timer)?.text = "00:$sec sec left"

            }

            // On expiry the input stops taking focus and the keyboard closes. The stored phone is
            // cleared so phone entry starts empty.
            override fun onFinish() {
                this@RefillOtp.view!!.findViewById<EditText>(R.id.otp).isFocusableInTouchMode = false;
                this@RefillOtp.view!!.findViewById<EditText>(R.id.otp).isFocusable = false;
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                sp.addString("refill_agent_phone", "")
                resendEnableTimer?.cancel()
                (activity!! as MainActivity).changeFragment(RefillPhoneFragment(), false, false, false)
            }

        }.start()

        // The submit button is shown only in refill-ID mode, where nothing is checked
        // automatically.
        this.view!!.findViewById<Button>(R.id.submitRefill).setOnClickListener {
            otpCheck()
        }
        this.view!!.findViewById<EditText>(R.id.otp).addTextChangedListener(object : TextWatcher {

            // Each edit resets the red error tint to gray. In PIN mode the fourth character, the
            // cap set by the length filter, starts otpCheck at once, and the back button is hidden
            // while the check runs.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                this@RefillOtp.view!!.findViewById<EditText>(R.id.otp).backgroundTintList =
                    ColorStateList.valueOf(Color.GRAY)
                userotp = this@RefillOtp.view!!.findViewById<EditText>(R.id.otp).text.toString()
                if (allowed == 1 && userotp.length == 4) {
                    (activity!! as MainActivity).hideBackBtn()
                    otpCheck()

                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {


            }
        })

        // Leaving through back returns to phone entry. countDownTimer is cancelled later in
        // onDestroyView.
        val backBtn = activity?.findViewById<Button>(R.id.back_btn)
        backBtn?.let {
            it.setOnClickListener {
                resendEnableTimer?.cancel()
                (activity!! as MainActivity).changeFragment(RefillPhoneFragment(), false, false, false)

            }
        }


    }

    /**
     * initAuth runs off the main thread. Its outcome comes back through updateInitAuthResponse or
     * initAuthError.
     */
    private fun sendOtp() {
        doAsync {
            otpModel.initAuth(phone, "refill")
        }
    }

    /**
     * Shows the spinner first, and each failure branch hides it again. The resend branch leaves it
     * visible until a response or error arrives. In PIN mode an empty otpValue is checked before
     * any comparison, so a missing OTP leads to a resend and is never counted as a wrong entry.
     */
    private fun otpCheck() {
        view!!.findViewById<ProgressBar>(R.id.otp_progress).visibility = View.VISIBLE
        if (allowed == 1) {
            when {
                otpValue == "" -> {
                    resendOtp()
                    otpRetryFlag = true
                }
                userotp != "" && userotp == otpValue -> {
                    countDownTimer!!.cancel()
                    otpTrue()
                }

                // Empty input keeps the field as it is and only tints it red.
                userotp == "" -> {
                    (activity!! as MainActivity).showBackBtn()
                    view!!.findViewById<ProgressBar>(R.id.otp_progress).visibility = View.GONE
                    view!!.findViewById<EditText>(R.id.otp).backgroundTintList =
                        ColorStateList.valueOf(Color.RED)
                }
                else -> {
                    (activity!! as MainActivity).showBackBtn()
                    // The text is cleared before the red tint is set, because clearing fires
                    // onTextChanged, which resets the tint to gray. In the other order the red
                    // would be lost.
                    view!!.findViewById<EditText>(R.id.otp).setText("")
                    view!!.findViewById<ProgressBar>(R.id.otp_progress).visibility = View.GONE
                    view!!.findViewById<EditText>(R.id.otp).backgroundTintList =
                        ColorStateList.valueOf(Color.RED)
                }
            }
        } else {
            when {
                // Refill-ID mode: the typed text must equal one of the received IDs. The matching
                // ID is saved under "refill_id" before the screen changes.
                userotp != "" && refillIds.contains(userotp) -> {
                    countDownTimer!!.cancel()
                    sp.addString("refill_id", userotp)
                    otpTrue()
                }
                else -> {
                    (activity!! as MainActivity).showBackBtn()
                    view!!.findViewById<EditText>(R.id.otp).setText("")
                    view!!.findViewById<ProgressBar>(R.id.otp_progress).visibility = View.GONE
                    view!!.findViewById<EditText>(R.id.otp).backgroundTintList =
                        ColorStateList.valueOf(Color.RED)
                }
            }
        }
    }

    /**
     * Sets immersive sticky fullscreen flags. Each link in the chain is null-checked, so nothing
     * happens when the fragment has no activity or window.
     */
    fun hideNavigation() {
        activity?.let {
            it.window?.let {
                it.decorView?.let {
                    it.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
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
     * Posts to the UI thread because callers may run on background threads. errorCode 1 makes
     * ErrorCountDownTimer open SetupFragment after 10 s; any other code opens RefillPhoneFragment.
     */
    private fun showError(msg: String, errorCode: Int) {
        activity!!.runOnUiThread(ShowErrorRunnable(this, msg, errorCode))
    }


    /**
     * Sends a new request in the background and restarts the 60-second countdown from full.
     */
    fun resendOtp() {
        doAsync {
            otpModel.initAuth(phone, "refill")
        }
        countDownTimer!!.start()
    }

    /**
     * The cleanup sits inside try, so if it throws, the timestamp is still stored under
     * "refill_started" and the screen still changes.
     */
    fun otpTrue() {
        activity!!.runOnUiThread {
            try {

                imm.hideSoftInputFromWindow(view!!.windowToken, 0)
                hideNavigation()
                resendEnableTimer?.cancel()
            } catch (e: Exception) {
                e.printStackTrace()

            }
            sp.addString("refill_started", CommonUtil.getTimeStampinString())
            (activity!! as MainActivity).changeFragment(MachineSettings(), false, false, false);

        }
    }

    override fun removeProgress() {

    }

    override fun initAuthError() {
        showError("otp failed", 0)
    }


    /**
     * A "status" of SUCCESS, in any letter case, moves on to completeAuth. Any other value is
     * shown as an OTP failure.
     */
    override fun updateInitAuthResponse(response: JSONObject) {
        if (response.optString("status")
                .equals("SUCCESS", true)
        ) {
            otpModel.completeAuth(phone, "refill")
        } else {
            showError("otp failed", 0)
        }
    }

    /**
     * "success" is compared as the string "true", ignoring case. Only the view changes are posted
     * to the UI thread, while otpValue, allowed and refillIds are set on the calling thread.
     */
    override fun updateOtpResponse(response: JSONObject) {
        if (response.optString("success").equals("true", true)) {
            activity!!.runOnUiThread {
                activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
                activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility =
                    View.VISIBLE
                activity!!.findViewById<TextView>(R.id.toolbar_heading).setText(phone)
                activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility =
                    View.GONE
                activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.otp_loader).visibility = View.GONE

                view!!.findViewById<RelativeLayout>(R.id.mpin_actions).visibility =
                    View.GONE

                view!!.findViewById<RelativeLayout>(R.id.pin_layout).visibility = View.VISIBLE

                view!!.findViewById<EditText>(R.id.otp).requestFocus()

                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
            }
            // getInt throws JSONException if "otp" is missing or not a number, while optInt below
            // falls back to 0. So a missing "allowed" selects refill-ID mode.
            otpValue = response.getInt("otp").toString()
            allowed = response.optInt("allowed")


            if (allowed == 0) {
                val array = response.optJSONArray("refill_id")
                if (array.length() != 0) {
                    for (i in 0 until array.length()) {
                        refillIds.add(array.getString(i))
                    }
                }
                activity!!.runOnUiThread {
                    view!!.findViewById<Button>(R.id.submitRefill).visibility = View.VISIBLE
                    view!!.findViewById<TextView>(R.id.pin_msg).text =
                        "Please enter the Refill ID"

                    view!!.findViewById<EditText>(R.id.otp).hint = "Enter refill id"
                    view!!.findViewById<EditText>(R.id.otp).filters =
                        arrayOf<InputFilter>(InputFilter.LengthFilter(15))
                }
            } else {
                // PIN mode hides submit, because the fourth digit starts the check, and limits
                // input to 4 characters. Refill IDs above allow up to 15.
                activity!!.runOnUiThread {
                    view!!.findViewById<Button>(R.id.submitRefill).visibility =
                        View.GONE
                    view!!.findViewById<TextView>(R.id.pin_msg).text =
                        resources.getString(R.string.enter_pin_check_sms_on_your_phone_from_neuu) + phone

                    view!!.findViewById<EditText>(R.id.otp).hint =
                        "Enter 4 digit PIN"
                    view!!.findViewById<EditText>(R.id.otp).filters =
                        arrayOf<InputFilter>(InputFilter.LengthFilter(4))
                }
            }
        } else {
            // The message comes from the response's "message". optString gives an empty string if
            // it is absent.
            showError(response.optString("message"), 0)
        }
    }

    override fun handleOtpError() {
        showError("otp failed", 0)
    }

    /**
     * Cancelling here stops the countdown's onFinish from changing screens after this view is
     * gone. The try block keeps a failure in the cleanup from skipping super.onDestroyView.
     */
    override fun onDestroyView() {
        try {
            countDownTimer!!.cancel()
            imm.hideSoftInputFromWindow(view!!.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()

        }
        super.onDestroyView()
    }

    /**
     * This callback and the other empty presenter callbacks below do nothing on this screen.
     */
    override fun handleMPINOtpError() {
    }

    override fun updateMPINOtpResponse(response: JSONObject) {
    }

    override fun showProgress(isCancelable: Boolean) {
    }

    override fun showAlertDialog(
        title: String,
        msg: String,
        jsonResponse: Any,
        isSuccess: Boolean
    ) {
    }

    /**
     * No view presenter is supplied; the model talks to this fragment directly through
     * OtpPresenter.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    /**
     * Only acts after a resend started by otpCheck. It hides the spinner and sends error code 1,
     * which leads back to SetupFragment.
     */
    override fun handleRefillOtpError() {
        if (otpRetryFlag) {
            otpRetryFlag = false
            activity!!.runOnUiThread {
                view!!.findViewById<ProgressBar>(R.id.otp_progress).visibility = View.GONE

                showError("Unable to verify mobile number", 1)
            }
        }
    }

    override fun updateRefillOtpResponse(response: JSONObject) {
    }

    override fun handleSubmitMPINError() {
    }

    override fun updateSubmitMPINResponse(response: JSONObject) {
    }

    override fun updateGetAccessCodeData(response: JSONObject) {


    }

    override fun handleAccessCodeDataError() {

    }

    override fun updateIvrOtpResponse(res: JSONObject) {
    }

    override fun updateVipCardResponse(res: String?) {
    }

    override fun handleVipCardError() {
    }

    override fun handleIvrError() {

    }


}
