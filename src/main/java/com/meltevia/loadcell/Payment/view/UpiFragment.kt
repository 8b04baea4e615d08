/*
 * Shows a UPI QR code for the amount stored in shared preferences and waits for the payment to be
 * confirmed, logging analytics events keyed on the chosen UPI app. initVariables sets up the
 * toolbar and reads the stored values. It then builds four countdown timers, creates both models
 * and calls getPhonepeQR. That method encodes the stored QR string and calls setupUPI, which
 * starts UpiStatusTimer. A status result reaches updateGetPaymentStatus; on success it calls
 * completePayment, whose reply reaches updateCompletePaymentResponse and then upiPaymentSuccess,
 * which moves on to PickProductFragment. Error callbacks act only when status_timer equals 1, and
 * cancelTimers runs before each exit so no stale timer can navigate later.
 */
package com.meltevia.loadcell.Payment.view

import android.content.Context
import android.graphics.Bitmap
import android.os.CountDownTimer
import android.view.View
import android.view.inputmethod.InputMethodManager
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
import com.meltevia.loadcell.Utils.QRGenerator
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.loadcell.v2UI.view.MobileFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import java.text.DecimalFormat

import org.json.JSONObject

import timber.log.Timber

/**
 * Serves as the callback receiver for both PaytmModel and PaymentModel; only the QR, status,
 * completion and error callbacks do anything here, and the rest are left empty.
 */
class UpiFragment : BaseFragment(), PaytmPresenter, PaymentPresenter {
    /**
     * Parsed from "amount_to_debit" in initVariables; it feeds the toolbar heading, the VIP
     * threshold check and the timeout status payload.
     */
    internal var upiAmount: Double = 0.0
    lateinit var sp: SharedPreferenceHelper
    /**
     * Prints at most one decimal digit and drops a trailing zero, so 150.0 shows as "150" and
     * 12.34 as "12.3".
     */
    internal var df: DecimalFormat = DecimalFormat("###.#")

    internal lateinit var paytmModel: PaytmModel
    internal lateinit var paymentModel: PaymentModel

    /**
     * Holds the started UpiStatusTimer so that cancelTimers can stop status polling from any exit
     * path.
     */
    internal var upi_status_timer: CountDownTimer? = null
    internal var upiSuccessTimer: CountDownTimer? = null
    /**
     * Only read in this class; handleStatusError and handleUpiStatusError show anything only while
     * it equals 1.
     */
    internal var status_timer = 0
    internal var upiQrRetry = 0
    /**
     * Default 200, replaced in initVariables by the stored "vipThreshold".
     */
    private var threshold: Int = 200
    internal var isVipEnabled = false
    internal lateinit var phone: String
    internal var vipTimer: CountDownTimer? = null

    /**
     * A five second countdown that is started only from handleUpiStatusError and ends back on
     * PaymentList.
     */
    internal var timedOutTimer: CountDownTimer? = null

