/*
 * Runs a screen where the user types a four-digit MPIN twice on an on-screen keypad and submits
 * it, with the stored phone number and IMEI, through OtpModel, which reports back through this
 * fragment's OtpPresenter callbacks. initVariables wires everything. A 60-second mpinTimer sends
 * the user to MobileFragment if nothing is submitted. On submit, that timer is swapped for a
 * 30-second submitTimer that treats silence as failure. updateSubmitMPINResponse and
 * handleSubmitMPINError lead to showMpinSuccess or showNoNetworkError, which show the activity's
 * shared error panel with a short countdown before moving to ProductListFragment or SetupFragment.
 */
package com.meltevia.loadcell.Otp.view

import android.annotation.SuppressLint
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
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.ProductListFragment
import com.meltevia.loadcell.v2UI.view.MobileFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import java.util.HashMap

import org.json.JSONObject

class ResetMpinSetupFragment : BaseFragment(), OtpPresenter {

    /**
     * Created in initVariables but started only after submit validation passes; it is cancelled by
     * showNoNetworkError and showMpinSuccess, so it reaches onFinish only when no reply arrives in
     * time.
     */
    private var submitTimer: CountDownTimer? = null
    /**
     * Limits how long the user has to enter and submit the MPIN; it starts as soon as the view is
     * initialised.
     */
    private var mpinTimer: CountDownTimer? = null
    /**
     * Holds whichever panel countdown showNoNetworkError or showMpinSuccess started last;
     * cancelTimers does not touch it, only onDestroyView cancels it.
     */
    var ErrorTimer: CountDownTimer? = null
    private var countDownTimer: CountDownTimer? = null
    private var timedOutTimer: CountDownTimer? = null
    private var otpMillisFinished: Long = 0
    /**
     * Read from the "user_phone" preference in initVariables and sent as "user_id" in the submit
     * payload.
     */
    private lateinit var phone: String
    private lateinit var otpModel: OtpModel
    private var alertCreate: AlertDialog? = null
    lateinit var speakerbox: Speakerbox
    lateinit var sp:SharedPreferenceHelper

    /**
     * No view presenter is supplied; submit results reach this fragment through the OtpPresenter
     * methods, because it passes itself to OtpModel.
     */
    override fun setViewPresenter(): BaseViewPresenter? {

        return null

    }

    override fun setLayoutId(): Int {
        // activity!! throws if the fragment is not attached when the layout id is requested.
        speakerbox = Speakerbox(activity!!.application)
        return R.layout.fragment_mpin_setup

    }

