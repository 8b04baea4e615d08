/*
 * Runs the LazyPay OTP step for the current order. On setup it reads the phone, order id and
 * amount from shared preferences and asks the payment model to initiate LazyPay. It then starts a
 * 60-second session timer and a 10-second resend timer. The entered PIN goes into a JSON body for
 * the OTP model's validate call. Both models get this fragment as their presenter, and their
 * results are handled in updateLpInitiate and updateLpValidate. A true status moves on to product
 * picking; a false status or failed initiate goes through handleNetworkError, which shows the
 * activity's error screen and then returns to the payment list. onDestroy cancels the shared timer
 * fields.
 */
package com.meltevia.loadcell.Payment.view

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Payment.model.PaymentModel
import com.meltevia.loadcell.Payment.model.lazyPayOtpModel
import com.meltevia.loadcell.Payment.presenter.PaymentPresenter
import com.meltevia.loadcell.Payment.presenter.lazyPayOtpPresenter
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import org.json.JSONObject

/**
 * Acts as presenter for both the OTP model and the payment model; only the initiate, validate and
 * network-error callbacks do any work.
 */
class lazyPayOtp : BaseFragment(), lazyPayOtpPresenter, PaymentPresenter {

    internal lateinit var lazyPayModel: lazyPayOtpModel
    internal lateinit var paymentModel: PaymentModel

    /**
     * Filled from the "Load_cell_data" preferences in initVariables; initiate() and the submit
     * handler read these, so they must be assigned before either runs or the lateinit access
     * throws.
     */
    internal lateinit var phone: String
    internal lateinit var orderId: String

    internal lateinit var preAuthAmt: String

    /**
     * countDownTimer bounds the whole OTP screen to 60 s, resendTimer gates the resend button for
     * 10 s, and errorTimer drives the error-screen countdown; they are nullable so onDestroy can
     * cancel whichever exist.
     */
    internal var countDownTimer: CountDownTimer? = null
    internal var resendTimer: CountDownTimer? = null
    lateinit var sp: SharedPreferenceHelper

    internal lateinit var userotp: String
    internal var errorTimer: CountDownTimer? = null

    /**
     * Assigned in initVariables and reused later by updateLpValidate to hide the keyboard.
     */
    lateinit var imm: InputMethodManager

    /**
     * Order matters here: the models and preference values at 69-75 must exist before initiate()
     * at 77 sends the initiate request.
     */
    override fun initVariables(view: View) {

        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE

        hideNavigation()

        activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Opens the soft keyboard so the user can type the OTP right away.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)

        lazyPayModel = lazyPayOtpModel(view.context, this)
        paymentModel = PaymentModel(view.context, this)

        sp = SharedPreferenceHelper("Load_cell_data", context)
        phone = sp.getString("user_phone")
        orderId = sp.getString("order_id")
        preAuthAmt = sp.getString("calculated_price")
        EventLogger.addEvent(context!!, Event.LAZYPAY_PAGE_LOADED, HashMap())
        initiate()

        (activity as MainActivity).showBackBtn()

        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Enter Lazypay OTP\n4 digit OTP"
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE

            // Focuses the OTP field so the opened keyboard types into it.
            requireView().findViewById<EditText>(R.id.lp_otp)?.requestFocus()

