/*
 * Shows a Paytm QR code that was saved earlier in shared preferences as Base64 text, counts down
 * while polling the payment status, and moves to product selection once a paid status is
 * confirmed. When the QR is missing or the payment cannot be confirmed, it shows either a VIP
 * screen or an error screen. initVariables builds every timer and both models before paytmGetQr
 * runs, because that call and the callbacks it triggers use them. PaytmModel and PaymentModel
 * report back through the presenter methods here. The status_timer flag and the
 * paytm_debit_success preference decide whether an answer ends the flow and ensure the payment is
 * completed only once.
 */
package com.meltevia.loadcell.Payment.view

import android.content.Context
import android.graphics.BitmapFactory
import android.os.CountDownTimer
import android.util.Base64
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.graphics.Color
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.eyalbira.loadingdots.LoadingDots
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Payment.model.PaymentModel
import com.meltevia.loadcell.Payment.model.PaytmModel
import com.meltevia.loadcell.Payment.presenter.PaymentPresenter
import com.meltevia.loadcell.Payment.presenter.PaytmPresenter
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.loadcell.v2UI.view.MobileFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import com.shashank.sony.fancydialoglib.Animation
import com.shashank.sony.fancydialoglib.FancyAlertDialog
import com.shashank.sony.fancydialoglib.FancyAlertDialogListener
import com.shashank.sony.fancydialoglib.Icon

import java.text.DecimalFormat

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements both presenter interfaces so PaytmModel and PaymentModel can call back into this
 * fragment, and many of those callbacks are left empty here.
 */
class Paytm : BaseFragment(),PaytmPresenter,PaymentPresenter {
    /**
     * The main payment countdown, which stays null until setupPaytm creates and starts it after
     * the QR has been shown.
     */
    internal var paytm_status_timer: CountDownTimer? =null
    internal lateinit var paytmModel: PaytmModel
    internal lateinit var paymentModel: PaymentModel
    internal lateinit var phone: String
    lateinit var sp: SharedPreferenceHelper
    /**
     * Holds 0 while the countdown runs and 1 once it has finished or a paid status stopped it, and
     * handleStatusError and updateGetPaymentStatus both read it.
     */
    private var status_timer = 0
    internal var timedOutTimer: CountDownTimer? =null
    private var paytmSuccessTimer: CountDownTimer? =null
    private var paytmAmount = 0.0
    /**
     * Drops a trailing zero decimal, so 49.0 shows as "49" and 49.5 shows as "49.5" in the toolbar
     * heading.
     */
    private val df = DecimalFormat("###.#")
    private var paytmQrRetry = 0
    private var vipTimer: CountDownTimer? =null
    /**
     * Only a default, which initVariables replaces with the stored vipThreshold before
     * isVipEnabled is worked out.
     */
    private var threshold=200
    /**
     * When true, a failed QR or unconfirmed payment leads to the VIP screen instead of the error
     * screen.
     */
    private var isVipEnabled=false
    /**
     * Length in milliseconds given to timedOutTimer when initVariables builds it.
     */
    private var timeoutTime=5000L
    override fun setLayoutId(): Int = R.layout.paytm

    override fun setViewPresenter(): BaseViewPresenter? = null

