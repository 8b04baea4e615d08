/*
 * Runs a card tap payment screen. At setup it loads the amount to debit from shared preferences,
 * shows it in the toolbar and starts a 60 second countdown while the model reads the card. Read
 * results come back through the presenter callbacks. A failed read is retried while more than 10
 * seconds remain. A good read sends the order, card, phone, amount and stored initiate data to the
 * model's eligibility check. Success opens PickProductFragment, and any failure or timeout goes
 * through showError. Both timers are kept in fields so that cancelTimers, the back dialog and
 * onDestroyView can stop them.
 */
package com.meltevia.loadcell.ScanCard.view

import android.graphics.Color
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.ScanCard.model.ScanCardModel
import com.meltevia.loadcell.ScanCard.presenter.ScanCardPresenter
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.Payment.view.PaymentList
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import com.shashank.sony.fancydialoglib.Animation
import com.shashank.sony.fancydialoglib.FancyAlertDialog
import com.shashank.sony.fancydialoglib.FancyAlertDialogListener
import com.shashank.sony.fancydialoglib.Icon
import java.text.DecimalFormat
import java.util.HashMap
import org.json.JSONObject
import pl.droidsonroids.gif.GifImageView

class ScanCardFragment : BaseFragment(), ScanCardPresenter {

    /**
     * Reset countdown started by showError; it stays null until the first error.
     */
    var errorTimer: CountDownTimer? = null

    /**
     * Whole seconds left on the scan countdown, updated on each tick; the read callbacks retry
     * only while it is above 10.
     */
    private var timeRemaining: Int = 60

    var countDownTimer: CountDownTimer? = null

    /**
     * Set to false at setup; verify navigates only when it is true.
     */
    private var isCardVerified: Boolean = false

    /**
     * Assigned in initVariables; ErrorCountDownTimer reads tab_config through it, so it must be
     * set before that timer finishes.
     */
    lateinit var sp: SharedPreferenceHelper

    /**
     * Card number from the last good read, shown in the loader text by checkEligibility.
     */
    private var cardNumber: String = ""

    private var scanCardAmount: Double = 0.0

    /**
     * Drops a zero fraction and keeps at most one decimal: 150.0 shows as 150, and 12.34 shows as
     * 12.3.
     */
    internal var df = DecimalFormat("###.#")

    private lateinit var scanCardModel: ScanCardModel