        requireView().findViewById<EditText>(R.id.lp_otp)?.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Any edit resets the field tint to gray, clearing the red tint set when an empty OTP
            // was submitted.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requireView().findViewById<EditText>(R.id.lp_otp).backgroundTintList = ColorStateList.valueOf(Color.GRAY)
            }

        })
        // 60000 ms total with 1000 ms ticks; if it runs out, the user is sent back to the payment
        // list.
        countDownTimer = object : CountDownTimer(60000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                // For example, millisUntilFinished = 59400 gives 59400 / 1000 = 59 and shows
                // "00:59 sec left". The full 60 is never shown because the first tick comes just
                // after the start.
                var text: String? = String.format("%02d", millisUntilFinished / 1000)
                requireView().findViewById<TextView>(R.id.lp_timer)?.text = "00:" + text + " sec left"

            }

            override fun onFinish() {
                // If the fragment is no longer attached, the MainActivity cast throws; the
                // exception is only logged.
                try {
                    (activity as MainActivity).changeFragment(PaymentList(),false,false,false)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }.start()
        // 10000 ms with 1000 ms ticks, e.g. 7300 left shows "Resend OTP in 07 sec"; onFinish
        // restores the label, turns it green and enables it.
        resendTimer = object : CountDownTimer(10000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                var text: String? = String.format("%02d", millisUntilFinished / 1000)
                requireView().findViewById<Button>(R.id.lp_resendOtp)?.text = "Resend OTP in " + text + " sec"

            }

            override fun onFinish() {
                requireView().findViewById<Button>(R.id.lp_resendOtp)?.text = "Resend OTP"
                requireView().findViewById<Button>(R.id.lp_resendOtp)?.setTextColor(resources.getColor(R.color.green))
                requireView().findViewById<Button>(R.id.lp_resendOtp)?.isEnabled = true

            }
        }.start()

        // Submit hides the keyboard, reads the OTP and, if it is non-empty, sends it for
        // validation; an empty field only turns the field tint red.
        requireView().findViewById<CircularProgressButton>(R.id.lp_submitOtp)?.setOnClickListener {

            val imm = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
            hideNavigation()
            userotp = requireView().findViewById<EditText>(R.id.lp_otp).text.toString()

            if (userotp != "") {

                // Both timers stop here so the 60 s timeout cannot navigate away while validation
                // is pending; the !! relies on initVariables having created them.
                countDownTimer!!.cancel()
                resendTimer!!.cancel()

                requireView().findViewById<CircularProgressButton>(R.id.lp_submitOtp).startAnimation()

                try {

                    // Example body: {"order_id":…, "user_id":phone, "pre_auth_amount":…,
                    // "payment_gateway":"lazypay", "data":{"pin":"1234"}}; the user id sent is the
                    // stored phone number.
                    val jb = JSONObject()
                    jb.put("order_id", orderId)
                    jb.put("user_id", phone)
                    jb.put("pre_auth_amount", preAuthAmt)
                    jb.put("payment_gateway", "lazypay")
                    val pinJson = JSONObject()
                    pinJson.put("pin", userotp)
                    jb.put("data", pinJson)
                    lazyPayModel.lazyPayValidate(jb)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                requireView().findViewById<EditText>(R.id.lp_otp).backgroundTintList = ColorStateList.valueOf(Color.RED)
            }
        }

        // Back logs a cancel event and returns to the payment list.
        activity?.findViewById<Button>(R.id.back_btn)?.setOnClickListener {
            EventLogger.addEvent(context!!, Event.LAZYPAY_LINK_CANCELLED, HashMap())
            (activity as MainActivity).changeFragment(PaymentList(), false, false, false)
        }

        // Resend swaps in a fresh instance of this fragment, whose initVariables sends a new
        // initiate request and starts new timers.
        requireView().findViewById<Button>(R.id.lp_resendOtp).setOnClickListener {
            (activity as MainActivity).changeFragment(lazyPayOtp(), false, false, false)

        }
    }

    /**
     * Same fields as the validate body but without the "data" PIN object.
     */
    private fun initiate() {

        hideNavigation()
        val jb = JSONObject()
        jb.put("user_id", phone)
        jb.put("order_id", orderId)
        jb.put("pre_auth_amount", preAuthAmt)
        jb.put("payment_gateway", "lazypay")
        paymentModel.lazyPayInitiate(jb)
    }

    /**
     * Sets immersive-sticky fullscreen flags; called again after keyboard and error changes.
     * Exceptions are only logged.
     */
    fun hideNavigation() {
        try {
            activity?.window?.decorView?.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The timers are cancelled so their callbacks cannot touch the view or switch fragments after
     * this fragment is destroyed. Any exception here is only logged, so super.onDestroy() still
     * runs.
     */
    override fun onDestroy() {
        try {
            // Only countDownTimer is also cleared to null; the other two are just cancelled.
            if (countDownTimer != null) {
                countDownTimer!!.cancel()
                countDownTimer = null
            }
            resendTimer?.cancel()
            errorTimer?.cancel()

            // requireView() throws if the view is already gone; the catch keeps super.onDestroy()
            // reachable.
            requireView().findViewById<CircularProgressButton>(R.id.lp_submitOtp)?.dispose()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    /**
     * This and the other empty callbacks below mean those model responses are ignored on this
     * screen.
     */
    override fun updateGetPaymentStatus(res: String?) {

    }

    override fun updateProcessPaymentResponse(res: String?) {

    }

    override fun showProgress(isCancelable: Boolean) {

    }

    override fun removeProgress() {

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }

    override fun updateSendPaymentResponse(res: String) {

    }

    override fun updateGetStoredCards(res: String?) {

    }

    override fun updateGetWalletAmtResponse(res: String) {

    }

    override fun updateCompletePaymentResponse(res: String?) {

    }

    /**
     * Status is compared as a string, ignoring case. "true" proceeds and "false" shows the error
     * screen; any other value does nothing. A missing status or non-JSON reply throws, and the
     * catch only logs it.
     */
    override fun updateLpValidate(res: String?) {

        try {

            val jb = JSONObject(res)
            if (jb.getString("status").equals("true", ignoreCase = true)) {

                // All view changes are posted to the UI thread via runOnUiThread; if the fragment
                // has no activity, nothing runs.
                activity?.runOnUiThread(Runnable {

                    EventLogger.addEvent(context!!, Event.LAZYPAY_LINK_SUCCESS, HashMap())
                    EventLogger.addEvent(context!!, Event.LAZYPAY_DEBIT_SUCCESS, HashMap())

                    requireView().findViewById<LinearLayout>(R.id.lp_loader).visibility = View.INVISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.lp_otp_layout).visibility = View.GONE
                    activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
                    requireView().findViewById<CircularProgressButton>(R.id.lp_submitOtp).stopAnimation()
                    requireView().findViewById<CircularProgressButton>(R.id.lp_submitOtp).visibility = View.INVISIBLE

                    imm.hideSoftInputFromWindow(requireView().windowToken, 0)
                    hideNavigation()
                    // The chosen gateway is reported before the screen switches to product
                    // picking.
                    paymentModel.sendPaymentGateway("lazypay")
                    (activity as MainActivity).changeFragment(PickProductFragment(),false,false,false)

                })

            } else if (jb.getString("status").equals("false", ignoreCase = true)) {

                handleNetworkError()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * org.json getBoolean accepts a JSON boolean or the strings "true"/"false"; any other value
     * throws and is only logged, leaving the loader showing.
     */
    override fun updateLpInitiate(res: String?) {

        try {
            val jbres = JSONObject(res)
            if (jbres.getBoolean("status")) {

                activity?.runOnUiThread(Runnable {

                    // Calling start() again resets the end time, so the 60 s window counts from
                    // when the OTP layout is revealed rather than from setup.
                    countDownTimer!!.start()
                    requireView().findViewById<RelativeLayout>(R.id.lp_otp_layout).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.lp_loader).visibility = View.INVISIBLE

                    activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
                })

            } else {
                handleNetworkError()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun updateLpEligibilty(res: String) {

    }

    override fun updateLpDebitAmt(res: String?) {

    }

    override fun handleLpDebitAmtError() {

    }

    override fun handleProcessPaymentError() {

    }

    /**
     * Shared failure path for a rejected initiate or validation: stops both timers, hides the
     * keyboard and toolbar, and shows the activity's error screen with a fixed message.
     */
    override fun handleNetworkError() {

        activity?.runOnUiThread(Runnable {

            countDownTimer!!.cancel()
            resendTimer!!.cancel()

            val imm = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
            hideNavigation()

            activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE

            (activity as MainActivity).showError()
            // Try-again is hidden, so the countdown below is the only way off the error screen.
            activity?.findViewById<Button>(R.id.error_tryagain)?.visibility   = View.INVISIBLE
            activity?.findViewById<TextView>(R.id.error_text1)?.text = "Unable to validate mobile number"
            activity?.findViewById<TextView>(R.id.error_text2)?.text = ""
            activity?.findViewById<ImageView>(R.id.error_img)?.background = resources.getDrawable(R.drawable.empty_verification_failed, null)
            // 4000 ms with 1000 ms ticks, e.g. 2900 left gives "02" and shows "Resetting in  00:
            // 02"; on finish the payment list is shown again.
            errorTimer = object : CountDownTimer(4000, 1000) {

                override fun onTick(millisUntilFinished: Long) {
                    var text: String? = String.format("%02d", millisUntilFinished / 1000)
                    activity?.findViewById<TextView>(R.id.error_timer)?.text = "Resetting in  00: ${text}"
                }

                override fun onFinish() {
                    (activity as MainActivity).changeFragment(PaymentList(), true, false, false)
                }
            }.start()
        })
    }

    /**
     * Layout inflated by BaseFragment for this screen.
     */
    override fun setLayoutId(): Int {
        return R.layout.fragment_lazypay_otp
    }

    /**
     * No base presenter; the models are wired to this fragment directly in initVariables.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }
}