    /**
     * Sets up the toolbar, reads the amount, phone and VIP settings from preferences, builds the
     * four timers and both models, then asks for the QR, and any exception stops the setup at that
     * point.
     */
    override fun initVariables(view: View) {
        try {
            hideNavigation()
            activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
            (activity!! as MainActivity).setToolbarSetting()
            activity!!.findViewById<Button>(R.id.back_btn).visibility = View.VISIBLE
            activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
            activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE

            // The back button asks for confirmation first, and the negative choice only closes the
            // dialog.
            activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    FancyAlertDialog.Builder(activity)
                        .setTitle("Cancel Payment?")
                        .setMessage("Are you sure you want to cancel this payment?")
                        .setNegativeBtnText("Cancel")
                        .setPositiveBtnBackground(Color.parseColor("#3C2562"))
                        .setPositiveBtnText("Yes")
                        .setNegativeBtnBackground(Color.parseColor("#FFA9A7A8"))
                        .setAnimation(Animation.POP)
                        .isCancellable(false)
                        .setIcon(R.drawable.error, Icon.Visible)
                        .setBackgroundColor(Color.parseColor("#3C2562"))
                        .OnNegativeClicked(object : FancyAlertDialogListener {
                            override fun OnClick() {
                            }
                        })
                        .OnPositiveClicked(object : FancyAlertDialogListener {
                            // Timers are cancelled before the fragment is replaced so that none of
                            // their callbacks fire against the old view, and the server is told
                            // the payment was cancelled before the user returns to the payment
                            // list.
                            override fun OnClick() {
                                try {
                                    EventLogger.addEvent(context!!, Event.PAYTM_BACK_PRESSED, HashMap())
                                    cancelTimers()
                                    hideNavigation()
                                    sendTimeoutStatus("cancelled")
                                    paytmModel.updateOrderId()
                                    (activity!! as MainActivity).changeFragment(PaymentList(), false, false, false)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }).build()
                } })
            sp = SharedPreferenceHelper("Load_cell_data", context)
            EventLogger.addEvent(context!!, Event.PAYTM_PAGE_LOADED, HashMap())
            requireView().findViewById<LoadingDots>(R.id.paytm_loader).visibility = View.VISIBLE
            // Resets the debit flag for this visit so the once-only guard in
            // updateGetPaymentStatus starts clear.
            sp.addBoolean("paytm_debit_success", false)
            // The amount is stored as text, and a value that is not numeric throws here, so the
            // outer catch skips the rest of the setup, including the QR request.
            paytmAmount = sp.getString("amount_to_debit").toDouble()
            activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Pay ₹" + df.format(paytmAmount) + " using paytm"
            phone = sp.getString("user_phone")
            threshold=sp.getInt("vipThreshold")
            // With an amount of 150 and a threshold of 200, VIP applies only if the stored
            // isVipEnabled flag is true, while an amount of 250 never qualifies.
            isVipEnabled=paytmAmount<=threshold&&sp.getBoolean("isVipEnabled")
            // Error-screen countdown, which updates error_timer each second and then returns to
            // the payment list after a Paytm timeout event is logged.
            timedOutTimer = object : CountDownTimer(timeoutTime, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    try {
                        // Pads the whole seconds left to two digits, so 4999 ms left becomes "04"
                        // and is shown as "00:04 sec left".
                        val sec = String.format("%02d", millisUntilFinished / 1000)
                        activity?.findViewById<TextView>(R.id.error_timer)?.text = "00:" + sec + " sec left"
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                override fun onFinish() {
                    try {
                        cancelTimers()
                        EventLogger.addEvent(context!!, Event.PAYTM_TIMEOUT, HashMap())
                        paytmModel.updateOrderId()
                        (activity!! as MainActivity).changeFragment(PaymentList(), true, false, false)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // Fifteen-second countdown for the VIP screen, and if it runs out the user is sent to
            // MobileFragment.
            vipTimer=object : CountDownTimer(15000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    try {
                        val sec = String.format("%02d", millisUntilFinished / 1000)
                        requireView().findViewById<TextView>(R.id.vip_timer)?.text = "00:" + sec + " sec left"
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                override fun onFinish() {
                    try {
                        cancelTimers()
                        EventLogger.addEvent(context!!, Event.PAYTM_TIMEOUT, HashMap())
                        (activity!! as MainActivity).changeFragment(MobileFragment(), false, false, false)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // On finish it stops the status countdown and moves to product selection only if
            // paytm_debit_success has been set in preferences.
            paytmSuccessTimer= object : CountDownTimer(5000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val sec = String.format("%02d",(millisUntilFinished / 1000))
                    requireView().findViewById<TextView>(R.id.timed_out_timer).text = "00:" + sec + " sec left"
                }

                override fun onFinish() {
                    paytm_status_timer!!.cancel()
                    if (sp.getBoolean("paytm_debit_success")) {
                        cancelTimers()
                        (activity!! as MainActivity).changeFragment(PickProductFragment(),true,false,false)
                    }
                }
            }
            // The models are created last because paytmGetQr, setupPaytm and the callbacks they
            // lead to all rely on them.
            paytmModel  = PaytmModel(view.context, this)
            paymentModel = PaymentModel(view.context, this)
            paytmGetQr()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Uses safe calls, so timers that were never built are skipped, and it is called before every
     * page change and error screen.
     */
    private fun cancelTimers() {
        try {
            paytm_status_timer?.cancel()
            timedOutTimer?.cancel()
            paytmSuccessTimer?.cancel()
            vipTimer?.cancel()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }
    /**
     * An empty stored image counts as no QR and goes straight to handleQrError, and a Base64
     * string that cannot be decoded throws into the catch, so no countdown starts.
     */
    private fun paytmGetQr() {
        try {
            if (sp.getString("qr_image") != "") {
                requireView().findViewById<TextView>(R.id.paytm_timer_text).visibility = View.VISIBLE
                val decodedString = Base64.decode(sp.getString("qr_image"), Base64.DEFAULT)
                // BitmapFactory returns null for bytes it cannot decode, which leaves the image
                // view empty while the countdown still starts.
                val decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
                requireView().findViewById<ImageView>(R.id.qr_image).setImageBitmap(decodedByte)
                setupPaytm()
            } else {
                handleQrError("Network error, Try later")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Shows the QR and the wallet layout, hides the loader, and starts the status countdown whose
     * ticks drive the polling.
     */
    fun setupPaytm() {
        try {
            requireView().findViewById<ImageView>(R.id.qr_image).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.wallet_otp_wrap).visibility = View.VISIBLE
            requireView().findViewById<LoadingDots>(R.id.paytm_loader).visibility = View.GONE
            var timerLength: Long = 0
            // paytm_timeout is given in minutes; outside 1..10 the default of two minutes is used
            val paytmTimer = sp.getLong("paytm_timeout")
            if (paytmTimer in 1..10) {
                // For example, a stored value of 3 gives 3 × 60 × 1000 = 180000 ms.
                timerLength = paytmTimer * 60 * 1000
            } else {
                timerLength = (120 * 1000).toLong()
            }
            paytm_status_timer = object : CountDownTimer(timerLength, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    if (requireView().findViewById<TextView>(R.id.paytm_timer_text) != null) {
                        // With the default two minutes, the first tick shows about "119 sec left".
                        requireView().findViewById<TextView>(R.id.paytm_timer_text).text = "" + millisUntilFinished / 1000 + " sec left"
                        val counter = millisUntilFinished / 1000
                        // poll the payment status every 10 seconds
                        if (counter > 0) {
                            // With a two-minute timer, polls go out at 110, 100, and so on down to
                            // 10 seconds left, and 0 is skipped because onFinish makes the last
                            // check.
                            if (counter % 10 == 0L) {
                                paymentModel.getPaymentStatus("paytm", JSONObject())
                            }
                        }
                    }
                }
                override fun onFinish() {
                    // The flag is set before the last poll so that a negative answer or an error
                    // from it now reaches the user instead of being ignored.
                    status_timer = 1
                    if (requireView().findViewById<TextView>(R.id.paytm_timer_text) != null) {
                        requireView().findViewById<TextView>(R.id.paytm_timer_text).text = "Checking Payment Status"
                        paymentModel.getPaymentStatus("paytm", JSONObject())
                    }
                }
            }.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Hides the keyboard and sets sticky immersive full-screen flags, and it is called again after
     * the dialog and on errors to hide the bars again.
     */
    private fun hideNavigation() {
        try {
            val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(requireView().windowToken, 0)
            activity?.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on the UI thread through runOnUiThread, stops every timer, and then shows the VIP
     * screen or the QR error screen.
     */
    override fun handleQrError(error: String) {
        activity!!.runOnUiThread {
            try {
                hideNavigation()
                cancelTimers()
                // On the VIP screen, cancel returns to MobileFragment, while proceed stores
                // vip_proceed as true and opens product selection, and doing nothing lets vipTimer
                // move to MobileFragment after 15 seconds.
                if (isVipEnabled) {
                    requireView().findViewById<RelativeLayout>(R.id.wallet_otp_wrap).visibility =View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.paytm_timedout_layout).visibility =View.VISIBLE
                    activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
                    vipTimer?.start()
                    requireView().findViewById<Button>(R.id.cancel_vip).setOnClickListener(object : View.OnClickListener { override fun onClick(v: View) {
                        cancelTimers()
                        EventLogger.addEvent(context!!, Event.PAYTM_VIP_CANCEL_PRESSED, HashMap())
                        (activity!! as MainActivity).changeFragment(MobileFragment(), false, false, false)
                    } })
                    requireView().findViewById<Button>(R.id.vip_proceed).setOnClickListener(object : View.OnClickListener { override fun onClick(v: View) {
                        cancelTimers()
                        EventLogger.addEvent(context!!, Event.PAYTM_VIP_PROCEED_PRESSED, HashMap())
                        sp.addBoolean("vip_proceed", true)
                        (activity!! as MainActivity).changeFragment(PickProductFragment(), true, false, false)
                    }})
                }else{
                    (activity!! as MainActivity).showError()
                    timeoutTime=5000L
                    timedOutTimer!!.start()
                    activity?.findViewById<TextView>(R.id.error_text1)?.text = "Unable to generate Paytm QR. Please try again later."
                    activity?.findViewById<TextView>(R.id.error_text2)?.visibility = View.INVISIBLE
                    activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE
                    activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.GONE
                    activity?.findViewById<ImageView>(R.id.error_img)?.setBackground(resources.getDrawable(R.drawable.empty_verification_failed, null))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun handleStatusError(error: String) {

        // Acts only after the countdown has finished or a paid status stopped it (status_timer is
        // 1). Errors arriving earlier, including from the periodic polls, are dropped.
        if (status_timer == 1) {
            activity!!.runOnUiThread {
                try {
                    // Before either screen is shown, the server is sent a "timeout" status for the
                    // current order and amount.
                    cancelTimers()
                    sendTimeoutStatus("timeout")
                    if (isVipEnabled) {
                        requireView().findViewById<RelativeLayout>(R.id.wallet_otp_wrap).visibility =View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.paytm_timedout_layout).visibility =View.VISIBLE
                        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
                        vipTimer?.start()
                        requireView().findViewById<Button>(R.id.cancel_vip).setOnClickListener(object : View.OnClickListener { override fun onClick(v: View) {
                            cancelTimers()
                            EventLogger.addEvent(context!!, Event.PAYTM_VIP_CANCEL_PRESSED, HashMap())
                            (activity!! as MainActivity).changeFragment(MobileFragment(), false, false, false)
                        } })
                        requireView().findViewById<Button>(R.id.vip_proceed).setOnClickListener(object : View.OnClickListener { override fun onClick(v: View) {
                            cancelTimers()
                            EventLogger.addEvent(context!!, Event.PAYTM_VIP_PROCEED_PRESSED, HashMap())
                            sp.addBoolean("vip_proceed", true)
                            (activity!! as MainActivity).changeFragment(PickProductFragment(), true, false, false)
                        }})
                    }else{
                        (activity!! as MainActivity).showError()
                        timedOutTimer!!.start()
                        // Unlike the QR error, this shows the message the caller passed in.
                        activity?.findViewById<TextView>(R.id.error_text1)?.text = error
                        activity?.findViewById<TextView>(R.id.error_text2)?.visibility = View.INVISIBLE
                        activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE
                        activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.GONE
                        activity?.findViewById<ImageView>(R.id.error_img)?.setBackground(resources.getDrawable(R.drawable.empty_verification_failed, null))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Starts the leave-page countdown even if building the screen failed, so the
                    // user is not left stuck on this page.
                    timedOutTimer!!.start()
                }
            }
        }
    }

    override fun removeProgress() {
    }

    override fun showProgress(cancellable: Boolean) {
    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, typeSuccess: Boolean) {
    }

    override fun updateQr(res: String?) {
    }

    override fun updateSendPaymentResponse(res: String) {
    }

    override fun updateProcessPaymentResponse(res: String?) {
    }

    override fun updateGetWalletAmtResponse(res: String) {
    }

    override fun updateLpEligibilty(res: String) {
    }

    override fun updateLpInitiate(res: String?) {
    }

    override fun updateLpDebitAmt(res: String?) {
    }

    override fun updateGetStoredCards(res: String?) {
    }

    override fun updateStatus(res: String?) {
    }

    override fun handlUpiQRError(error: String) {
    }

    override fun getUpiQRResponse(res: String?) {
    }

    override fun handleUpiStatusError(error: String) {
    }

    override fun getUpiStatus(res: String?) {
    }

    /**
     * A response that cannot be parsed is treated as an empty object, so it falls to the error
     * path, and the status match ignores case, so "success" also counts as a success.
     */
    override fun updateCompletePaymentResponse(res: String?) {
        val obj = try {
            JSONObject(res)
        } catch (ex: Exception) {
            JSONObject()
        }
        if (obj.has("status") && obj.optString("status").equals("SUCCESS", true)) {
            paytmPaymentSuccess()
        } else {
            handleStatusError("Oops!! Unable to confirm your payment at the moment. If debited it will be refunded back.")
        }
    }

    /**
     * Logs the debit event, hides the payment views, stops every timer and opens product
     * selection, all on the UI thread.
     */
    private fun paytmPaymentSuccess() {
        activity!!.runOnUiThread {
            EventLogger.addEvent(context!!, Event.PAYTM_DEBIT_SUCCESS, HashMap())
            requireView().findViewById<LoadingDots>(R.id.paytm_loader).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.wallet_otp_wrap).visibility = View.GONE
            activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
            cancelTimers()
            (activity!! as MainActivity).changeFragment(PickProductFragment(),true,false,false)
        }

    }

    /**
     * A malformed response or a missing or non-boolean status throws into the catch, and the
     * resulting error only shows if the countdown is already over.
     */
    override fun updateGetPaymentStatus(res: String?) {
        try {
            val obj = JSONObject(res)
                if (obj.getBoolean("status")) {
                // Stops the countdown so neither further polls nor its onFinish check run; it is
                // over, so a failed completion shows its error.
                paytm_status_timer!!.cancel()
                status_timer = 1
                // If overlapping polls both return true, only the first one sets the flag and
                // calls completePayment, and later ones skip it.
                if (!sp.getBoolean("paytm_debit_success")) {
                    sp.addBoolean("paytm_debit_success", true)
                    paymentModel.completePayment("paytm", JSONObject())
                }
            } else {
                // A negative answer during the countdown is ignored so polling can continue, and
                // only a negative answer to the last check reports a timeout.
                if (status_timer == 1) {
                    handleStatusError("Payment timed out! If debited it will be refunded back.")
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
             handleStatusError("Oops!! Unable to confirm your payment at the moment. If debited it will be refunded back.")
        }
    }

    /**
     * Goes through handleStatusError, so a network failure is shown only after the countdown has
     * ended.
     */
    override fun handleNetworkError() {
        handleStatusError("Oops!! Unable to confirm your payment at the moment. If debited it will be refunded back.")
    }

    override fun handleProcessPaymentError() {
    }

    override fun getUpiRefundResponse(res: String?) {
    }

    override fun handleUpiRefundError(error: String?) {
    }

    override fun handleLpDebitAmtError() {
    }

    /**
     * Sends a list with one transaction holding the amount as Double text (for example "49.0"),
     * the stored order id and the given status, which is "cancelled" from the back button and
     * "timeout" from handleStatusError.
     */
    private fun sendTimeoutStatus(status: String) {
        val transactions = JSONArray()
        val transaction = JSONObject()
        transaction.put("amount", paytmAmount.toString())
        transaction.put("orderId", sp.getString("order_id"))
        transaction.put("status", status)
        transactions.put(transaction)
        paytmModel.sendPaytmTimeoutStatus(transactions)
    }
}
