/*
 * Runs a 4-digit PIN check screen with its own on-screen keypad and a 60-second countdown, and
 * moves to the product list once the typed PIN equals the one stored in shared preferences.
 * initVariables wires the views, reads the stored PIN and flags, starts a background transaction
 * setup and starts the countdown. Each edit reaches the TextWatcher, which calls otpCheck at four
 * characters. A match either navigates through otpTrue, or, while the preferences initTxn,
 * wallet_balance and post_paid_threshold are not yet filled, polls in otpCheckCount and falls back
 * to showOtpError. Every path that changes fragment calls cancelTimers first, so no tick touches a
 * view that is gone.
 */
package com.meltevia.loadcell.Otp.view

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.CountDownTimer
import android.os.Handler
import android.text.Editable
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
import android.widget.Toast
import com.mapzen.speakerbox.Speakerbox
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Otp.model.OtpModel
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.ProductListFragment
import com.meltevia.loadcell.v2UI.view.MobileFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class MpinFragment : BaseFragment(), OtpPresenter {

    /**
     * Backed by the "Load_cell_data" preferences file; it supplies the phone, stored PIN, user
     * type and auto-verify flag, and is also polled for the transaction readiness values.
     */
    lateinit var sp: SharedPreferenceHelper

    private var otpModel: OtpModel? = null
    private lateinit var phone: String
    private var countDownTimer: CountDownTimer? = null
    /**
     * Last remaining time seen by the main countdown. otpCheckCount uses it as its own length, so
     * with 42 s left the readiness poll runs about 42000 ms and ends near when the page would have
     * timed out.
     */
    private var otpMillisFinished: Long = 0
    private var mpinTimer: CountDownTimer? = null
    private var submitTimer: CountDownTimer? = null
    private var resendOtpTimer: CountDownTimer? = null
    private var resendEnableTimer: CountDownTimer? = null
    private var timedOutTimer: CountDownTimer? = null
    private var otpCheckCountdowntimer: CountDownTimer? = null
    private var ErrorTimer: CountDownTimer? = null
    private var mpinEnabled: Boolean = false
    /**
     * Stored PIN, read in initVariables; compared as a string, so leading zeros count.
     */
    private var mpin_value = ""
    private var userType = ""
    private var autoVerify = ""
    /**
     * Current contents of the PIN field, refreshed on every text change.
     */
    private var userotp = ""
    lateinit var speakerbox: Speakerbox
    lateinit var imm : InputMethodManager

    override fun setLayoutId(): Int {
        speakerbox = Speakerbox(activity!!.application)
        return R.layout.fragment_mpin
    }

    override fun initVariables(view: View) {



        otpModel = OtpModel(view.context, this)

        // initTxn is reset to false before the background setup starts, so the readiness checks
        // only pass after it is set true again and never on a value left from an earlier visit.
        sp = SharedPreferenceHelper("Load_cell_data", context)
        phone = sp.getString("user_phone")

        sp.addString("PAGE", "MPIN")
        sp.addBoolean("initTxn", false)

//         Init transaction
        initTxn()

        hideNavigation()

        (activity!! as MainActivity).showBackBtn()

        showKeyboard()
        // Digits come only from the custom keypad: copy and paste are blocked and the system soft
        // keyboard is kept from opening on focus.
        bindKeyboard(activity!!.findViewById(R.id.mpin))

        CommonUtil.disableCopyPaste(activity!!.findViewById(R.id.mpin))
        activity!!.findViewById<EditText>(R.id.mpin).setShowSoftInputOnFocus(false)

        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Mobile Verification"
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        requireView().findViewById<Button>(R.id.submitRefill).visibility = View.GONE

//        Log event
        EventLogger.addEvent(context!!, Event.MPIN_PAGE_LOADED, HashMap())

        // Ticks once a second for 60 s. Each tick records the remaining time, enables reset, may
        // trigger auto-verify and refreshes the label. onFinish sends the user back to the phone
        // number screen.
        countDownTimer = object : CountDownTimer(60000, 1000) {

            override fun onTick(millisUntilFinished: Long) {

                otpMillisFinished = millisUntilFinished
                // Integer division floors, so 54999 ms shows as "54" and the last ticks read "00"
                // before onFinish.
                val seconds: Long = millisUntilFinished / 1000

                val otpSeconds: String = String.format("%02d", seconds)

                // Reset becomes usable about five seconds in: at 54999 ms, seconds is 54, which is
                // below 55. The button is enabled again on every later tick.
                if (seconds < 55){
                    requireView().findViewById<Button>(R.id.reset_mpin).isEnabled = true
                    requireView().findViewById<Button>(R.id.reset_mpin).background = resources.getDrawable(R.drawable.button_border_green, null)
                }
                // Compared as the zero-padded string, so auto-verify fires on the tick that shows
                // "30". It only applies when enableAutoOtp is "1" and the type is "old".
                if (otpSeconds == "30" && autoVerify == "1" && userType == "old"){
                    autoVerifyUser()
                }

                if (requireView().findViewById<TextView>(R.id.timer) != null)
                    requireView().findViewById<TextView>(R.id.timer).text = "00:$otpSeconds sec left"

            }

            override fun onFinish() {
                // Timeout path: keypad hidden, all timers stopped, then back to the phone entry
                // screen.
                EventLogger.addEvent(context!!, Event.MPIN_TIMEOUT, HashMap())
                hideKeyboard()
                cancelTimers()
                (activity!! as MainActivity).changeFragment(MobileFragment(), false, false, false)
            }
        }

        requireView().findViewById<EditText>(R.id.mpin).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Every change first resets the tint to grey, clearing the red of a failed try. Only a
            // length of exactly 4 starts a check, so clearing the field, which also arrives here,
            // does nothing more.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requireView().findViewById<EditText>(R.id.mpin)!!.backgroundTintList = ColorStateList.valueOf(Color.GRAY)
                userotp = requireView().findViewById<EditText>(R.id.mpin).text.toString()
                if (userotp.length == 4) {
                    EventLogger.addEvent(context!!, Event.MPIN_ENTERED, HashMap())
                    otpCheck(userotp, mpin_value)
                }
            }
        })
        // The back button lives in the activity toolbar, so it is looked up on the activity and
        // the null-safe calls skip the binding when it is not there.
        activity?.findViewById<Button>(R.id.back_btn)?.setOnClickListener {
            EventLogger.addEvent(context!!, Event.MPIN_BACK_PRESSED, HashMap())
            cancelTimers()
            (activity!! as MainActivity).changeFragment(MobileFragment(), false, false, false)
        }

        // Reset MPIN stops all timers before opening the OTP-based reset flow.
        requireView().findViewById<Button>(R.id.reset_mpin).setOnClickListener {
            EventLogger.addEvent(context!!, Event.RESET_MPIN_BUTTON_PRESSED, HashMap())
            cancelTimers()
            (activity!! as MainActivity).changeFragment(ResetMpinOtpFragment(), false, false, false)
        }

        // Disable reset mpin button until the timer drops below 55 secs
        requireView().findViewById<Button>(R.id.reset_mpin).isEnabled = false
        // The grey border matches the disabled state; the countdown's onTick swaps in the green
        // border when it enables the button.
        requireView().findViewById<Button>(R.id.reset_mpin).background = resources.getDrawable(R.drawable.button_border_grey, null)

        // The values are read before the countdown starts, so the first tick already sees userType
        // and autoVerify.
        mpin_value = sp.getString("mpin")
        mpinEnabled = sp.getBoolean("mpinEnabled")
        userType = sp.getString("type")
        autoVerify = sp.getString("enableAutoOtp")

        // Opens MPIN view and timer starts here
        openMPIN()
        countDownTimer?.start()
    }

    /**
     * Cancels each timer that exists. It is called before every navigation, because a late tick
     * would call requireView on a detached fragment, which throws IllegalStateException.
     */
    internal fun cancelTimers() {
        try {
            if (countDownTimer != null)
                countDownTimer?.cancel()
            if (timedOutTimer != null)
                timedOutTimer?.cancel()
            if (otpCheckCountdowntimer != null)
                otpCheckCountdowntimer?.cancel()
            if (resendOtpTimer != null)
                resendOtpTimer?.cancel()
            if (resendEnableTimer != null)
                resendEnableTimer?.cancel()
            if (mpinTimer != null)
                mpinTimer?.cancel()
            if (submitTimer != null)
                submitTimer?.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Hides the loader, shows the PIN layout with the phone number in the prompt and focuses the
     * field, so keypad inserts land at its cursor.
     */
    private fun openMPIN() {

        activity!!.runOnUiThread(object : Runnable {
            override fun run() {

                requireView().findViewById<LinearLayout>(R.id.mpin_loader).setVisibility(View.GONE)
                requireView().findViewById<Button>(R.id.reset_mpin).setVisibility(View.VISIBLE)
                requireView().findViewById<RelativeLayout>(R.id.mpin_main_layout).setVisibility(View.VISIBLE)
                requireView().findViewById<TextView>(R.id.pin_msg).text = "Enter your 4 digit MPIN for "+ phone
                requireView().findViewById<EditText>(R.id.mpin).requestFocus()
            }
        })
    }

    /**
     * Auto-verify stops the countdown and the readiness poll, swaps the PIN layout for the loader
     * and the auto-verify message, then calls otpTrue 2000 ms later. The Handler is created inside
     * runOnUiThread, so it posts to the main looper.
     */
    private fun autoVerifyUser(){
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                if(countDownTimer != null)
                    countDownTimer!!.cancel()

                if(otpCheckCountdowntimer != null)
                    otpCheckCountdowntimer!!.cancel()

                activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.mpin_loader).setVisibility(View.VISIBLE)
                requireView().findViewById<RelativeLayout>(R.id.mpin_main_layout).setVisibility(View.GONE)
                requireView().findViewById<RelativeLayout>(R.id.mpin_layout).setVisibility(View.GONE)
                requireView().findViewById<TextView>(R.id.auto_verify_tv).visibility = View.VISIBLE

                EventLogger.addEvent(context!!, Event.MPIN_AUTO_VERIFIED, HashMap())

                Handler().postDelayed({
                    otpTrue()
                }, 2000)
            }

        })
    }

    /**
     * MainActivity.initTransaction runs on an Anko background thread, so the phone number must
     * already be loaded when this is called.
     */
    private fun initTxn(){
        doAsync {
            (activity!! as MainActivity).initTransaction(phone)
        }
    }

    /**
     * Called from the TextWatcher on the UI thread, so runOnUiThread runs the block at once.
     * Example with stored "1234": typed "1234" navigates when ready or starts the readiness poll;
     * typed "1243" has equal length, so it is rejected and cleared. The last branch is reached
     * only when the lengths differ or the stored PIN is empty. Old users with auto-verify on are
     * then let through, and all others get the field cleared.
     */
    private fun otpCheck(typedPIN: String, pin: String){

        activity!!.runOnUiThread(object : Runnable {
            override fun run() {

                // The spinner is shown on every call and hidden on the mismatch paths; on a match
                // it stays until the screen changes.
                requireView().findViewById<ProgressBar>(R.id.mpin_progress).visibility = View.VISIBLE

                if (typedPIN != "" && pin != "" && typedPIN == pin) {
                    if(sp.getBoolean("initTxn") && sp.getString("wallet_balance") != "" &&
                        sp.getString("post_paid_threshold") != ""){
                        EventLogger.addEvent(context!!, Event.MPIN_CORRECT, HashMap())
                        if (countDownTimer != null)
                            countDownTimer?.cancel()

                        otpTrue()
                    }else{
                        otpCheckCount()
                    }
                }
                else {
                    if(typedPIN != pin && typedPIN != "" && typedPIN.length == pin.length) {
                        (activity!! as MainActivity).showBackBtn()
                        EventLogger.addEvent(context!!, Event.MPIN_INCORRECT, HashMap())
                        requireView().findViewById<ProgressBar>(R.id.mpin_progress).visibility = View.GONE
                        // The field is cleared before the red tint is set, because setText("")
                        // re-enters the TextWatcher, which sets the tint grey; in this order the
                        // red remains.
                        requireView().findViewById<EditText>(R.id.mpin).setText("")
                        requireView().findViewById<EditText>(R.id.mpin).backgroundTintList = ColorStateList.valueOf(Color.RED)
                        Toast.makeText(context!!, "Invalid MPIN. Try again", Toast.LENGTH_SHORT).show()
                    }
                    else {
                        requireView().findViewById<ProgressBar>(R.id.mpin_progress).visibility = View.GONE
                        if(autoVerify == "1" && userType == "old"){
                            EventLogger.addEvent(context!!, Event.MPIN_VERIFIED_WRONG_MPIN_TYPED, HashMap())
                            if (countDownTimer != null)
                                countDownTimer?.cancel()

                            otpTrue()
                        }else{
                            (activity!! as MainActivity).showBackBtn()
                            requireView().findViewById<EditText>(R.id.mpin).setText("")
                            requireView().findViewById<ProgressBar>(R.id.mpin_progress).visibility = View.GONE
                            requireView().findViewById<EditText>(R.id.mpin)!!.backgroundTintList = ColorStateList.valueOf(Color.RED)
                        }
                    }
                }
            }
        })

    }

    /**
     * Polls the readiness preferences every second and navigates on the first tick where all three
     * are set. If none passes, onFinish checks once more and otherwise shows the error screen. Any
     * earlier poll is cancelled first, so repeated correct entries leave only one running.
     */
    fun otpCheckCount()
    {
        otpCheckCountdowntimer?.cancel()
        otpCheckCountdowntimer = object : CountDownTimer(otpMillisFinished, 1000) {
            override fun onFinish() {
                if(sp.getBoolean("initTxn") && sp.getString("wallet_balance") != "" &&
                    sp.getString("post_paid_threshold") != ""){
                    otpCheckCountdowntimer!!.cancel()
                    otpTrue()
                }else{
                    showOtpError()
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                if(sp.getBoolean("initTxn") && sp.getString("wallet_balance") != "" &&
                    sp.getString("post_paid_threshold") != ""){
                    otpCheckCountdowntimer!!.cancel()
                    otpTrue()
                }
            }

        }.start()
    }

    /**
     * Shows MainActivity's error view with the retry button hidden, then counts 3 s before opening
     * the setup screen. The first tick near 2999 ms reads "Resetting in 00: 02".
     */
    fun showOtpError() {
        activity?.runOnUiThread {
            try{
                hideKeyboard()
                (activity!! as MainActivity).showError()
                activity?.findViewById<TextView>(R.id.error_text1)?.text = "We are facing technical issues \n\n Please try again later"
                hideNavigation()
                activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE
                activity?.findViewById<ImageView>(R.id.error_img)?.background = resources.getDrawable(R.drawable.empty_verification_failed, null)
                timedOutTimer = object : CountDownTimer(3000, 1000) {

                    override fun onTick(millisUntilFinished: Long) {

                        val seconds: Long = millisUntilFinished / 1000

                        val otpSeconds: String = String.format("%02d", seconds)

                        activity?.findViewById<TextView>(R.id.error_timer)?.text =
                            "Resetting in 00: $otpSeconds"
                    }

                    override fun onFinish() {
                        cancelTimers()
                        (activity!! as MainActivity).changeFragment(SetupFragment(), true, false, false)
                    }
                }.start()
            }catch (e: Exception){
                e.printStackTrace()
            }

        }
    }

    /**
     * Immersive sticky mode hides both the status and navigation bars; swiping brings them back
     * only briefly.
     */
    internal fun hideNavigation(){
        if(activity != null){
            if(activity!!.window != null && activity!!.window.decorView != null)
                activity!!.window.decorView.systemUiVisibility =  View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or // hide nav bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN or // hide status bar
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    /**
     * The activity null check matters because timers and the delayed auto-verify post can fire
     * after the fragment is detached. It stops all timers and hides the keypad before switching to
     * the product list.
     */
    fun otpTrue() {
        if (activity != null) {
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    cancelTimers()
                    hideKeyboard()

                    hideNavigation()

                    (activity!! as MainActivity).changeFragment(ProductListFragment(), true, false, false)
                }
            })
        }
    }

    /**
     * The OtpPresenter callbacks from here on have empty bodies, so any response delivered to this
     * fragment is ignored.
     */
    override fun handleRefillOtpError() {
    }

    override fun handleAccessCodeDataError() {
    }

    override fun updateIvrOtpResponse(res: JSONObject) {
    }

    override fun updateMPINOtpResponse(response: JSONObject) {
    }

    override fun handleMPINOtpError() {
    }

    override fun handleVipCardError() {
    }

    override fun updateVipCardResponse(res: String?) {
    }

    override fun handleSubmitMPINError() {
    }

    override fun updateSubmitMPINResponse(response: JSONObject) {
    }

    override fun handleOtpError() {
    }

    override fun handleIvrError() {
    }

    override fun removeProgress() {
    }

    /**
     * Stops the main, timeout, readiness and resend timers and hides the keypad when the view goes
     * away. Any exception here is swallowed so teardown continues.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        try {
            if (timedOutTimer != null)
                timedOutTimer?.cancel()
            if (countDownTimer != null)
                countDownTimer?.cancel()
            if (otpCheckCountdowntimer != null)
                otpCheckCountdowntimer?.cancel()
            if (resendOtpTimer != null)
                resendOtpTimer?.cancel()

            hideKeyboard()
        } catch (e: Exception) {
        }
    }

    /**
     * Repeats the same teardown as onDestroyView, in case that did not run first.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            if (timedOutTimer != null)
                timedOutTimer?.cancel()
            if (countDownTimer != null)
                countDownTimer?.cancel()
            if (otpCheckCountdowntimer != null)
                otpCheckCountdowntimer?.cancel()
            if (resendOtpTimer != null)
                resendOtpTimer?.cancel()

            hideKeyboard()
        } catch (e: Exception) {
        }
    }

    /**
     * Each digit key inserts its own label text at the field's cursor through setKeyboardText.
     * Backspace removes the character before the cursor: for "12" with the cursor at 1, it deletes
     * 0..1 and leaves "2". With the cursor at 0, nothing happens.
     */
    fun bindKeyboard(str: EditText) {
        activity!!.findViewById<TextView>(R.id.t9_key_1).setOnClickListener {
            setKeyboardText(str, activity!!.findViewById(R.id.t9_key_1), str.selectionStart)
        }
        activity!!.findViewById<TextView>(R.id.t9_key_2).setOnClickListener {
            setKeyboardText(str, activity!!.findViewById(R.id.t9_key_2), str.selectionStart)
        }
        activity!!.findViewById<TextView>(R.id.t9_key_3).setOnClickListener {
            setKeyboardText(str, activity!!.findViewById(R.id.t9_key_3), str.selectionStart)
        }
        activity!!.findViewById<TextView>(R.id.t9_key_4).setOnClickListener {
            setKeyboardText(str, activity!!.findViewById(R.id.t9_key_4), str.selectionStart)
        }
        activity!!.findViewById<TextView>(R.id.t9_key_5).setOnClickListener {
            setKeyboardText(str, activity!!.findViewById(R.id.t9_key_5), str.selectionStart)
        }
        activity!!.findViewById<TextView>(R.id.t9_key_6).setOnClickListener {
            setKeyboardText(str, activity!!.findViewById(R.id.t9_key_6), str.selectionStart)
        }
        activity!!.findViewById<TextView>(R.id.t9_key_7).setOnClickListener {
            setKeyboardText(str, activity!!.findViewById(R.id.t9_key_7), str.selectionStart)
        }
        activity!!.findViewById<TextView>(R.id.t9_key_8).setOnClickListener {
            setKeyboardText(str, activity!!.findViewById(R.id.t9_key_8), str.selectionStart)
        }
        activity!!.findViewById<TextView>(R.id.t9_key_9).setOnClickListener {
            setKeyboardText(str, activity!!.findViewById(R.id.t9_key_9), str.selectionStart)
        }
        activity!!.findViewById<TextView>(R.id.t9_key_0).setOnClickListener {
            setKeyboardText(str, activity!!.findViewById(R.id.t9_key_0), str.selectionStart)
        }
        activity!!.findViewById<TextView>(R.id.t9_key_backspace).setOnClickListener {
            val length = str.text.length
            val cursor_position = str.selectionStart
            if (length > 0 && cursor_position in 1..length) {
                str.text.delete(cursor_position - 1, cursor_position)
            }
        }

    }

    /**
     * Set only for the duration of one insertion, so a key call that arrives while setText is
     * still running is skipped.
     */
    private var keyPressed: Boolean = false

    /**
     * Rebuilds the text with the key label spliced in at pos, e.g. "12", pos 1, key "5" gives
     * "152" with the cursor after the 5. setText runs the TextWatcher at once. A wrong fourth
     * digit clears the field inside that call, so for pos 3 the length is 0 and the else branch
     * places the cursor at 0.
     */
    private fun setKeyboardText(str: EditText, txt: TextView, pos: Int) {
        if(!keyPressed){
            keyPressed = true
            str.setText(
                str.text.subSequence(0, pos).toString() + txt.text + str.text.subSequence(
                    pos,
                    str.text!!.length
                ).toString()
            )
            if (pos < str.text.length) {
                str.setSelection(pos + 1)
            } else {
                str.setSelection(str.text!!.length)
            }
            keyPressed = false
        }
    }

    /**
     * Shows the activity's custom keypad container; hideKeyboard hides the same view, and both do
     * nothing when the fragment is detached.
     */
    private fun showKeyboard() {
        if (activity != null){
            activity?.findViewById<RelativeLayout>(R.id.gg_keyboard)?.visibility = View.VISIBLE
        }
    }

    internal fun hideKeyboard() {
        if (activity != null){
            activity?.findViewById<RelativeLayout>(R.id.gg_keyboard)?.visibility = View.GONE
        }
    }

    override fun showProgress(isCancelable: Boolean) {
    }

    override fun updateRefillOtpResponse(response: JSONObject) {
    }

    override fun updateOtpResponse(response: JSONObject) {
    }

    override fun updateInitAuthResponse(response: JSONObject) {
        TODO("not implemented")
    }

    override fun initAuthError() {
        TODO("not implemented")
    }

    override fun updateGetAccessCodeData(response: JSONObject) {
    }

    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
    }

}