    /**
     * The order matters: timers and models must exist before getPhonepeQR runs, because setupUPI
     * and the error paths use them. Any exception, such as a non-numeric amount, stops the rest of
     * setup and only prints a stack trace.
     */
    override fun initVariables(view: View) {
        try {
            hideNavigation()

            requireActivity().findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
            (activity as MainActivity).showBackBtn()
            (activity as MainActivity).setToolbarSetting()
            requireActivity().findViewById<TextView>(R.id.toolbar_heading).visibility =
                View.VISIBLE
            requireActivity().findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
            requireActivity().findViewById<ImageView>(R.id.logo).visibility = View.GONE

            // Every key read below lives in the "Load_cell_data" preference file, which other
            // screens fill before this one opens.
            sp = SharedPreferenceHelper("Load_cell_data", context)

            // Timers are cancelled before leaving, so none of them can fire a second navigation
            // after the user has gone back to PaymentList.
            requireActivity().findViewById<Button>(R.id.back_btn).setOnClickListener {
                cancelTimers()
                (activity as MainActivity).changeFragment(
                    PaymentList(),
                    true,
                    false,
                    false
                )
            }


            when {
                // Any value other than the four names checked, including a missing one, is logged
                // as PhonePe; the same fallback is used for the logo and for every later event.
                sp.getString("payment_selected") == "googlepay" -> EventLogger.addEvent(
                    context!!, Event.GOOGLE_PAY_PAGE_LOADED, HashMap<String, Any>()
                )
                sp.getString("payment_selected") == "bhim" -> EventLogger.addEvent(
                    context!!, Event.BHIM_PAGE_LOADED, HashMap<String, Any>()
                )
                sp.getString("payment_selected") == "whatsapp" -> EventLogger.addEvent(
                    context!!, Event.WHATAPP_PAY_PAGE_LOADED, HashMap<String, Any>()
                )
                sp.getString("payment_selected") == "truecaller" -> EventLogger.addEvent(
                    context!!, Event.TRUECALLER_PAGE_LOADED, HashMap<String, Any>()
                )
                else -> EventLogger.addEvent(
                    context!!, Event.PHONEPE_PAGE_LOADED, HashMap<String, Any>()
                )
            }

            val dots = requireView().findViewById<LoadingDots>(R.id.paytm_loader)
            dots.visibility = View.VISIBLE

            // Clears the success flag from any earlier payment, so that upiPaymentSuccess and
            // upiSuccessTimer react only to this session's confirmation.
            sp.addBoolean("upi_debit_success", false)

            upiAmount = sp.getString("amount_to_debit").toDouble()
            activity?.findViewById<TextView>(R.id.toolbar_heading)?.text =
                "Pay ₹" + df.format(upiAmount) + " using UPI"

            phone = sp.getString("user_phone")

            threshold = sp.getInt("vipThreshold")
            // VIP mode is possible only when the amount is at or below the threshold: with a
            // threshold of 200, an amount of 250 gives false whatever the flag says, while 200
            // uses the stored flag.
            isVipEnabled = if (upiAmount > threshold) {
                false
            } else {
                sp.getBoolean("isVipEnabled")
            }

            // Counts down five seconds in one-second ticks, writing the remaining time into the
            // error screen's timer text.
            timedOutTimer = object : CountDownTimer(5000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    try {
                        // Integer division truncates, so 4300 ms left prints "04".
                        val seconds: String = String.format("%02d", millisUntilFinished / 1000)
                        activity?.findViewById<TextView>(R.id.error_timer).let {
                            it?.text = "00:$seconds sec left"
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                // Cancels the other timers, logs the app-specific timeout event, calls
                // updateOrderId on the model and returns to PaymentList; failures such as a
                // detached fragment are only printed.
                override fun onFinish() {
                    try {
                        cancelTimers()
                        val context = context!!
                        when {
                            sp.getString("payment_selected") == "googlepay" -> EventLogger.addEvent(
                                context,
                                Event.GOOGLE_PAY_TIMEOUT, HashMap<String, Any>()
                            )
                            sp.getString("payment_selected") == "bhim" -> EventLogger.addEvent(
                                context,
                                Event.BHIM_TIMEOUT, HashMap<String, Any>()
                            )
                            sp.getString("payment_selected") == "whatsapp" -> EventLogger.addEvent(
                                context,
                                Event.WHATAPP_PAY_TIMEOUT, HashMap<String, Any>()
                            )
                            sp.getString("payment_selected") == "truecaller" -> EventLogger.addEvent(
                                context,
                                Event.TRUECALLER_TIMEOUT, HashMap<String, Any>()
                            )
                            else -> EventLogger.addEvent(
                                context,
                                Event.PHONEPE_TIMEOUT, HashMap<String, Any>()
                            )
                        }
                        paytmModel.updateOrderId()
                        (activity as MainActivity).changeFragment(PaymentList(), true, false, false)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }

            // Counts down fifteen seconds; when it finishes it logs the same timeout events as
            // timedOutTimer but navigates to MobileFragment, passing false as the second argument.
            vipTimer = object : CountDownTimer(15000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    try {
                        val seconds: String = String.format("%02d", millisUntilFinished / 1000)
                        // requireView throws once the fragment's view is gone; the catch keeps a
                        // late tick from crashing.
                        requireView().findViewById<TextView>(R.id.vip_timer).let {
                            it?.text = "00:$seconds sec left"
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFinish() {
                    try {
                        cancelTimers()
                        val context = context!!
                        when {
                            sp.getString("payment_selected") == "googlepay" -> EventLogger.addEvent(
                                context,
                                Event.GOOGLE_PAY_TIMEOUT, HashMap<String, Any>()
                            )
                            sp.getString("payment_selected") == "bhim" -> EventLogger.addEvent(
                                context,
                                Event.BHIM_TIMEOUT, HashMap<String, Any>()
                            )
                            sp.getString("payment_selected") == "whatsapp" -> EventLogger.addEvent(
                                context,
                                Event.WHATAPP_PAY_TIMEOUT, HashMap<String, Any>()
                            )
                            sp.getString("payment_selected") == "truecaller" -> EventLogger.addEvent(
                                context,
                                Event.TRUECALLER_TIMEOUT, HashMap<String, Any>()
                            )
                            else -> EventLogger.addEvent(
                                context,
                                Event.PHONEPE_TIMEOUT, HashMap<String, Any>()
                            )
                        }
                        (activity as MainActivity).changeFragment(
                            MobileFragment(),
                            false,
                            false,
                            false
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            when {
                // The logo follows the same "payment_selected" key and the same PhonePe fallback
                // as the event logging.
                sp.getString("payment_selected") == "googlepay" -> {
                    requireView().findViewById<ImageView>(R.id.upi_logo).setImageDrawable(
                        resources.getDrawable(
                            R.drawable.ic_google_pay_or_tez,
                            null
                        )
                    )
                }
                sp.getString("payment_selected") == "bhim" -> {
                    requireView().findViewById<ImageView>(R.id.upi_logo).setImageDrawable(
                        resources.getDrawable(R.drawable.icon_bhim, null)
                    )
                }
                sp.getString("payment_selected") == "whatsapp" -> {
                    requireView().findViewById<ImageView>(R.id.upi_logo).setImageDrawable(
                        resources.getDrawable(R.drawable.ic_whatsapp, null)
                    )
                }
                sp.getString("payment_selected") == "truecaller" -> {
                    requireView().findViewById<ImageView>(R.id.upi_logo).setImageDrawable(
                        resources.getDrawable(R.drawable.ic_truecaller_logo, null)
                    )
                }
                else -> {
                    requireView().findViewById<ImageView>(R.id.upi_logo).setImageDrawable(
                        resources.getDrawable(R.drawable.icon_phonepe, null)
                    )
                }
            }

            // Five second countdown whose finish goes to PickProductFragment only if the success
            // flag was set; unlike the other timers, its callbacks have no try/catch.
            upiSuccessTimer = object : CountDownTimer(5000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val seconds: String = String.format("%02d", millisUntilFinished / 1000)
                    requireView().findViewById<TextView>(R.id.timed_out_timer).text =
                        "00:$seconds sec left"
                }

                override fun onFinish() {
                    cancelTimers()
                    if (sp.getBoolean("upi_debit_success")) {
                        (activity as MainActivity).changeFragment(
                            PickProductFragment(),
                            true,
                            false,
                            false
                        )
                    }
                }
            }

            // Both models report back to this fragment through the presenter interfaces, so they
            // must be created before any request is made.
            paytmModel = PaytmModel(view.context, this@UpiFragment)
            paymentModel = PaymentModel(view.context, this)
            // Called last so that the timers, models and preference values it depends on are
            // already in place.
            getPhonepeQR()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each timer is null-checked because a failure in initVariables can leave some of them
     * unassigned; cancelling a CountDownTimer that never started or already finished has no
     * effect.
     */
    fun cancelTimers() {
        try {
            upi_status_timer?.cancel()
            timedOutTimer?.cancel()
            upiSuccessTimer?.cancel()
            vipTimer?.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_upi
    }

    /**
     * No view presenter is attached; the two models work through the callbacks below.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    /**
     * Builds the QR image locally from the stored "upi_qr_image" text rather than by a request; an
     * empty stored value or any exception during encoding goes to the QR error path.
     */
    private fun getPhonepeQR() {
        try {
            if (sp.getString("upi_qr_image") != "") {
                val paytm_timer_text = requireView().findViewById<TextView>(R.id.paytm_timer_text)
                paytm_timer_text.visibility = View.VISIBLE

                val upiQrUrl = sp.getString("upi_qr_image").trim()
                // A null bitmap simply leaves the ImageView empty, and setupUPI still runs.
                val bitmap: Bitmap? = QRGenerator.encodeAsBitmap(upiQrUrl)
                requireView().findViewById<ImageView>(R.id.qr_image).setImageBitmap(bitmap)
                setupUPI()
            } else {
                handlUpiQRError("Unable to create QR, Try again later")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handlUpiQRError("Unable to create QR, Try again later")
        }
    }

    override fun updateQr(res: String?) {

    }

    /**
     * Logs the app-specific QR-generated event, shows the QR, hides the loader and starts status
     * polling for the configured timeout.
     */
    fun setupUPI() {
        try {
            when {
                sp.getString("payment_selected") == "googlepay" -> EventLogger.addEvent(
                    context!!, Event.GOOGLE_PAY_QR_GENERATED, HashMap<String, Any>()
                )
                sp.getString("payment_selected") == "bhim" -> EventLogger.addEvent(
                    context!!, Event.BHIM_QR_GENERATED, HashMap<String, Any>()
                )
                sp.getString("payment_selected") == "whatsapp" -> EventLogger.addEvent(
                    context!!, Event.WHATAPP_PAY_QR_GENERATED, HashMap<String, Any>()
                )
                sp.getString("payment_selected") == "truecaller" -> EventLogger.addEvent(
                    context!!, Event.TRUECALLER_QR_GENERATED, HashMap<String, Any>()
                )
                else -> EventLogger.addEvent(
                    context!!, Event.PHONEPE_QR_GENERATED, HashMap<String, Any>()
                )
            }

            requireView().findViewById<ImageView>(R.id.qr_image).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.wallet_otp_wrap).visibility =
                View.VISIBLE

            val dots = requireView().findViewById<LoadingDots>(R.id.paytm_loader)
            dots.visibility = View.GONE

            val obj = JSONObject()
            obj.put("order_id", sp.getString("order_id"))

            // The stored timeout is in minutes; outside 1..10 it falls back to two minutes.
            var qr_timeout_minute: Long = sp.getLong("qr_timeout")
            // The result is in milliseconds despite the variable's name: a stored 3 gives 180000,
            // while 0 or 12 gives the 120000 fallback.
            qr_timeout_minute = if (1 > qr_timeout_minute || 10 < qr_timeout_minute) {
                120000
            } else {
                qr_timeout_minute * 60000
            }

            // The same millisecond total is passed for both duration arguments, with a one-second
            // interval.
            upi_status_timer =
                UpiStatusTimer(this, qr_timeout_minute, qr_timeout_minute, 1000).start()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Sends amount, order id and the given status to the timeout endpoint; the amount goes out via
     * Double.toString, so 150.0 is sent as "150.0".
     */
    fun sendTimeoutStatus(status: String) {
        val jsonObject = JSONObject()
        jsonObject.put("amount", upiAmount.toString())
        jsonObject.put("orderId", sp.getString("order_id"))
        jsonObject.put("status", status)
        paytmModel.sendUpiPaymentStatusTimeout(jsonObject)
    }

    override fun updateGetWalletAmtResponse(res: String) {

    }

    override fun updateLpDebitAmt(res: String?) {

    }

    override fun updateSendPaymentResponse(res: String) {

    }

    override fun updateLpInitiate(res: String?) {

    }

    /**
     * A null or unparseable reply becomes an empty object and takes the error branch; "SUCCESS" is
     * compared case-insensitively, so "success" also counts.
     */
    override fun updateCompletePaymentResponse(res: String?) {
        var jsonObject: JSONObject
        jsonObject = try {
            JSONObject(res)
        } catch (e: Exception) {
            JSONObject()
        }
        if (jsonObject.has("status") && jsonObject.optString(
                "status",
                ""
            ).equals("SUCCESS", ignoreCase = true)
        ) {
            upiPaymentSuccess()
        } else {
            // Goes through handleStatusError, so the message is shown only while status_timer
            // equals 1.
            handleStatusError("Oops!! Unable to confirm your payment at the moment. If debited it will be refunded back.")
        }
    }

    /**
     * Timers are cancelled before the UI work is posted, so no timeout can navigate away in the
     * meantime; the event is logged on every call.
     */
    private fun upiPaymentSuccess() {
        cancelTimers()
        activity!!.runOnUiThread {
            when {
                sp.getString("payment_selected") == "googlepay" -> EventLogger.addEvent(
                    context!!, Event.GOOGLE_PAY_DEBIT_SUCCESS, HashMap<String, Any>()
                )
                sp.getString("payment_selected") == "bhim" -> EventLogger.addEvent(
                    context!!, Event.BHIM_DEBIT_SUCCESS, HashMap<String, Any>()
                )
                sp.getString("payment_selected") == "whatsapp" -> EventLogger.addEvent(
                    context!!, Event.WHATSAPP_DEBIT_SUCCESS, HashMap<String, Any>()
                )
                sp.getString("payment_selected") == "truecaller" -> EventLogger.addEvent(
                    context!!, Event.TRUECALLER_DEBIT_SUCCESS, HashMap<String, Any>()
                )
                else -> EventLogger.addEvent(
                    context!!, Event.PHONEPE_DEBIT_SUCCESS, HashMap<String, Any>()
                )
            }
            // The flag makes navigation happen once even if success is reported more than once.
            if (!sp.getBoolean("upi_debit_success")) {
                sp.addBoolean("upi_debit_success", true)
                val dots = requireView().findViewById<LoadingDots>(R.id.paytm_loader)
                dots.visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.wallet_otp_wrap).visibility =
                    View.GONE
                activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
                (activity as MainActivity).changeFragment(PickProductFragment(), true, false, false)
            }
        }
    }

    /**
     * activity!! throws if the fragment is already detached; otherwise QrErrorRunnable runs on the
     * UI thread.
     */
    override fun handlUpiQRError(error: String) {
        activity!!.runOnUiThread(QrErrorRunnable(this, error))

    }

    /**
     * A "success" status triggers completePayment whatever the value of status_timer; statuses not
     * listed, such as a pending one, are ignored. A missing "status" key or a bad body throws and
     * falls into the generic message.
     */
    override fun updateGetPaymentStatus(res: String?) {
        try {
            val response = JSONObject(res)
            val status = response.getString("status")
            if (status == "success") {
                // The method name "phonepe" is sent whatever the selected app; the reply comes
                // back through updateCompletePaymentResponse.
                paymentModel.completePayment("phonepe", JSONObject())
            } else if (status_timer == 1) {
                handleStatusError("Payment could not be confirmed. If debited it will be refunded back.")
            } else if (status == "failed") {
                handleStatusError("Payment could not be processed")
            } else if (status == "user_declined") {
                handleStatusError("Payment has been declined by you")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handleStatusError("Oops!! Unable to confirm your payment at the moment. If debited it will be refunded back.")
        }
    }

    /**
     * Errors arriving while status_timer is not 1 are dropped after the log line; when it is 1,
     * the display is handed to StatusErrorRunnable on the UI thread.
     */
    override fun handleStatusError(error: String) {
        try {
            Timber.e("handleStatusError")
            if (status_timer == 1) {
                activity!!.runOnUiThread(StatusErrorRunnable(this, error))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun handleNetworkError() {

    }

    override fun handleUpiRefundError(res: String?) {
    }

    override fun removeProgress() {

    }

    override fun showProgress(isCancelable: Boolean) {

    }

    override fun handleLpDebitAmtError() {

    }

    override fun updateStatus(res: String?) {

    }

    override fun getUpiStatus(res: String?) {

    }

    override fun handleProcessPaymentError() {

    }

    /**
     * Runs on the UI thread; if status_timer is 1 it shows the activity's error view with a
     * countdown back to PaymentList.
     */
    override fun handleUpiStatusError(error: String) {

        try {
            activity!!.runOnUiThread {
                if (status_timer == 1) {
                    cancelTimers()
                    (activity as MainActivity).showError()
                    // Started after cancelTimers because that call also cancels timedOutTimer; the
                    // reverse order would stop the countdown at once.
                    timedOutTimer!!.start()
                    // The error views belong to the activity; the safe calls skip any view that is
                    // not present.
                    activity?.findViewById<TextView>(R.id.error_text1).let {
                        it?.text = error
                    }
                    activity?.findViewById<TextView>(R.id.error_text2).let {
                        it?.visibility = View.INVISIBLE
                    }
                    activity?.findViewById<TextView>(R.id.error_timer).let {
                        it?.visibility = View.VISIBLE
                    }
                    // The retry button is hidden, so the countdown is the only way out of this
                    // error screen.
                    activity?.findViewById<Button>(R.id.error_tryagain).let {
                        it?.visibility = View.GONE
                    }
                    activity?.findViewById<ImageView>(R.id.error_img).let {
                        it?.background =
                            resources.getDrawable(R.drawable.empty_verification_failed, null)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun getUpiQRResponse(res: String?) {

    }

    override fun handleQrError(error: String) {

    }

    override fun updateLpEligibilty(res: String) {

    }

    override fun getUpiRefundResponse(res: String?) {

    }

    override fun updateProcessPaymentResponse(res: String?) {

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }

    override fun updateGetStoredCards(res: String?) {

    }

    /**
     * Hides the soft keyboard and sets sticky immersive flags; requireView needs the fragment's
     * view to exist, which is why it runs inside initVariables.
     */
    fun hideNavigation() {
        try {
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
            requireActivity().apply {
                window?.decorView?.apply { systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