    /**
     * showSoftInputOnFocus needs API 21, which is why the NewApi lint check is suppressed for this
     * method.
     */
    @SuppressLint("NewApi")
    override fun initVariables(view: View) {

        // This fragment is the callback target, so updateSubmitMPINResponse or
        // handleSubmitMPINError receive the result of submitMPIN.
        otpModel = OtpModel(view.context, this)
        // The same preference file also supplies "imei" at submit time.
        sp= SharedPreferenceHelper("Load_cell_data",context)
        phone = sp.getString("user_phone")

        hideNavigation()
        (activity as MainActivity).showBackBtn()
        // The toolbar, cart card and logo belong to the activity, so this screen sets their
        // visibility itself on entry.
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "For VIP access"
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        // The system keyboard is suppressed on both fields so that digits come only from the
        // gg_keyboard keypad, which showKeyboard reveals next.
        activity?.findViewById<EditText>(R.id.setup_mpin)?.showSoftInputOnFocus = false
        activity?.findViewById<EditText>(R.id.confirm_mpin)?.showSoftInputOnFocus = false

        showKeyboard()

        CommonUtil.disableCopyPaste(activity!!.findViewById(R.id.setup_mpin))
        CommonUtil.disableCopyPaste(activity!!.findViewById(R.id.confirm_mpin))

        EventLogger.addEvent(context!!, Event.RESET_MPIN_SETUP_PAGE_LOADED, HashMap())


        // The button label counts down in whole seconds, zero-padded; at 7400 ms left it reads
        // "Resetting MPIN ( 07 sec )".
        submitTimer = object : CountDownTimer(30000, 1000) {

            override fun onTick(millisUntilFinished: Long) {

                val formatted = String.format("%02d", millisUntilFinished / 1000)
                view!!.findViewById<Button>(R.id.submit_mpin).text = "Resetting MPIN ( $formatted sec )"

            }

            override fun onFinish() {

                // The submit request got no answer in 30 seconds, so this is reported like a
                // failure, and the panel then leads to SetupFragment.
                EventLogger.addEvent(context!!, Event.RESET_MPIN_SETUP_SUBMIT_TIMEOUT, HashMap())

                showNoNetworkError("Unable to MPIN\nTry again later")

            }

        }

        // Started at once; at 9400 ms left the label shows "00:09 sec left", and on the first tick
        // it shows "00:60".
        mpinTimer = object : CountDownTimer(60000, 1000) {

            override fun onTick(millisUntilFinished: Long) {

                val formatted = String.format("%02d", millisUntilFinished / 1000)
                var tv = view?.findViewById<TextView>(R.id.mpin_time_out_tv)
                tv?.text = "00:$formatted sec left"

            }

            override fun onFinish() {

                EventLogger.addEvent(context!!, Event.RESET_MPIN_SETUP_TIMEOUT, HashMap())
                hideKeyboard()

                // Timers are stopped before leaving so that none of them fires against the
                // replaced screen.
                cancelTimers()
                (activity as MainActivity).changeFragment(MobileFragment(), false, false, false)


            }

        }.start()

        view.findViewById<EditText>(R.id.setup_mpin).addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Every edit resets the tint to gray, clearing any blue or red mark left by submit
            // validation. The fourth digit moves focus to confirm_mpin, whose focus listener
            // rebinds the keypad.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                view.findViewById<EditText>(R.id.setup_mpin).backgroundTintList = ColorStateList.valueOf(Color.GRAY)
                // Move on to the confirmation field once four digits are entered
                if (view.findViewById<EditText>(R.id.setup_mpin)!!.text.toString().length == 4) {
                    view.findViewById<EditText>(R.id.confirm_mpin).requestFocus()
                }

            }

        })

        // The keypad is a single set of keys. Gaining focus rebinds all of its listeners to this
        // field, so focus decides which field receives the digits.
        view.findViewById<EditText>(R.id.setup_mpin).setOnFocusChangeListener(object : View.OnFocusChangeListener {

            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    bindKeyboard(activity!!.findViewById(R.id.setup_mpin))
                }
            }

        })

        view.findViewById<EditText>(R.id.confirm_mpin).setOnFocusChangeListener(object : View.OnFocusChangeListener {

            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    bindKeyboard(activity!!.findViewById(R.id.confirm_mpin))
                }
            }

        })

        // The back button belongs to the activity, and this listener replaces whatever was set
        // before. It leaves for MobileFragment, as the input timeout does.
        activity?.findViewById<Button>(R.id.back_btn)?.setOnClickListener {
            EventLogger.addEvent(context!!, Event.RESET_MPIN_SETUP_BACK_PRESSED, HashMap())
            cancelTimers()
            (activity as MainActivity).changeFragment(MobileFragment(), false, false, false)

        }

        // Requesting focus after the listeners are attached lets the focus listener bind the
        // keypad to setup_mpin from the start.
        view.findViewById<EditText>(R.id.setup_mpin).requestFocus()
        view.findViewById<Button>(R.id.submit_mpin).setOnClickListener {

            // Checks run in order (first length, confirm length, then equality), and only the
            // first failing field is flagged; for example, "1234" and "1243" reach the mismatch
            // branch.
            if (view.findViewById<EditText>(R.id.setup_mpin).text.toString().length != 4) {

                view.findViewById<EditText>(R.id.setup_mpin).requestFocus()
                view.findViewById<EditText>(R.id.setup_mpin).backgroundTintList = ColorStateList.valueOf(Color.BLUE)

            } else if (view.findViewById<EditText>(R.id.confirm_mpin).text.toString().length != 4) {

                view.findViewById<EditText>(R.id.confirm_mpin).requestFocus()
                view.findViewById<EditText>(R.id.confirm_mpin).backgroundTintList = ColorStateList.valueOf(Color.BLUE)

            } else if (view.findViewById<EditText>(R.id.setup_mpin).text.toString() != view.findViewById<EditText>(R.id.confirm_mpin).text.toString()) {

                Toast.makeText(context!!, "PIN Mismatch", Toast.LENGTH_SHORT).show()
                view.findViewById<EditText>(R.id.confirm_mpin).requestFocus()
                view.findViewById<EditText>(R.id.confirm_mpin).backgroundTintList = ColorStateList.valueOf(Color.RED)

            } else {

                EventLogger.addEvent(context!!, Event.RESET_MPIN_SUBMIT_BUTTON_PRESSED, HashMap())
                hideKeyboard()

                // The payload is {"user_id": phone, "mpin": first field, "imei": stored imei}; the
                // second field only had to match it.
                val params = JSONObject()
                params.put("user_id", phone)
                params.put("mpin", view.findViewById<EditText>(R.id.setup_mpin).text.toString())
                params.put("imei", sp.getString("imei"))

                // The input timeout is stopped so it cannot navigate away while the reply is
                // pending. submitTimer takes over, and the button is disabled so a second tap
                // cannot send again.
                mpinTimer?.cancel()
                view.findViewById<TextView>(R.id.mpin_time_out_tv).visibility = View.GONE

                submitTimer?.start()
                view.findViewById<Button>(R.id.submit_mpin).isEnabled = false
               otpModel.submitMPIN(params.toString(), "reset_submit")

            }

        }

    }

    private fun showKeyboard() {

        activity?.findViewById<RelativeLayout>(R.id.gg_keyboard)?.visibility = View.VISIBLE

    }

    fun hideKeyboard() {

        activity?.findViewById<RelativeLayout>(R.id.gg_keyboard)?.visibility = View.GONE

    }

    /**
     * Each setOnClickListener call overwrites the previous listener on that key, so only the field
     * bound most recently receives input. A digit key inserts its own label at the field's cursor
     * through setKeyboardText.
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
            // Deletes the character before the cursor. Nothing happens when the field is empty or
            // the cursor is at 0, and a selectionStart of -1 is outside 1..length too.
            if (str.text.isNotEmpty() && str.selectionStart in 1..str.text.length) {
                var currentPos = str.selectionStart
                str.text.delete(currentPos - 1, currentPos)

            }
        }
    }

    /**
     * Rebuilds the text as prefix + key label + suffix around pos, then places the cursor after
     * the inserted digit. With "124", pos 2 and key "3", the result is "1234" with the cursor at
     * 3. Because setText fires the TextWatcher, the fourth digit also triggers the focus jump.
     */
    private fun setKeyboardText(str: EditText, txt: TextView, pos: Int) {

        var tempPos = pos
        var text = str.text.subSequence(0, tempPos).toString()
        text = text + txt.text + str.text.subSequence(tempPos, str.text.length).toString()
        str.setText(text)
        if (tempPos < str.text.length) {
            tempPos += 1
            str.setSelection(tempPos)
        } else {
            str.setSelection(str.text.length)
        }

    }

    // Stops all running timers and dismisses the alert if it is showing
    fun cancelTimers() {
        // The timers are cancelled before the dialog check, so an exception from alertCreate!!
        // that the empty catch swallows cannot leave any of them running.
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
     * Wrapped in runOnUiThread because it is called from submitTimer and from network callbacks.
     * It does nothing once the fragment is detached. It cancels submitTimer so that only one
     * outcome is shown.
     */
    private fun showNoNetworkError(message: String) {

        if (activity != null) {

            activity!!.runOnUiThread(object : Runnable {
                override fun run() {

                    submitTimer?.cancel()
                    hideKeyboard()
                    hideNavigation()
                    (activity as MainActivity).showError()

                    activity?.findViewById<TextView>(R.id.error_text1)?.text = message
                    activity?.findViewById<TextView>(R.id.error_text2)?.text = ""
                    activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE
                    activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE

                    // The panel is shared with showMpinSuccess; each caller sets its own texts and
                    // image, so no earlier content remains.
                    activity?.findViewById<ImageView>(R.id.error_img)?.background = resources.getDrawable(R.drawable.empty_verification_failed, null)

                    // A three-second countdown reading "Resetting in 00: 03", then "02" and so on,
                    // after which onFinish goes to SetupFragment if the fragment is still
                    // attached.
                    ErrorTimer = object : CountDownTimer(3000, 1000) {

                        override fun onTick(millisUntilFinished: Long) {

                            val formatted = String.format("%02d", millisUntilFinished / 1000)
                            activity?.findViewById<TextView>(R.id.error_timer)?.text = "Resetting in 00: ${formatted}"

                        }

                        override fun onFinish() {

                            if (activity != null) {

                                cancelTimers()
                                (activity as MainActivity).changeFragment(SetupFragment(), false, false, false)

                            }

                        }

                    }.start()
                }

            })

        }

    }

    /**
     * Same panel as showNoNetworkError but with the tick3 image and a five-second countdown. It
     * ends in otpTrue rather than SetupFragment and has no attachment check before activity!!.
     */
    private fun showMpinSuccess(message: String) {

        activity!!.runOnUiThread(object : Runnable {
            override fun run() {

                submitTimer?.cancel()
                hideKeyboard()
                hideNavigation()
                (activity as MainActivity).showError()

                activity?.findViewById<TextView>(R.id.error_text1)?.text = message
                activity?.findViewById<TextView>(R.id.error_text2)?.text = ""
                activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE
                activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE
                activity?.findViewById<ImageView>(R.id.error_img)?.background = resources.getDrawable(R.drawable.tick3, null)
                ErrorTimer = object : CountDownTimer(5000, 1000) {

                    override fun onTick(millisUntilFinished: Long) {

                        val formatted = String.format("%02d", millisUntilFinished / 1000)
                        activity?.findViewById<TextView>(R.id.error_timer)?.text = "Resetting in 00: ${formatted}"

                    }

                    override fun onFinish() {


                        otpTrue()

                    }

                }.start()
            }

        })

    }

    /**
     * Sticky immersive flags hide the status and navigation bars; this is reapplied whenever the
     * panel is shown or the screen changes.
     */
    fun hideNavigation() {

        activity?.window?.decorView?.systemUiVisibility =
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * Posted to the UI thread because it runs from a timer callback. It is the only exit that
     * passes true as the first changeFragment flag.
     */
    fun otpTrue() {

        activity!!.runOnUiThread(object : Runnable {
            override fun run() {

                cancelTimers()
                hideKeyboard()
                hideNavigation()
                (activity as MainActivity).changeFragment(ProductListFragment(), true, false, false)

            }

        })

    }

    /**
     * Unlike cancelTimers, this also cancels ErrorTimer, so a pending panel countdown cannot
     * navigate after the view is gone. super.onDestroyView runs outside the try, so it is always
     * reached.
     */
    override fun onDestroyView() {

        try {
            timedOutTimer?.cancel()
            countDownTimer?.cancel()
            mpinTimer?.cancel()
            submitTimer?.cancel()
            ErrorTimer?.cancel()
            if (alertCreate!!.isShowing) {
                alertCreate?.dismiss()
            }
            hideKeyboard()
        } catch (e: Exception) {

        }
        super.onDestroyView()

    }


    override fun updateInitAuthResponse(response: JSONObject) {

        TODO("not implemented")

    }

    /**
     * This screen only calls otpModel.submitMPIN, so the empty callbacks such as this one have no
     * requests of their own to handle here.
     */
    override fun updateOtpResponse(response: JSONObject) {

    }

    override fun updateRefillOtpResponse(response: JSONObject) {

    }

    /**
     * A missing or non-boolean "result" makes getBoolean throw; the catch then logs
     * MPIN_RESET_FAILED and shows the same failure panel as a false result.
     */
    override fun updateSubmitMPINResponse(response: JSONObject) {

        try {

            if (response.getBoolean("result")) {

                EventLogger.addEvent(context!!, Event.MPIN_RESET_SUCCESSFULL, HashMap())
                showMpinSuccess("MPIN Set Successfully\nPlease remember this MPIN for future transactions.")

            } else {

                EventLogger.addEvent(context!!, Event.MPIN_RESET_FAILED, HashMap())
                showNoNetworkError("Unable to set MPIN\nTry again later")

            }

        } catch (e: Exception) {

            e.printStackTrace()
            EventLogger.addEvent(context!!, Event.MPIN_RESET_FAILED, HashMap())
            showNoNetworkError("Unable to set MPIN\nTry again later")

        }

    }

    override fun updateVipCardResponse(res: String?) {

    }

    override fun updateMPINOtpResponse(response: JSONObject) {

    }

    override fun updateGetAccessCodeData(response: JSONObject) {

    }

    override fun handleVipCardError() {

    }

    override fun handleOtpError() {

    }

    override fun handleRefillOtpError() {

    }

    override fun handleMPINOtpError() {

    }

    override fun initAuthError() {

        TODO("not implemented")

    }

    override fun handleAccessCodeDataError() {
        
    }

    /**
     * Hops to the UI thread before logging; showNoNetworkError then posts its own runnable as
     * well, so the panel still appears on the UI thread.
     */
    override fun handleSubmitMPINError() {
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {


                EventLogger.addEvent(context!!, Event.MPIN_RESET_FAILED, HashMap())
                showNoNetworkError("Unable to set MPIN\nTry again later")


            }
        })
    }

    override fun removeProgress() {

    }

    override fun showProgress(isCancelable: Boolean) {

    }

    override fun handleIvrError() {

    }

    override fun updateIvrOtpResponse(res: JSONObject) {

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }

}
