/*
 * Shows a sectioned list of payment methods, sends the chosen one to a gateway request, and moves
 * to the next screen when the response arrives. Everything starts in initVariables, which must run
 * first because it assigns the lateinit sp and paymentModel. The method list comes from the
 * "active_payment_gateway" JSON in shared preferences: getPaymentList parses it into payments,
 * setUpPayment turns active entries into Payment rows per section, and setUpAdapter attaches the
 * sections to the RecyclerView. A tapped row calls proceedtoPay, which writes payment_type and
 * payment_selected to preferences and calls paymentModel; the update* callbacks read those keys
 * back to choose the next fragment. Several CountDownTimers handle the page timeout, eligibility
 * polling and error display, and cancelTimers stops them before every fragment change.
 */
package com.meltevia.loadcell.Payment.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.CountDownTimer
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Payment.model.PaymentModel
import com.meltevia.loadcell.Payment.presenter.PaymentPresenter
import com.meltevia.loadcell.Pojos.PaymentLists
import com.meltevia.loadcell.Pojos.Payments
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.loadcell.v2UI.view.MobileFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

import java.text.DecimalFormat

import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

class PaymentList : BaseFragment(), PaymentPresenter {

    /**
     * Reloaded from the user_phone preference each time setUpPayment runs.
     */
    internal lateinit var phone: String
    /**
     * Created in initVariables with this fragment as its presenter, so its results come back
     * through the update* and handle* overrides below.
     */
    internal lateinit var paymentModel: PaymentModel
    /**
     * Preference store named "Load_cell_data". It supplies the gateway config, eligibility flags
     * and amounts, and it is where the current selection is written for the callbacks to read.
     */
    lateinit var sp: SharedPreferenceHelper
    /**
     * Page timeout of 90 s. It restarts whenever the PaymentList preference is found true, and on
     * finish it leaves for MobileFragment.
     */
    internal var payment_timer: CountDownTimer? = null
    internal var lp_transaction_timer: CountDownTimer? = null
    internal var ola_transaction_timer: CountDownTimer? = null
    /**
     * Error-display timer shared by handleNetworkError and handleOlaLinkFail. It is non-null only
     * while an error is showing, and handleNetworkError relies on that null check so it does not
     * stack errors.
     */
    internal var errorTimer: CountDownTimer? = null
    private var ErrorTimer: CountDownTimer? = null
    /**
     * Set by handlePaymentNotFound. After 5 s it leaves for SetupFragment.
     */
    internal var timedOutTimer: CountDownTimer? = null
    /**
     * Cart price plus any amount owed on the wallet. Computed once in initVariables and shown in
     * amount_payable_tv.
     */
    internal var totalAmount = 0.0
    /**
     * Formats with no grouping and at most one decimal place. For example, 99.0 becomes "99" and
     * 12.34 becomes "12.3".
     */
    internal var df = DecimalFormat("###.#")
    /**
     * Radio button of the last tapped row. Unchecking it before checking a new one keeps only one
     * row shown as selected across all sections.
     */
    internal var lastCheckedRB: RadioButton? = null
    /**
     * Holds the rows of the section being built. It is swapped for a new list after each section
     * is added to the adapter.
     */
    internal var paymentlist: ArrayList<Payment> = ArrayList()
    /**
     * Sections parsed from the gateway config, each with a header and its raw Payments entries.
     */
    private var payments = ArrayList<PaymentLists>()
    private var adapter: SectionedRecyclerViewAdapter? = null
    /**
     * One-shot 2 s timer whose finish calls doPoll. It is started only from setUpAdapter and
     * doPoll, and only while an eligibility check is still pending.
     */
    internal var eligibilityTimer: CountDownTimer? = null
    /**
     * Becomes true once the user_lp_eligibility preference holds an answer, or when no active
     * LazyPay row exists. While false, polling continues.
     */
    private var lpEligibleCheck = false
    /**
     * Pending flag for Ola eligibility. setUpPayment always sets it true at the end of a build.
     */
    private var olaEligibleCheck = false
    /**
     * Parsed from wallet_balance, or 0.0 if the value is not a number. A negative value means
     * money is owed.
     */
    internal var walletBalance = 0.0
    /**
     * Amount owed, as a positive number. For example, a balance of -20 gives 20 and a balance of
     * 15 gives 0.
     */
    private var pendingAmt = 0.0
    /**
     * Value 100 means nothing is prefilled. Any other value is typed into the add_money field by
     * setAddMoneyLayout.
     */
    internal var index = 100
    /**
     * Parsed from calculated_price in initVariables.
     */
    private var cartAmount = 0.0
    internal var selectedpay = ""