    /**
     * The safe calls skip a timer that is still null, so this can run before either timer exists.
     */
    internal fun cancelTimers() {
        try {
            errorTimer?.cancel()
            countDownTimer?.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the tap animation, scan layout and timer, hides the loader, then starts the card read
     * and the 60 second countdown; later reads are restarted through readCard directly.
     */
    private fun startScan() {
        activity?.runOnUiThread {
            requireView().findViewById<GifImageView>(R.id.tapCardGif).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.scanLayout).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.scanLoader).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.scanTimer).visibility = View.VISIBLE
            scanCardModel.readCard()
            countDownTimer?.start()
        }
    }

    // Sticky immersive mode: hides the navigation and status bars
    internal fun hideNavigation() {
        this.activity?.window?.decorView?.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    /**
     * Configures the toolbar, wires the back button to a confirm dialog, builds the scan
     * countdown, loads the amount and then starts scanning; sp must be assigned before the amount
     * is read.
     */
    override fun initVariables(view: View) {
        hideNavigation()
        (activity!!.findViewById<View>(R.id.toolbar_wrap)).visibility = View.VISIBLE
        (activity!! as MainActivity).showBackBtn()
        (activity!!.findViewById<TextView>(R.id.toolbar_heading)).visibility = View.VISIBLE
        (activity!!.findViewById<RelativeLayout>(R.id.cart_card)).visibility = View.GONE
        (activity!!.findViewById<ImageView>(R.id.logo)).visibility = View.GONE

        activity!!.findViewById<View>(R.id.back_btn).setOnClickListener {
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
                            // Declining only re-applies immersive mode; the scan and its countdown
                            // keep running.
                            hideNavigation()
                        }
                    })
                    .OnPositiveClicked(object : FancyAlertDialogListener {
                        // Confirming logs the back and cancel events, stops both timers, asks the
                        // model to update the order id and returns to PaymentList; any exception
                        // is printed and the screen stays.
                        override fun OnClick() = try {
                            EventLogger.addEvent(this@ScanCardFragment.context!!,
                                    Event.QWIKCILVER_BACK_PRESSED, HashMap())
                            EventLogger.addEvent(this@ScanCardFragment.context!!,
                                    Event.QWIKCILVER_CANCELLED, HashMap())
                            cancelTimers()
                            hideNavigation()
                            scanCardModel.updateOrderId()
                            (activity!! as MainActivity).changeFragment(PaymentList(), false, false, false)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    })
                    .build()
        }

        EventLogger.addEvent(this@ScanCardFragment.context!!,
                Event.QWIKCILVER_PAGE_LOADED, HashMap())
        this.sp = SharedPreferenceHelper("Load_cell_data", this.context)
        scanCardModel = ScanCardModel(view.context, this)

        // 60000 ms with 1000 ms ticks, so about 60 ticks, each updating timeRemaining and the scan
        // timer text.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val timeCounter: String = "%02d".format(millisUntilFinished/1000)
                // The padded string parses back to an int; for example, 45900 ms gives 45.
                timeRemaining = timeCounter.toInt()
                requireView().findViewById<TextView>(R.id.scanTimer).text = "Tap you card within 00: $timeCounter"
            }

            // A timeout logs an event and starts the error reset countdown.
            override fun onFinish() {
                EventLogger.addEvent(
                        this@ScanCardFragment.context!!, Event.QWIKCILVER_TIMEOUT, HashMap())
                showError("Sorry, we are unable to process your card.");
            }
        }

        scanCardAmount = sp.getString("amount_to_debit").toDouble()
        (activity!!.findViewById<TextView>(R.id.toolbar_heading)).text =
                "Pay ₹${df.format(scanCardAmount)} by tapping your card"
        isCardVerified = false
        startScan()
    }

    override fun setLayoutId(): Int {
            return R.layout.fragment_scan_card
        }

        override fun setViewPresenter(): BaseViewPresenter? {
            return null
        }

        override fun showProgress(isCancelable: Boolean) {
        }

        override fun removeProgress() {
        }

        override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
        }

        override fun updateQwikcilverInitiate(response: String) {
        }

        /**
         * Runs on the UI thread. A true status with both cardNumber and tid builds the eligibility
         * request and switches to the loader. A false status retries readCard while more than 10
         * seconds remain; otherwise it shows the response message or a default. A parse error
         * follows the same retry rule.
         */
        override fun updateQwikcilverCardRead(response: String) {
            activity!!.runOnUiThread {
                try {
                    Log.d("QwikcilverCardRead", "res: $response")
                    val json = JSONObject(response)
                    // getBoolean throws when status is absent, which leads to the catch block and
                    // its retry rule.
                    if(response != "" && json.getBoolean("status")){
                        val data = json.optJSONObject("data")
                        cardNumber = data.optString("cardNumber")
                        val tid = data.optString("tid")
                        if(cardNumber != "" && tid != "") {
                            val jObj = JSONObject()
                            jObj.put("order_id", sp.getString("order_id"))
                            jObj.put("tid", tid)
                            jObj.put("cardNumber", cardNumber)
                            jObj.put("mobile", sp.getString("user_phone"))
                            jObj.put("amount", scanCardAmount)
                            // The stored initiate data must be valid JSON; otherwise parsing
                            // throws and the catch block retries or shows an error.
                            jObj.put("ApiWebProperties", JSONObject(sp.getString("qwikcilver_initiate_data")))
                            scanCardModel.qwikcilverEligibility(jObj.toString())
                            // The eligibility request is sent before the loader appears; its
                            // answer arrives in the eligibility callback below.
                            checkEligibility()
                        }else {
                            showError("Unable to read card data.Please try again later.")
                        }
                    } else {
                        // Example: a failure with 25 seconds left retries the read, while a
                        // failure with 8 seconds left shows an error instead.
                        if (timeRemaining > 10) {
                            scanCardModel.readCard()
                        } else {
                            val msg = json.optString("message")
                            if(msg != ""){
                                showError(msg)
                            }else {
                                showError("Error Reading card. Please try again later.")
                            }
                        }
                    }
                }catch (e: Exception){
                    e.printStackTrace()
                    if (timeRemaining > 10) {
                        scanCardModel.readCard()
                    } else {
                        showError("Error Reading card. Please try again later.")
                    }
                }
            }
        }

        /**
         * A transport error on the read follows the same retry-or-error rule, based on
         * timeRemaining.
         */
        override fun handleQwikcilverCardReadError() {
            activity!!.runOnUiThread {
                if (timeRemaining > 10) {
                    scanCardModel.readCard()
                } else {
                    showError("Error Reading card. Please try again later.")
                }
            }
        }

        /**
         * On success it stops both timers and opens PickProductFragment; otherwise the response
         * message, or a default, starts the error countdown.
         */
        override fun updateQwikcilverEligibility(response: String) {
            activity!!.runOnUiThread {
                try{
                    Log.d("QwikcilverEligibility", "res: $response")
                    val json = JSONObject(response)
                    if(response != "" && json.getBoolean("success")){
                        cancelTimers()
                        (activity!! as MainActivity).changeFragment(PickProductFragment(), true, false, false)
                    } else {
                        val msg = json.optString("message")
                        if(msg != ""){
                            showError(msg)
                        }else {
                            showError("Card validation failed. Please try again later.")
                        }
                    }
                }catch (e: Exception){
                    e.printStackTrace()
                    showError("Card validation failed. Please try again later.")
                }
            }
        }

        override fun handleQwikcilverEligibilityError() {
            showError("Card validation failed. Please try again later.")
        }

        /**
         * Hides the toolbar and scan views and shows the loader with the card number; the scan
         * countdown keeps running until a result or an error cancels it.
         */
        private fun checkEligibility(){
            activity!!.runOnUiThread {
                activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.scanLayout).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.scanLoader).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.scanTimer).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.loader_text).text = "Validating and check balance on card number :${this.cardNumber} "
            }
        }

        // Stops the scan timer and starts the countdown that resets the flow
        private fun showError(msg: String){
            activity!!.runOnUiThread {
                Log.d("ScanCardError", msg)
                // Cancelling the scan countdown stops its onFinish from calling showError a second
                // time.
                countDownTimer?.cancel()
                // Ten seconds with one second ticks before ErrorCountDownTimer resets the flow.
                errorTimer = ErrorCountDownTimer(this, 10000, 1000)
                errorTimer?.start()
            }
        }

        /**
         * Navigates to PickProductFragment only when isCardVerified is true, and returns false in
         * both cases.
         */
        private fun verify(): Boolean {
            if (isCardVerified) {
                countDownTimer?.cancel()
                (activity!! as MainActivity).changeFragment(PickProductFragment(), false, false, false)
            }
            return false
        }

        override fun onDestroyView() {
            // Both the scan timer and the error reset countdown are cancelled here.
            cancelTimers()
            super.onDestroyView()
        }
    }