    override fun setLayoutId(): Int {
        return R.layout.fragment_payment_list
    }

    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    /**
     * Prepares the toolbar and fullscreen mode, loads preferences and the model, and starts the
     * page timer. It then may start the camera, computes the payable amount and builds the list.
     * sp is assigned before either timer can fire or setUpPayment reads it.
     */
    override fun initVariables(view: View) {

        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        (activity!! as MainActivity).setToolbarSetting()
        (activity!! as MainActivity).showBackBtn()
        activity?.findViewById<TextView>(R.id.toolbar_heading)?.let {
            it.visibility = View.VISIBLE
        }

        activity?.findViewById<TextView>(R.id.toolbar_heading)?.let {
            it.text = getString(R.string.payment_method_text)
        }

        activity?.findViewById<ImageView>(R.id.logo)?.let {
            it.visibility = View.GONE
        }

        activity?.findViewById<RelativeLayout>(R.id.cart_card)?.let {
            it.visibility = View.GONE
        }

        // Hides the keyboard and puts the window into sticky immersive fullscreen.
        hideNavigation()

        sp = SharedPreferenceHelper("Load_cell_data", context)
        // Each visit starts with amount_to_debit at "0". proceedtoPay overwrites it with the
        // add_money text when a method is chosen.
        sp.addString("amount_to_debit", "0")

        paymentModel = PaymentModel(view.context, this)

        // Records that the payment page was shown.
        EventLogger.addEvent(this.context!!, Event.PAYMENT_PAGE_LOADED, HashMap())

        // 90,000 ms counted in 1,000 ms ticks. On finish it stops every timer, logs the timeout
        // and replaces this screen with MobileFragment.
        payment_timer = object : CountDownTimer(90000, 1000) {  //90 sec timeout
            override fun onFinish() {
                cancelTimers()
                EventLogger.addEvent(this@PaymentList.context!!, Event.PAYMENT_TIMEOUT, HashMap())
                try {
                    val jObj = JSONObject(sp.getString("tab_config"))
                } catch (e: Exception) {
                    val jObj = JSONObject()
                }
                // The timer can outlive the fragment's attachment, so navigation happens only
                // while an activity is present.
                if (activity != null) {
                    (activity!! as MainActivity).changeFragment(MobileFragment(), false, false, false)
                }

            }

            // Checked every second. When the PaymentList preference is true, the countdown
            // restarts from 90 s and the flag is cleared, so the timeout counts from the last time
            // the flag was set.
            override fun onTick(millisUntilFinished: Long) {
                if (sp.getBoolean("PaymentList")) {
                    payment_timer!!.cancel()
                    payment_timer!!.start()
                    sp.addBoolean("PaymentList", false)
                }
            }
        }.start()

        // Created here but not started. setUpAdapter starts it after the list is shown, and doPoll
        // restarts it, giving a check about every 2 s.
        eligibilityTimer = object : CountDownTimer(2000, 1000) {
            override fun onFinish() {
                // Polls only while at least one eligibility answer is still missing.
                if (!lpEligibleCheck || !olaEligibleCheck)
                    doPoll()
            }

            override fun onTick(millisUntilFinished: Long) {

            }
        }

        // Stops all timers before going back, so none of them can fire after this screen is gone.
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener {
            cancelTimers()
            activity!!.onBackPressed()
        }

        // start_cam remembers the session the camera was last started for. A session id longer
        // than one character that differs from it causes one startCamera call per session.
        val session_id = sp.getString("session_id")
        if(session_id.length > 1) {
            if(sp.getString("start_cam") != session_id){ //if session id and start cam id are not the same start camera
                doAsync {
                    try {
                        // The session is recorded before startCamera runs, so a later visit in the
                        // same session does not start the camera again, even if this call threw.
                        sp.addString("start_cam", session_id)
                        paymentModel.startCamera()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        try {

            // A missing or non-numeric wallet_balance is treated as 0.0 instead of failing.
            walletBalance = sp.getString("wallet_balance").toDoubleOrNull() ?: 0.0

            // Example: wallet_balance "-20" and calculated_price "100" give pendingAmt 20,
            // totalAmount 120, and the text "Amount Payable : ₹ 120".
            pendingAmt = if (walletBalance < 0) (-1 * walletBalance) else 0.0
            cartAmount = sp.getString("calculated_price").toDouble()
            totalAmount = cartAmount + pendingAmt
            requireView().findViewById<TextView>(R.id.amount_payable_tv).text = "Amount Payable : \u20B9 " + df.format(totalAmount)
        } catch (ex: java.lang.Exception) {
            handleNetworkError()
        }

        setUpPayment()
    }


    /**
     * Cancels every timer that has been created. The references are not cleared, so cancelling one
     * that already finished or never started does nothing harmful. Every navigation away from this
     * screen calls this first.
     */
    internal fun cancelTimers() {
        try {
            if (payment_timer != null) {
                payment_timer!!.cancel()
            }
            if (lp_transaction_timer != null) {
                lp_transaction_timer!!.cancel()
            }
            if (ola_transaction_timer != null) {
                ola_transaction_timer!!.cancel()
            }
            if (eligibilityTimer != null) {
                eligibilityTimer!!.cancel()
            }
            if (errorTimer != null) {
                errorTimer!!.cancel()
            }
            if (ErrorTimer != null) {
                ErrorTimer!!.cancel()
            }
            if (timedOutTimer != null) {
                timedOutTimer!!.cancel()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            Timber.e("PaymentList - " + Unit)
        }

    }


    /**
     * Turns a pending eligibility check into a finished one as soon as its preference becomes
     * non-empty. It rebuilds the list when anything changed, then restarts the 2 s timer while a
     * check is still pending. Example: user_lp_eligibility goes from "" to "repeat", so
     * lpEligibleCheck becomes true, setUpPayment redraws the LazyPay row as enabled, and polling
     * stops if Ola is already settled.
     */
    private fun doPoll() {
        var pollAgain = false
        if (!lpEligibleCheck && (sp.getString("user_lp_eligibility") != "")) {
            lpEligibleCheck = true
            pollAgain = true
        }

        if (!olaEligibleCheck && (sp.getString("user_ola_eligibility") != "")) {
            olaEligibleCheck = true
            pollAgain = true
        }

        // The rebuild reads the preferences again, so a newly known eligibility changes the row's
        // enabled state and icon text.
        if (pollAgain) setUpPayment()

        if (!lpEligibleCheck || !olaEligibleCheck)
            if (eligibilityTimer != null) {
                eligibilityTimer!!.start()
            }
    }


    /**
     * Parses the stored config, a JSON array of sections shaped as {header, payments:[{name,
     * label, active, description?, faded?}]}, into payments. If the preference is empty, it shows
     * the no-item state.
     */
    private fun getPaymentList() {
        if (sp.getString("active_payment_gateway") != "") {
            try {
                val apiResponse = sp.getString( "active_payment_gateway")
                val apiResponseArr = JSONArray(apiResponse)
                // An empty array leaves payments unchanged.
                if(apiResponseArr.length() != 0) {
                    // The list is cleared only once the array has entries. If a required key such
                    // as header, name, label or active is missing, getString or getInt throws. The
                    // catch then keeps only the sections completed before that point.
                    payments = ArrayList()
                    for (i in 0 until apiResponseArr.length()) {
                        val jObj = apiResponseArr.optJSONObject(i)
                        val paymentLists = PaymentLists()
                        paymentLists.header = jObj.getString("header")

                        val paymentList = ArrayList<Payments>()
                        val paymentsArr = jObj.getJSONArray("payments")
                        for (j in 0 until paymentsArr.length()) {
                            val paymentJObj = paymentsArr.optJSONObject(j)
                            val payment = Payments()
                            payment.name = paymentJObj.getString("name")
                            payment.label = paymentJObj.getString("label")
                            // The integer "active" becomes status. setUpPayment shows only entries
                            // whose status is 1.
                            payment.status = paymentJObj.getInt("active")
                            // optString gives "" when there is no description, and faded defaults
                            // to false.
                            payment.desc = paymentJObj.optString("description")
                            payment.setFaded(paymentJObj.optBoolean("faded", false))
                            paymentList.add(payment)
                        }
                        paymentLists.items = paymentList
                        payments.add(paymentLists)
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        } else {
            handlePaymentNotFound()
        }
    }

    /**
     * Rebuilds the whole list from preferences. It runs once from initVariables and again from
     * doPoll whenever an eligibility answer arrives.
     */
    internal fun setUpPayment() {
        phone = sp.getString("user_phone")

        getPaymentList()

        if (payments.size > 0) {
            setAddMoneyLayout()
            // A new adapter on every call means a rebuild replaces the old sections instead of
            // adding to them.
            adapter = SectionedRecyclerViewAdapter()
            for (i in 0 until payments.size) {
                val headerTitle = payments[i].header
                val paymentInnerList = payments[i].items!!
                // Only sections with at least one entry are shown. An empty section switches the
                // screen to the "no item" state, while the adapter still receives the other
                // sections.
                if(paymentInnerList.size > 0) {
                    for (insidePaymentList in paymentInnerList) {
                        // Entries with any status other than 1 are skipped. A section whose
                        // entries are all inactive is still added, but with no rows.
                        if (insidePaymentList.status == 1) {
                            val paymentItems = Payment()
                            paymentItems.paymentLabel = insidePaymentList.label
                            paymentItems.paymentName = insidePaymentList.name
                            // Rows start enabled. The name-specific branches below may disable
                            // them based on eligibility preferences.
                            paymentItems.enabled = true
                            paymentItems.faded = insidePaymentList.faded

                            if(insidePaymentList.desc != "") paymentItems.paymentDesc = insidePaymentList.desc
                            else paymentItems.paymentDesc = ""

                            // LazyPay marks tnc for "new" users. It is disabled when eligibility
                            // is empty or "not_eligible", in any case. lpEligibleCheck becomes
                            // true only when an answer is present, so an empty value keeps the
                            // poll waiting.
                            if (insidePaymentList.name == "LazyPay") {

                                paymentItems.paymentIcon = R.drawable.logo_lazypay_payment
                                if (sp.getString("user_lp_eligibility") == "new")
                                    paymentItems.tnc = true
                                if (sp.getString("user_lp_eligibility") == "" || sp.getString("user_lp_eligibility").equals("not_eligible", true)) {
                                    lpEligibleCheck = sp.getString("user_lp_eligibility") != ""
                                    paymentItems.enabled = false
                                }
                            } else if (insidePaymentList.name == "Ola") {

                                paymentItems.paymentIcon = R.drawable.unnamed
                                // Ola is disabled the same way. For any other answer except an
                                // exact "new", the row's amount comes from ola_eligible_amt.
                                if (sp.getString("user_ola_eligibility") == "" || sp.getString("user_ola_eligibility").equals("not_eligible", true)) {
                                    olaEligibleCheck = sp.getString("user_ola_eligibility") != ""
                                    paymentItems.enabled = false
                                } else if (!(sp.getString("user_ola_eligibility") == "new")) paymentItems.amount =
                                    sp.getString("ola_eligible_amt")

                            } else if (insidePaymentList.name == "PayTM_WALLET") {

                                paymentItems.paymentIcon = R.drawable.paytm_logo
                                // PayTM_WALLET is enabled only when eligibility is non-empty and
                                // not "not_eligible". The amount from min_wall_bal is filled in
                                // only for exactly "new" or "repeat".
                                if (sp.getString("user_paytm_eligibility") != "" && !(sp.getString("user_paytm_eligibility").equals("not_eligible", true))) {
                                    if (sp.getString("user_paytm_eligibility") == "new" || sp.getString("user_paytm_eligibility") == "repeat") {
                                        paymentItems.amount = sp.getInt("min_wall_bal").toString()
                                    }
                                } else {
                                    paymentItems.enabled  = false
                                }
                            } else if (insidePaymentList.name == "Neuu") {

                                paymentItems.paymentIcon = R.drawable.new_logo
                                // Example: label "Wallet" with a balance of 50.0 becomes "Wallet
                                // (₹50)". A negative balance drops the amount and disables the
                                // row, because that debt is already added to the payable total.
                                paymentItems.paymentLabel = insidePaymentList.label + " (\u20B9" + df.format(walletBalance) + ")"
                                if (walletBalance < 0){
                                    paymentItems.paymentLabel = insidePaymentList.label
                                    paymentItems.enabled = false
                                }
                            } else if (insidePaymentList.name == "PayTM") {

                                paymentItems.paymentIcon = R.drawable.paytm_logo
                            } else if (insidePaymentList.name == "PhonePe" || insidePaymentList.name == "UPI") {

                                paymentItems.paymentIcon = R.drawable.phone_pe_715_x_715
                            } else if (insidePaymentList.name == "Whatsapp") {

                                paymentItems.paymentIcon = R.drawable.ic_whatsapp
                            } else if (insidePaymentList.name == "Truecaller") {

                                paymentItems.paymentIcon = R.drawable.ic_truecaller_logo
                            } else if (insidePaymentList.name == "BHIM") {

                                paymentItems.paymentIcon = R.drawable.ic_bhim
                            } else if (insidePaymentList.name == "GooglePay") {

                                paymentItems.paymentIcon = R.drawable.ic_google_pay_or_tez
                            } else if (insidePaymentList.name == "Card") {
                                paymentItems.paymentIcon = R.drawable.credit_card
                                // Card and Sodexo both follow cards_eligibility. They are enabled
                                // only when it is non-empty and not "not_eligible".
                                paymentItems.enabled = sp.getString("cards_eligibility") != "" && !sp.getString("cards_eligibility").equals("not_eligible", true)
                            } else if (insidePaymentList.name == "Sodexo") {
                                paymentItems.paymentIcon = R.drawable.ic_sodexo
                                paymentItems.enabled = sp.getString("cards_eligibility") != "" && !sp.getString("cards_eligibility").equals("not_eligible", true)
                            }

                            paymentlist.add(paymentItems)
                        }

                    }
                    // PaymentSection keeps a reference to this list rather than a copy, so the
                    // list must not be changed once it is handed over.
                    adapter!!.addSection(PaymentSection(headerTitle, paymentlist))


                    // A new list, instead of clearing the old one, keeps the section just added
                    // from losing its rows and stops the next section from sharing them.
                    paymentlist = ArrayList()              //reinisialize payments list

                } else handlePaymentNotFound()

            }
            // LazyPay's eligibility is asked only when its row is active and Ola's is never asked
            // here, so the poll does not wait for an answer that cannot come.
            if (payments.none { p -> p.items!!.any { it.name == "LazyPay" && it.status == 1 } }) lpEligibleCheck = true
            olaEligibleCheck = true
            // Shown only once every section has been processed, so the adapter is attached with
            // all its sections.
            setUpAdapter()
        }
        else { handlePaymentNotFound() }
    }

    /**
     * Posts the add-money setup to the UI thread, because setUpPayment can run from the
     * eligibility timer. SetAddMoneyRunnable is run directly inside that posted block. If the
     * activity is gone, nothing happens.
     */
    private fun setAddMoneyLayout() {

        if (activity != null)
            activity!!.runOnUiThread {
                SetAddMoneyRunnable(this).run()
                if (index != 100) {
                    // Example: index 250 inserts "250" at the start of the field, and
                    // setSelection(3) puts the cursor right after those three digits.
                    requireView().findViewById<EditText>(R.id.add_money).text.insert(0, index.toString())
                    requireView().findViewById<EditText>(R.id.add_money).setSelection(3)
                }

                requireView().findViewById<EditText>(R.id.add_money).requestFocus()

            }
    }

    /**
     * Replaces the list with the no_item view, then after 5 s logs a payment error and leaves for
     * SetupFragment. Each call starts its own timer and stores it in timedOutTimer.
     */
    private fun handlePaymentNotFound() {
        requireView().findViewById<RelativeLayout>(R.id.payment_layout).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.no_item).visibility = View.VISIBLE
        timedOutTimer = object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                // Navigates only if still attached, and stops the other timers first so none of
                // them fire on the next screen.
                if (activity != null) {
                    cancelTimers()
                    EventLogger.addEvent(this@PaymentList.context!!, Event.PAYMENT_ERROR, HashMap())
                    (activity!! as MainActivity).changeFragment(SetupFragment(), true, false, false)
                }

            }
        }.start()

    }

    /**
     * Hides the soft keyboard and sets sticky immersive flags, so both system bars stay hidden
     * until the user swipes. Any failure, such as having no view yet, is only printed.
     */
    private fun hideNavigation() {
        try {
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
            val decorView = activity!!.window.decorView
            // Hide the status bar.
            val uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
            // FULLSCREEN appears both in uiOptions and in the ored group. The result is the same
            // set of flags.
            decorView.systemUiVisibility = uiOptions or (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Hides debit_layout, shows the list, and attaches the adapter with a vertical layout and a
     * line_divider between rows. If an eligibility answer is still missing, it starts polling.
     */
    private fun setUpAdapter() {

        requireView().findViewById<RelativeLayout>(R.id.debit_layout).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.payment_layout).visibility = View.VISIBLE


        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.paymentRecyclerView).layoutManager = layoutManager
        val dividerItemDecoration = DividerItemDecoration(requireView().findViewById<RecyclerView>(R.id.paymentRecyclerView).context, layoutManager.orientation)

        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.line_divider, null))
        requireView().findViewById<RecyclerView>(R.id.paymentRecyclerView).addItemDecoration(dividerItemDecoration)
        requireView().findViewById<RecyclerView>(R.id.paymentRecyclerView).adapter = adapter

        if (!lpEligibleCheck || !olaEligibleCheck)
            // eligibilityTimer is assigned in initVariables before setUpPayment reaches this
            // point.
            eligibilityTimer!!.start()
    }

    /**
     * Handles a tapped row. It saves the add_money text as amount_to_debit and maps the row name
     * to two preferences. payment_type is the gateway family that updateSendPaymentResponse
     * switches on, and payment_selected is the exact method the LazyPay callbacks check. It then
     * asks paymentModel for that gateway. Example: "BHIM" stores upi/bhim and requests "phonepe".
     */
    fun proceedtoPay(payment: String) {
        sp.addString("amount_to_debit", requireView().findViewById<EditText>(R.id.add_money).text.toString())
        EventLogger.addEvent(this.context!!, Event.PAYMENT_SELECTED, HashMap())
        try {
            when (payment) {
                "LazyPay" -> {
                    EventLogger.addEvent(this.context!!, Event.LAZYPAY_SELECTED, HashMap())
                    sp.addString("payment_type", "lazypay")
                    sp.addString("payment_selected", "lazypay")

                    // Only "new" (in any case) or an exact "repeat" sends a request. Any other
                    // value just shows a toast, while payment_type and payment_selected stay set
                    // to lazypay.
                    when {
                        sp.getString("user_lp_eligibility").equals("new", true) -> {
                            EventLogger.addEvent(this.context!!, Event.LAZYPAY_NEW_USER, HashMap())
                            paymentModel.sendPaymentGateway("lazypay")
                        }
                        sp.getString("user_lp_eligibility") == "repeat" -> {
                            hideNavigation()
                            paymentModel.sendPaymentGateway("lazypay")
                        }
                        else -> Toast.makeText(context, "You are not eligible for LazyPay", Toast.LENGTH_SHORT).show()
                    }
                }
                "PayTM" -> {
                    EventLogger.addEvent(this.context!!, Event.PAYTM_SELECTED, HashMap())
                    sp.addString("payment_type", "paytm")
                    sp.addString("payment_selected", "paytm")
                    // PayTM leaves all timers running, so the 90 s page timeout still applies
                    // while the response is awaited.
                    paymentModel.sendPaymentGateway("paytm")
                }
                "Neuu" -> {
                    EventLogger.addEvent(this.context!!, Event.NEUU_WALLET_SELECTED, HashMap())
                    sp.addString("payment_type", "neuu_wallet")
                    sp.addString("payment_selected", "neuu_wallet")
                    // The wallet path stops every timer. The card and UPI paths below stop only
                    // the page timer.
                    cancelTimers()
                    paymentModel.sendPaymentGateway("neuu_wallet")
                }
                "Card" -> {
                    EventLogger.addEvent(this.context!!, Event.JUSPAY_SELECTED, HashMap())
                    payment_timer!!.cancel()
                    sp.addString("payment_type", "card")
                    sp.addString("payment_selected", "card")
                    // Card and Sodexo share the card payment_type and the juspay gateway, and
                    // differ only in payment_selected.
                    paymentModel.sendPaymentGateway("juspay")
                }
                "Sodexo" -> {
                    EventLogger.addEvent(this.context!!, Event.JUSPAY_SELECTED, HashMap())
                    payment_timer!!.cancel()
                    sp.addString("payment_type", "card")
                    sp.addString("payment_selected", "sodexo")
                    paymentModel.sendPaymentGateway("juspay")
                }
                "BHIM" -> {
                    EventLogger.addEvent(this.context!!, Event.BHIM_SELECTED, HashMap())
                    payment_timer!!.cancel()
                    sp.addString("payment_type", "upi")
                    sp.addString("payment_selected", "bhim")
                    // All UPI-style apps use the upi payment_type and the "phonepe" gateway.
                    // payment_selected records which app was picked.
                    paymentModel.sendPaymentGateway("phonepe")
                }
                "GooglePay" -> {
                    EventLogger.addEvent(this.context!!, Event.GOOGLE_PAY_SELECTED, HashMap())
                    payment_timer!!.cancel()
                    sp.addString("payment_type", "upi")
                    sp.addString("payment_selected", "googlepay")
                    paymentModel.sendPaymentGateway("phonepe")
                }
                "Whatsapp" -> {
                    EventLogger.addEvent(this.context!!, Event.WHATSAPP_SELECTED, HashMap())
                    payment_timer!!.cancel()
                    sp.addString("payment_type", "upi")
                    sp.addString("payment_selected", "whatsapp")
                    paymentModel.sendPaymentGateway("phonepe")
                }
                "Truecaller" -> {
                    EventLogger.addEvent(this.context!!, Event.TRUECALLER_SELECTED, HashMap())
                    payment_timer!!.cancel()
                    sp.addString("payment_type", "upi")
                    sp.addString("payment_selected", "truecaller")
                    paymentModel.sendPaymentGateway("phonepe")
                }
                "UPI" -> {
                    EventLogger.addEvent(this.context!!, Event.PHONEPE_SELECTED, HashMap())
                    payment_timer!!.cancel()
                    sp.addString("payment_type", "upi")
                    sp.addString("payment_selected", "phonepe")
                    paymentModel.sendPaymentGateway("phonepe")
                }
                "PhonePe" -> {
                    EventLogger.addEvent(this.context!!, Event.PHONEPE_SELECTED, HashMap())
                    payment_timer!!.cancel()
                    sp.addString("payment_type", "upi")
                    sp.addString("payment_selected", "phonepe")
                    paymentModel.sendPaymentGateway("phonepe")
                }
                "" -> {
                    sp.addString("payment_type", "")
                    sp.addString("payment_selected", "")
                    activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.payment_layout).visibility = View.VISIBLE
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Tells new LazyPay users to follow the instructions sent to them. Touching outside does not
     * close it, and OK stops the timers and moves to PickProductFragment.
     */
    private fun showPopUp() {
        activity!!.runOnUiThread {
            val alertDialog = AlertDialog.Builder(activity!!, R.style.AlertDialogTheme).create()

            alertDialog.setTitle("")

            alertDialog.setMessage("Please follow the instructions sent to your registered mobile number to avail LazyPay")
            alertDialog.setCanceledOnTouchOutside(false)

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { dialog, _ ->
                dialog.dismiss()
                cancelTimers()
                (activity!! as MainActivity).changeFragment(PickProductFragment(), false, false, false)
            }

            alertDialog.show()
        }

    }

    /**
     * Stops the timers and replaces this screen with a fresh PaymentList, which rebuilds
     * everything from preferences.
     */
    internal fun openPayment() {
        cancelTimers()
        (activity!! as MainActivity).changeFragment(PaymentList(), true, false, false)
    }

    /**
     * Counts failed Ola links in the ola_failures preference. While fewer than 4 are recorded, it
     * shows the same 5 s error state as handleNetworkError. The counter goes up on every call.
     * Example: a stored "3" shows the error and saves "4"; the next call shows nothing and saves
     * "5".
     */
    fun handleOlaLinkFail() {
        activity!!.runOnUiThread {
            if (sp.getString("ola_failures").toInt() < 4) {
                // This path assigns errorTimer without checking whether an error is already
                // showing.
                errorTimer = object : CountDownTimer(5000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {

                    }

                    override fun onFinish() {
                        requireView().findViewById<EditText>(R.id.add_money).isEnabled = true
                        requireView().findViewById<View>(R.id.error_iv).visibility = View.INVISIBLE
                        requireView().findViewById<View>(R.id.add_money_container).setBackgroundResource(R.color.white)
                        errorTimer!!.cancel()
                        errorTimer = null
                    }
                }.start()
                requireView().findViewById<EditText>(R.id.add_money).isEnabled = false
                requireView().findViewById<View>(R.id.error_iv).visibility = View.VISIBLE
                val moveAnimationLeftToRight = AnimationUtils.loadAnimation(activity!!, R.anim.shake)
                requireView().findViewById<View>(R.id.add_money_container).startAnimation(moveAnimationLeftToRight)
                requireView().findViewById<View>(R.id.add_money_container).setBackgroundResource(R.drawable.error_border)
            }
            // This local index hides the field of the same name, so the prefill value used by
            // setAddMoneyLayout is not changed.
            var index = sp.getString("ola_failures").toInt()
            index++
            sp.addString("ola_failures", index.toString())
        }
    }

    /**
     * Shows the error state at most once at a time. The icon, a disabled add_money field, a shake
     * and a red border last 5 s, and then the timer restores the field and nulls itself. Calls
     * made while errorTimer is non-null are ignored.
     */
    override fun handleNetworkError() {
        if(activity != null) {
            activity!!.runOnUiThread {
                if (errorTimer == null) {
                    requireView().findViewById<View>(R.id.error_iv).visibility = View.VISIBLE
                    errorTimer = object : CountDownTimer(5000, 1000) {
                        override fun onTick(millisUntilFinished: Long) {

                        }

                        override fun onFinish() {
                            requireView().findViewById<EditText>(R.id.add_money).isEnabled = true
                            requireView().findViewById<View>(R.id.error_iv).visibility = View.INVISIBLE
                            requireView().findViewById<View>(R.id.add_money_container).setBackgroundResource(R.color.white)
                            errorTimer!!.cancel()
                            // Clearing the reference is what lets the next error be shown.
                            errorTimer = null
                        }
                    }.start()
                    requireView().findViewById<EditText>(R.id.add_money).isEnabled = false

                    val moveAnimationLeftToRight = AnimationUtils.loadAnimation(activity!!, R.anim.shake)
                    requireView().findViewById<View>(R.id.add_money_container).startAnimation(moveAnimationLeftToRight)
                    requireView().findViewById<View>(R.id.add_money_container).setBackgroundResource(R.drawable.error_border)
                }
            }
        }

    }

    /**
     * Runs in the background. It logs the Ola link success and requests the "ola" gateway, whose
     * reply comes back through updateSendPaymentResponse.
     */
    fun olaSuccessPage() {
        doAsync {
            EventLogger.addEvent(this@PaymentList.context!!,Event.OLA_LINK_SUCCESS, HashMap())
            paymentModel.sendPaymentGateway("ola")
        }
    }

    /**
     * Left empty; this screen does not act on this callback.
     */
    override fun updateGetPaymentStatus(res: String?) {

    }

    /**
     * Reply to sendPaymentGateway. It is ignored once detached. A reply other than status SUCCESS
     * (in any case), or one that cannot be parsed, shows the error state. On success it switches
     * on the payment_type stored by proceedtoPay: wallet goes to PickProductFragment, card goes to
     * CardFragment, and PayTM and UPI go to their QR screens.
     */
    override fun updateSendPaymentResponse(res: String) {
        try{
            val jObj = JSONObject(res)
            if(activity != null) {
                if (jObj.optString("status").equals("SUCCESS", true)) {
                    if (sp.getString("payment_type") == "neuu_wallet") {
                        if (activity != null)
                            activity!!.runOnUiThread {
                                cancelTimers()
                                (activity!! as MainActivity).changeFragment(PickProductFragment(), false, false, false)
                            }
                    }
                    else if (sp.getString("payment_type") == "paytm") {
                        // PayTM needs data.status true. It stores the QR image and timeout, and
                        // optInt gives 0 when no timeout is sent.
                        if (jObj.has("data") && jObj.optJSONObject("data").optBoolean("status")) {
                            sp.addString("qr_image", jObj.optJSONObject("data").optString("img"))
                            sp.addLong("paytm_timeout", jObj.optJSONObject("data").optInt("timeout").toLong())
                            if (activity != null)
                                activity!!.runOnUiThread {
                                    cancelTimers()
                                    (activity!! as MainActivity).changeFragment(Paytm(), false, false, false)
                                }
                        } else handleNetworkError()
                    } else if(sp.getString("payment_type") == "card"){
                        if (activity != null)
                            activity!!.runOnUiThread {
                                cancelTimers()
                                (activity!! as MainActivity).changeFragment(CardFragment(), false, false, false)
                            }
                    }  else if (sp.getString("payment_type") == "upi") {
                        // UPI checks data.success rather than data.status, and stores its QR data
                        // under different keys.
                        if (jObj.has("data") && jObj.optJSONObject("data").optBoolean("success")) {
                            sp.addString("upi_qr_image", jObj.optJSONObject("data").optString("qr"))
                            sp.addLong("qr_timeout", jObj.optJSONObject("data").optInt("timeout").toLong())
                            if (activity != null)
                                activity!!.runOnUiThread {
                                    cancelTimers()
                                    (activity!! as MainActivity).changeFragment(UpiFragment(), false, false, false)
                                }
                        } else handleNetworkError()

                    } else if (sp.getString("payment_type") == "lazypay") {
                        // New LazyPay users get the instructions popup. Everyone else moves on to
                        // processPayment, whose reply arrives in updateProcessPaymentResponse.
                        if (sp.getString("user_lp_eligibility").equals("new", true)) {
                            if (activity != null)
                                activity!!.runOnUiThread {
                                    hideNavigation()
                                    showPopUp()
                                }
                        } else
                            paymentModel.processPayment("lazypay", JSONObject())
                    }
                } else {
                    handleNetworkError()
                }
            }
        }catch (ex: java.lang.Exception) {
            ex.printStackTrace()
            handleNetworkError()
        }
    }

    /**
     * Last step of a successful LazyPay debit. It stops the timers and moves to product picking on
     * the UI thread.
     */
    private fun debitSuccess(){
        if(activity != null)
            activity!!.runOnUiThread {
                cancelTimers()
                (activity!! as MainActivity).changeFragment(PickProductFragment(), false, false, false)
            }
    }

    /**
     * Shows the debit_failed_pop_up layout centred in a dialog that neither the back button nor an
     * outside touch can close. It uses the framework AlertDialog, not the support one used in
     * showPopUp.
     */
    private fun debitFailed(){
        if(activity != null)
            activity!!.runOnUiThread {
                val context = this.context!!
                val debitFailedDialog: android.app.AlertDialog
                debitFailedDialog = android.app.AlertDialog.Builder(context).create()
                val debitFailedView = LayoutInflater.from(context).inflate(R.layout.debit_failed_pop_up, null)
                debitFailedDialog.setView(debitFailedView)
                debitFailedDialog.window!!.setGravity(Gravity.CENTER)
                debitFailedDialog.window!!.setBackgroundDrawableResource(R.drawable.white_visible_border)
                debitFailedDialog.setCancelable(false)
                debitFailedDialog.setCanceledOnTouchOutside(false)
                debitFailedDialog.show()
            }
    }

    override fun updateGetWalletAmtResponse(res: String) {

    }

    override fun updateLpEligibilty(res: String) {

    }

    override fun updateLpInitiate(res: String?) {

    }

    override fun updateGetStoredCards(res: String?) {

    }

    /**
     * Cancelling here stops a timer from firing after the view is gone, when its requireView calls
     * would throw.
     */
    override fun onDestroyView() {
        try{
            cancelTimers()
        }catch (ex: java.lang.Exception){
            ex.printStackTrace()
        }
        super.onDestroyView()
    }

    /**
     * A failed LazyPay debit amount request shows the same failure dialog.
     */
    override fun handleLpDebitAmtError() {
        debitFailed()
    }

    override fun updateLpDebitAmt(res: String?) {

    }

    /**
     * Second LazyPay step. It acts only when payment_selected is lazypay. A reply that cannot be
     * parsed becomes an empty object, whose status reads false and so counts as failure; a true
     * status moves on to completePayment.
     */
    @Throws(JSONException::class)
    override fun updateProcessPaymentResponse(res: String?) {
        if (sp.getString("payment_selected").equals("lazypay", true)) {
            val jObj = try { JSONObject(res) } catch (ex: Exception) { JSONObject() }

            if (jObj.optBoolean("status"))  paymentModel.completePayment("lazypay", JSONObject())
            else debitFailed()
        }
    }

    /**
     * Final LazyPay step. Only a status of "SUCCESS" (in any case) counts as a debit success; a
     * missing status or any other value shows the failure dialog.
     */
    override fun updateCompletePaymentResponse(res: String?) {
        if (sp.getString("payment_selected").equals("lazypay", true)) {
            val jObj = try { JSONObject(res) } catch (ex: Exception) { JSONObject() }

            if (jObj.has("status") && jObj.optString("status").equals("SUCCESS", true))
                debitSuccess()
            else debitFailed()
        }
    }

    /**
     * Shows the failure dialog only when the failed request was for LazyPay.
     */
    override fun handleProcessPaymentError() {
        if (sp.getString("payment_selected").equals("lazypay", true))
            debitFailed()
    }

    override fun showProgress(isCancelable: Boolean) {

    }

    override fun removeProgress() {

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }

    /**
     * One titled section of rows. It binds each Payment to an item view and holds the list it was
     * given rather than a copy.
     */
    private inner class PaymentSection internal constructor(internal var title: String, internal var paymentList: ArrayList<Payment>) : StatelessSection(SectionParameters.builder().itemResourceId(R.layout.payment_item_list).headerResourceId(R.layout.list_header).build()) {

        override fun getContentItemsTotal(): Int {
            return paymentList.size
        }

        override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
            return ItemViewHolder(view)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemHolder = holder as ItemViewHolder
            val paymentResponse = paymentList[position]
            itemHolder.paymentNameItem.text = paymentResponse.paymentLabel
            itemHolder.paymentIconItem.setImageResource(paymentResponse.paymentIcon)

            // An empty description hides the text view; any other description is shown.
            if (paymentResponse.paymentDesc == "" && paymentResponse.paymentDesc.length < 2)
                itemHolder.paymentDesc.visibility = View.GONE
            else {
                itemHolder.paymentDesc.visibility = View.VISIBLE
                itemHolder.paymentDesc.text = paymentResponse.paymentDesc
            }
            // Each known name gets its own icon size and margins, in pixels. Only the Ola,
            // LazyPay, PayTM_WALLET, Neuu and Card branches dim a disabled row: they fade the
            // icon, grey the label and hide the radio button.
            if (paymentResponse.paymentName == "Ola") {
                val imgParam = RelativeLayout.LayoutParams(61, 61)
                imgParam.setMargins(75, 11, 0, 11)
                itemHolder.paymentIconItem.layoutParams = imgParam
                if (!paymentResponse.enabled) {
                    itemHolder.paymentIconItem.alpha = 0.2f
                    itemHolder.paymentNameItem.setTextColor(Color.parseColor("#D2D7D3"))
                    itemHolder.rb.visibility = View.INVISIBLE
                }
            }
            else if (paymentResponse.paymentName == "LazyPay") {
                    val imgPar = RelativeLayout.LayoutParams(50, 50)
                    imgPar.setMargins(80, 22, 0, 17)
                    itemHolder.paymentIconItem.layoutParams = imgPar
                    if (!paymentResponse.enabled) {
                        itemHolder.paymentIconItem.alpha = 0.2f
                        itemHolder.paymentNameItem.setTextColor(Color.parseColor("#D2D7D3"))
                        itemHolder.rb.visibility = View.INVISIBLE
                    }
                }
            else if (paymentResponse.paymentName == "PayTM_WALLET") {
                    val imgPar = RelativeLayout.LayoutParams(96, 32)
                    imgPar.setMargins(59, 25, 0, 26)
                    itemHolder.paymentIconItem.layoutParams = imgPar
                    if (!paymentResponse.enabled) {
                        itemHolder.paymentIconItem.alpha = 0.2f
                        itemHolder.paymentNameItem.setTextColor(Color.parseColor("#D2D7D3"))
                        itemHolder.rb.visibility = View.INVISIBLE
                    }
                }
            else if (paymentResponse.paymentName == "PayTM") {
                    val imgPar = RelativeLayout.LayoutParams(96, 32)
                    imgPar.setMargins(59, 25, 0, 26)
                    itemHolder.paymentIconItem.layoutParams = imgPar
                }
            else if (paymentResponse.paymentName == "PhonePe" || paymentResponse.paymentName == "UPI") {
                    val imgPar = RelativeLayout.LayoutParams(50, 50)
                    imgPar.setMargins(73, 17, 0, 16)
                    itemHolder.paymentIconItem.layoutParams = imgPar
                }
            else if (paymentResponse.paymentName == "Whatsapp" || paymentResponse.paymentName == "UPI") {
                    val imgPar = RelativeLayout.LayoutParams(50, 50)
                    imgPar.setMargins(73, 17, 0, 16)
                    itemHolder.paymentIconItem.layoutParams = imgPar
                }
            else if (paymentResponse.paymentName == "BHIM") {
                    val bhimImgParam = RelativeLayout.LayoutParams(120, 60)
                    bhimImgParam.setMargins(35, 10, 0, 10)

                    itemHolder.paymentIconItem.layoutParams = bhimImgParam
                }
            else if (paymentResponse.paymentName == "Truecaller") {

                    val imgPar = RelativeLayout.LayoutParams(92, 32)
                    imgPar.setMargins(47, 19, 0, 26)
                    itemHolder.paymentIconItem.layoutParams = imgPar
                }
            else if (paymentResponse.paymentName == "GooglePay") {

                    val imgPar = RelativeLayout.LayoutParams(50, 50)
                    imgPar.setMargins(73, 17, 0, 16)
                    itemHolder.paymentIconItem.layoutParams = imgPar
                }
            else if (paymentResponse.paymentName == "Sodexo") {
                val imgPar = RelativeLayout.LayoutParams(92, 32)
                imgPar.setMargins(47, 19, 0, 26)
                itemHolder.paymentIconItem.layoutParams = imgPar
            }
            else if (paymentResponse.paymentName == "Neuu") {
                val imgPar = RelativeLayout.LayoutParams(96, 49)
                    imgPar.setMargins(59, 25, 0, 26)
                    itemHolder.paymentIconItem.layoutParams = imgPar
                    if (!paymentResponse.enabled) {
                        itemHolder.paymentIconItem.alpha = 0.2f
                        itemHolder.paymentNameItem.setTextColor(Color.parseColor("#D2D7D3"))
                        itemHolder.rb.visibility = View.INVISIBLE
                    }
                }
            else if (paymentResponse.paymentName == "Card") {
                val imgPar = RelativeLayout.LayoutParams(61, 49)
                    imgPar.setMargins(70, 16, 0, 18)
                    itemHolder.paymentIconItem.layoutParams = imgPar
                    if (!paymentResponse.enabled) {
                        itemHolder.paymentIconItem.alpha = 0.2f
                        itemHolder.paymentNameItem.setTextColor(Color.parseColor("#D2D7D3"))
                        itemHolder.rb.visibility = View.INVISIBLE
                    }
                }
            // Taps on disabled rows do nothing. An enabled tap moves the radio check from the last
            // row to this one and starts payment for the row's name.
            itemHolder.rootView.setOnClickListener {
                if (paymentResponse.enabled) {
                    lastCheckedRB?.isChecked = false
                    itemHolder.rb.isChecked = true
                    lastCheckedRB = itemHolder.rb
                    proceedtoPay(paymentResponse.paymentName)
                }
            }

            // View holders are reused, so the background is reset to white on every bind before a
            // faded row is turned gray.
            itemHolder.layout.setBackgroundColor(resources.getColor(R.color.white, null))
            if (paymentResponse.faded) {
                itemHolder.layout.setBackgroundColor(resources.getColor(R.color.gray, null))
            }

        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        /**
         * Binds the section title into the header view when one was found.
         */
        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val headerHolder = holder as HeaderViewHolder
            if (headerHolder.header != null)
                headerHolder.header!!.text = title
        }
    }

    /**
     * One display row built by setUpPayment. paymentName is the key matched in proceedtoPay and in
     * binding, paymentLabel is the visible text, and enabled controls whether a tap has any
     * effect.
     */
    class Payment {
        var paymentName = ""
        var paymentLabel = ""
        var amount = ""
        var paymentIcon: Int = 0
        var paymentDesc = ""
        var enabled = true
        var tnc: Boolean = false
        var faded: Boolean = false
    }

    /**
     * Finds the icon, name, description, background layout and radio button once per inflated
     * payment_item_list row.
     */
    inner class ItemViewHolder internal constructor(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val paymentIconItem: ImageView = rootView.findViewById<ImageView>(R.id.payment_icon)
        val paymentNameItem: TextView = rootView.findViewById<TextView>(R.id.payment_name)
        val paymentDesc: TextView = rootView.findViewById<TextView>(R.id.payment_desc)
        val layout: RelativeLayout = rootView.findViewById<RelativeLayout>(R.id.list_content)
        val rb: RadioButton = rootView.findViewById<RadioButton>(com.meltevia.loadcell.prod.R.id.rb)
    }

    /**
     * Holds the header text view of a list_header view.
     */
    private inner class HeaderViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {
        val header: TextView? = view.findViewById<View>(R.id.header) as TextView
    }

}
