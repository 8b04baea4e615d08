/*
 * Runs the card payment screen. The amount and VIP eligibility come from SharedPreferenceHelper.
 * The user pays either with a new card typed into CardForm or with a stored card picked in the
 * RecyclerView plus its CVV, and CardModel sends the request. A successful pay-by-card response
 * carries a URL that opens in a WebView; when that page navigates to a capture URL, its status
 * decides between CardModel.completePayment and a failure screen, and PaymentResultRunnable shows
 * the outcome. Several CountDownTimer fields move the user off the screen, and cancelTimers stops
 * them all and closes the tracked alert before each such move.
 */
package com.meltevia.loadcell.Payment.view

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.os.CountDownTimer
import android.support.design.widget.TextInputEditText
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.meltevia.loadcell.Adapter.CommonRecyclerAdapter
import com.meltevia.loadcell.Adapter.PopulationListener
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Payment.model.CardModel
import com.meltevia.loadcell.Payment.presenter.CardPresenter
import com.meltevia.loadcell.Payment.view.cardform.Card
import com.meltevia.loadcell.Payment.view.cardform.CardForm
import com.meltevia.loadcell.Payment.view.cardform.OnPayBtnClickListner
import com.meltevia.loadcell.Payment.view.cardform.OnSavedCardBtnClickListner
import com.meltevia.loadcell.Pojos.Cards
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.loadcell.v2UI.view.MobileFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import java.text.DecimalFormat

import org.apache.commons.lang3.StringUtils
import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * Implements CardPresenter, and CardModel is built with this fragment, so the pay, delete and
 * complete-payment results come back through the update and handle methods below.
 */
class CardFragment:BaseFragment(), CardPresenter {

    /**
     * Preferences file Load_cell_data. It is assigned in initVariables before any other step reads
     * it, so nothing may use sp earlier.
     */
    lateinit var sp:SharedPreferenceHelper


    /**
     * Amount to charge, parsed from amount_to_debit. It is used for the toolbar heading, the VIP
     * check and the amount field of both pay requests.
     */
    private var cardAmount:Double=0.0

    /**
     * Created in initVariables with this fragment as its CardPresenter; all pay, delete and
     * complete-payment calls go through it.
     */
    lateinit var cardModel: CardModel
    /**
     * Gateway page address from a successful pay-by-card response. It must be set before
     * showWebView, since ShowWebViewRunnable loads whatever it holds.
     */
    var url=""

    /**
     * 120 s page timeout started in initVariables. The saved-cards, new-card and makePayment
     * buttons restart it, and on expiry it returns to PaymentList.
     */
    private var countDownTimer:CountDownTimer? = null
    /**
     * Started only by ShowWebViewRunnable while the gateway page is open, and cancelled when that
     * page reaches the capture URL.
     */
    var juspay_transaction_timer:CountDownTimer? = null
    /**
     * 7 s countdown shown after a failed non-VIP payment, then back to PaymentList; started only
     * by PaymentResultRunnable.
     */
    var cardfailedTimer:CountDownTimer? = null
    /**
     * 15 s countdown after a failed VIP payment, then MobileFragment; started only by
     * PaymentResultRunnable.
     */
    var vipTimer:CountDownTimer? = null

    /**
     * True only when cardAmount is at most threshold and the isVipEnabled preference is on;
     * PaymentResultRunnable reads it to pick the failure screen.
     */
    internal var isVipEnabled = false
    private var phone:String? = null

    /**
     * The most recent dialog shown. Each new alert replaces it, so cancelTimers can dismiss only
     * the latest one.
     */
    var alertCreate: AlertDialog? = null
    /**
     * Used by the stored-card rows to raise the keyboard for the CVV field. It is set in
     * initVariables before updateUI builds any row.
     */
    lateinit var imm:InputMethodManager

    /**
     * Parsed from stored_cards by updateUI. The saved-cards button checks its length, so it
     * reflects the last updateUI call.
     */
    lateinit var storedCards: JSONArray
    /**
     * Replaced by setupAdapter each time the stored cards are listed.
     */
    var adapter: CommonRecyclerAdapter<Cards>? = null

    /**
     * Card number of the row whose CVV was last edited, empty until a CVV is typed. makePayment
     * pays with the map entry under this key, and populateFrom opens the CVV field only on that
     * row.
     */
    var lastSelected : String = ""



    /**
     * No BaseViewPresenter is used; requests go through cardModel instead.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null

    }



    override fun setLayoutId(): Int {
        return R.layout.fragment_cards
    }



    /**
     * Sets up the screen in a fixed order: toolbar and back button, preferences and amount, the
     * page timeout, cardModel, the button listeners, the result timers, and last updateUI. The
     * whole body sits in one try, so an exception at any step, such as a non-numeric
     * amount_to_debit, skips every later step, including updateUI.
     */
    override fun initVariables(view: View) {


        try {
            hideNavigation()
            this.activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
            (activity as MainActivity).setToolbarSetting()
            (activity as MainActivity).showBackBtn()
            activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
            activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
            imm = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            // The back button belongs to the activity, so its listener is replaced each time this
            // fragment is set up.
            activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener(BackButtonClickListener(this))
            EventLogger.addEvent(context!!, Event.JUSPAY_PAGE_LOADED, HashMap())


            sp = SharedPreferenceHelper("Load_cell_data", context)

            requireView().findViewById<RelativeLayout>(R.id.cards_timedout_layout).visibility = View.GONE
            cardAmount = sp.getString("amount_to_debit").toDouble()

            // With df, 150.0 shows as Pay ₹150 using card and 120.5 as Pay ₹120.5 using card.
            activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Pay ₹"+ df.format(cardAmount) + " using card"

            phone  = sp.getString("user_phone")
            // Overwrites the default threshold of 200 declared at the end of the class.
            threshold = sp.getInt("vipThreshold")
            val vipSwitch = sp.getBoolean("isVipEnabled")
            // Example: amount 150 with threshold 200 and the switch on gives true; amount 250, or
            // the switch off, gives false.
            isVipEnabled = cardAmount <= threshold && vipSwitch

            // Ticks do nothing; only expiry matters. The try catches a missing context or activity
            // when the timer fires.
            countDownTimer = object: CountDownTimer(120000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                }
                override fun onFinish() {
                    try{
                        cancelTimers()
                        EventLogger.addEvent(context!!, Event.JUSPAY_TIMEOUT, HashMap())
                        (activity as MainActivity).changeFragment(PaymentList(), true, false, false)
                    }catch (e:Exception){
                        e.printStackTrace()
                    }

                }
            }.start()



            // Built before the listeners below, any of which may call payByCard.
            cardModel = CardModel(view.context, this)

            val formBtn = requireView().findViewById<CardForm>(R.id.card_form)
            // Pays with a newly typed card. It stops the page timeout and closes any alert, swaps
            // the form for the loader, and sends the card details with order, phone, amount,
            // pre-auth price and imei from preferences. The WebView stays hidden until
            // updatePayByCardResponse supplies a URL.
            formBtn.setPayBtnClickListner(object : OnPayBtnClickListner {
                override fun onClick(card: Card) {

                    // The page timeout is not restarted here; from now on only
                    // juspay_transaction_timer, started with the gateway page, can time the screen
                    // out.
                    cancelTimers()

                        val cardf = requireView().findViewById<CardForm>(R.id.card_form)
                        // The card is read again from the form rather than taken from the callback
                        // argument.
                        val card = cardf.card
                        requireView().findViewById<RelativeLayout>(R.id.cards_layout).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.card_gateway_loader).visibility = View.VISIBLE
                        requireView().findViewById<WebView>(R.id.cards_webview).visibility = View.GONE

                        val params = JSONObject()
                        params.put("name_on_card",card.name)
                        params.put("card_exp_month", card.expMonth.toString())
                        params.put("card_exp_year", card.expYear.toString())
                        params.put("card_number", card.number)
                        params.put("card_security_code", card.cvc)
                        params.put("orderId", sp.getString("order_id"))
                        params.put("mobile", sp.getString("user_phone"))
                        params.put("amount", cardAmount)
                        params.put("pre_auth", sp.getString("calculated_price"))
                        params.put("save_to_locker", requireView().findViewById<CardForm>(R.id.card_form).saveCard)
                        params.put("imei",sp.getString("imei"))

                        // payment_gateway is added only when the selected payment type is exactly
                        // sodexo; otherwise the field is absent.
                        if (sp.getString("payment_selected") == "sodexo"){
                            params.put("payment_gateway", "sodexo")
                        }

                        cardModel.payByCard(params)
                }

            })

            val savedcardsbtn = requireView().findViewById<CardForm>(R.id.card_form)
            // Restarting the page timeout keeps the screen open while the user browses.
            // storedCards comes from the last updateUI, so an empty array shows an alert whose Yes
            // leads to PaymentList.
            savedcardsbtn.setSavedcardsBtnClickListener(object : OnSavedCardBtnClickListner{
                override fun onClick() {

                    countDownTimer?.cancel()
                    countDownTimer?.start()

                    if (storedCards.length() == 0) showAlert("No cards are saved for this mobile number.") else showSavedCards()

                    }
            })

            val addNewCard = requireView().findViewById<TextView>(R.id.btn_use_new_card)
            // cancelTimers also dismisses any open alert; the page timeout then restarts from 120
            // s.
            addNewCard.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    cancelTimers()
                    countDownTimer?.cancel()
                    countDownTimer?.start()

                    showAddNewCard()
                }
            })

            val makePayment = requireView().findViewById<Button>(R.id.makePayment)
            // Pays with the stored card picked in the list, using its token and the CVV typed into
            // its row.
            makePayment.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    cancelTimers()
                    countDownTimer?.cancel()
                    countDownTimer?.start()

                        // Three checks in order: a CVV row has been edited (lastSelected not
                        // empty), the CVV is longer than 2 characters, and it is all digits.
                        // Example: 12 gives Enter cvv, 12a gives Invalid CVV, and 123 or 1234 are
                        // sent.
                        if(lastSelected.length >0){
                            // Reads the same Cards object CvvWatcher wrote the CVV into, since
                            // every row takes its card from map.
                            val cardToPay = this@CardFragment.map.getValue(lastSelected)
                            if(cardToPay.card_security_code!!.length > 2){
                                if(StringUtils.isNumeric(cardToPay.card_security_code)){

                                    // Unlike the new-card request, this one sends card_token in
                                    // place of number, name and expiry, and carries no
                                    // save_to_locker, imei or payment_gateway.
                                    val params = JSONObject()
                                    params.put("card_token", cardToPay.card_token.toString())
                                    params.put("card_security_code", cardToPay.card_security_code)
                                    params.put("orderId", sp.getString("order_id"))
                                    params.put("mobile", sp.getString("user_phone"))
                                    params.put("amount", cardAmount)
                                    params.put("pre_auth", sp.getString("calculated_price"))

                                    cardModel.payByCard(params )
                                }else{
                                    Toast.makeText(context,"Invalid CVV number. Please enter the 3 digit number mentioned on back of your card.",Toast.LENGTH_LONG).show()
                                }
                            }else{
                                Toast.makeText(context,"Enter cvv to continue the payment",Toast.LENGTH_LONG).show()
                            }
                        }else{
                            Toast.makeText(context,"Please select a card and enter cvv to continue the payment",Toast.LENGTH_LONG).show()
                        }
                }


            })



            // Created here but started only by PaymentResultRunnable after a successful payment;
            // it counts down in error_timer and then opens PickProductFragment.
            cardSuccessTimer = object: CountDownTimer(5000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Example: a tick at 4998 ms gives 04, shown as 00:04 sec left.
                    val seconds = String.format("%02d", millisUntilFinished / 1000)
                    val timerView = activity?.findViewById<TextView>(R.id.error_timer)
                    if (timerView != null) {
                        timerView.text = "00:$seconds sec left"
                    }
                }
                override fun onFinish() {
                    cancelTimers()
                    (activity as MainActivity).changeFragment(PickProductFragment(), true,false,false)
                }
            }

            // Started by PaymentResultRunnable after a failure outside the VIP case; it logs
            // JUSPAY_TIMEOUT before returning to PaymentList.
            cardfailedTimer = object: CountDownTimer(7000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val seconds = String.format("%02d", millisUntilFinished / 1000)
                    val timerView = activity?.findViewById<TextView>(R.id.error_timer)
                    if (timerView != null) {
                        timerView.text = "00:$seconds sec left"
                    }
                }
                override fun onFinish() {
                    cancelTimers()
                    EventLogger.addEvent(context!!, Event.JUSPAY_TIMEOUT, HashMap())
                    (activity as MainActivity).changeFragment(PaymentList(), true, false, false)
                }
            }

            // Writes its countdown to vip_timer in this fragment's view, not to the activity's
            // error_timer. On expiry it logs JUSPAY_TIMEOUT and opens MobileFragment.
            vipTimer = object: CountDownTimer(15000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    try {
                        val seconds = String.format("%02d", millisUntilFinished / 1000)
                        val timer = requireView().findViewById<TextView>(R.id.vip_timer)
                        timer?.text = "00:$seconds sec left"
                    } catch(e :Exception) {
                        e.printStackTrace()
                    }
                }
                override fun onFinish() {
                    try{
                        cancelTimers()
                        EventLogger.addEvent(context!!, Event.JUSPAY_TIMEOUT, HashMap())
                        (activity as MainActivity).changeFragment(MobileFragment(), false,false,false)
                    } catch(e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // Runs last so the listeners, timers, imm and cardModel exist before any list row or
            // form is shown.
            updateUI()

        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    lateinit var cardTokenToDelete: String
    internal var cardSuccessTimer:CountDownTimer? = null

    // Cancels every running timer and dismisses any open alert
    internal fun cancelTimers(){
        try {
            countDownTimer?.cancel()
            juspay_transaction_timer?.cancel()
            cardSuccessTimer?.cancel()
            cardfailedTimer?.cancel()
            vipTimer?.cancel()
            // Because the alert is closed here, every path that stops the timers, including a
            // new-card tap, also closes the dialog last stored in alertCreate.
            alertCreate?.dismiss()
        }catch (e:Exception){

        }
    }

    /**
     * Stops the timers before the view goes away, since their callbacks use requireView, context
     * and the activity.
     */
    override fun onDestroyView() {
        try{
            cancelTimers()
        }catch (e:Exception){

        }

        super.onDestroyView()
    }

    /**
     * There is no progress UI; the card_gateway_loader layout is shown and hidden directly
     * instead.
     */
    override fun removeProgress() {
    }

    private var cardList  = ArrayList<Cards>()
    /**
     * Maps card number to Cards and is rebuilt by getStoredCards. Rows, CvvWatcher,
     * RadioClickListener and makePayment all share these objects, so a CVV or selection set in a
     * row is what makePayment sees.
     */
    var map : HashMap<String, Cards> = HashMap()

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
    }

    /**
     * Posted with runOnUiThread so both the CardPresenter callbacks and the click handlers can
     * call it. Yes returns to PaymentList; No keeps the screen.
     */
    private fun showAlert(msg: String) {
        activity!!.runOnUiThread(ShowAlertRunnable(this, msg))
    }


    /**
     * Unlike showAlert, it has only an Ok button, which closes the dialog and stays on this
     * screen.
     */
    private fun showDeleteErrorAlert(msg: String) {
        activity!!.runOnUiThread(Runnable {
            val alert = AlertDialog.Builder(this@CardFragment.context )
            alert.setTitle(msg)
            alert.setCancelable(false)
            alert.setPositiveButton("Ok", DeleteErrorOkListener)
            alertCreate = alert.create()
            alertCreate?.show()

        })

    }

    /**
     * Called from a row's delete icon; the dialog is stored in alertCreate like the others.
     */
    internal fun showCardDeleteAlert(msg: String, cardToken:String) {
        activity!!.runOnUiThread(CardDeleteAlertRunnable(this, msg, cardToken))
    }

    override fun showProgress(isCancelable: Boolean) {
    }


    /**
     * Re-reads stored_cards so storedCards matches preferences, then shows the list, or the
     * new-card form when the list is empty.
     */
    private fun updateUI() {
        storedCards = JSONArray(sp.getString("stored_cards"))
        if (storedCards.length() == 0) showAddNewCard() else showSavedCards()
    }

    /**
     * Swaps the form for the saved-cards panel and rebuilds the list from preferences.
     */
    private fun showSavedCards(){
        activity!!.runOnUiThread(Runnable {
            requireView().findViewById<WebView>(R.id.cards_webview).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.cards_layout).visibility = View.VISIBLE
            requireView().findViewById<CardForm>(R.id.card_form).visibility = View.GONE
            requireView().findViewById<View>(R.id.layout_saved_cards).visibility = View.VISIBLE
            getStoredCards()
        })
    }

    /**
     * Parses stored_cards into fresh Cards objects, so each call drops any CVV or selection held
     * by earlier objects; lastSelected is left as it was. optString gives an empty string for a
     * missing key. With no cards it shows a toast and the new-card form; otherwise setupAdapter
     * attaches a new adapter and fills it.
     */
    private fun getStoredCards() {
        val jsonArray = JSONArray(sp.getString("stored_cards"))
        map = HashMap()
        cardList = ArrayList()
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.optJSONObject(i)
            val cards = Cards()
            cards.card_number = jsonObject.optString("card_number")
            cards.card_brand = jsonObject.optString("card_brand")
            cards.card_exp_month = jsonObject.optString("card_exp_month")
            cards.card_exp_year = jsonObject.optString("card_exp_year")
            cards.card_token = jsonObject.optString("card_token")
            cards.name_on_card = jsonObject.optString("name_on_card")
            cardList.add(cards)
            // A later card with the same number replaces the earlier one here, while cardList
            // keeps both rows.
            map[cards.card_number!!] = cards
        }

        if (cardList.size == 0) {
            activity!!.runOnUiThread(Runnable {
                Toast.makeText(context, "No card are stored", Toast.LENGTH_SHORT).show()
                showAddNewCard()
            })
        } else {
            setupAdapter()
            adapter!!.addAll(cardList)
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Keeps every entry whose card_token differs, writes the rest back to stored_cards and
     * refreshes the screen. Example: three stored cards with one matching cardToken leave two;
     * with no match, all three are written back unchanged.
     */
    private fun deleteCardInStoredCards(cardToken: String){
        val jsonArray = JSONArray(sp.getString("stored_cards"))
        val arrayWithoutDeletedCard = JSONArray()
        for(i in 0 until jsonArray.length()){
            val jsonObject = jsonArray.optJSONObject(i)
            if(jsonObject.optString("card_token") != cardToken){
                arrayWithoutDeletedCard.put(jsonObject)
            }
        }
        sp.addString("stored_cards",arrayWithoutDeletedCard.toString())
        updateUI()
    }


    /**
     * Called on each refresh, so the RecyclerView gets a new layout manager and an empty adapter
     * every time. The order of ids is the order of the views array that
     * StoredCardsPopulationListener indexes.
     */
    private fun setupAdapter() {
        val linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.saved_cards).layoutManager = linearLayoutManager
        adapter = CommonRecyclerAdapter(context, arrayListOf<Cards>())
        val ids = intArrayOf(R.id.card_rb, R.id.saved_card_number, R.id.card_holder_name, R.id.card_issuer_img, R.id.saved_cvv, R.id.bin)
        adapter?.setLayoutTextViews(R.layout.item_stored_cards_list, ids)
        adapter?.setPopulationListener(StoredCardsPopulationListener(this))
        requireView().findViewById<RecyclerView>(R.id.saved_cards).adapter = adapter
    }



    /**
     * Hides the WebView and the saved list and shows the CardForm.
     */
    private fun showAddNewCard() {
        activity!!.runOnUiThread(Runnable {
            requireView().findViewById<WebView>(R.id.cards_webview).visibility = View.GONE
            requireView().findViewById<View>(R.id.layout_saved_cards).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.cards_layout).visibility = View.VISIBLE
            requireView().findViewById<CardForm>(R.id.card_form).visibility = View.VISIBLE
        })
    }

    /**
     * Shows the gateway page for url. If posting fails, for instance with the activity gone, the
     * payment is treated as failed.
     */
    private fun showWebView() {
        try {
            activity!!.runOnUiThread(ShowWebViewRunnable(this))
        }catch (e:Exception){
            showPaymentResult(status = false)
        }

    }

    /**
     * Stops all timers first, so the only timer running afterwards is the one
     * PaymentResultRunnable starts.
     */
    fun showPaymentResult(status: Boolean){
        cancelTimers()
        activity!!.runOnUiThread(PaymentResultRunnable(this, status))
    }


    /**
     * Sticky immersive mode hides the status and navigation bars while the layout extends under
     * them; failures are only logged.
     */
    internal fun hideNavigation(){
        try {
            activity?.window?.decorView?.systemUiVisibility = (
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    /**
     * One optional decimal and no grouping: 150.0 formats as 150 and 120.5 as 120.5.
     */
    internal var df:DecimalFormat = DecimalFormat("###.#")

    /**
     * A success must carry url, which is stored before the web view opens. A false success shows
     * the server's message in the Yes/No alert. Unparsable JSON or a missing key falls to the
     * catch and shows a generic alert instead.
     */
    override fun updatePayByCardResponse(res: String?) {
        try{
            val jsonObject = JSONObject(res)
            if(jsonObject.getBoolean("success")){
                url = jsonObject.getString("url")
                showWebView()
            }else{
                showAlert(jsonObject.getString("message"))
            }
        }catch (e:Exception){
            e.printStackTrace()
            showAlert("Error connecting to payment gateway.\nTry other payment types.")
        }
    }

    /**
     * On success the card is removed from stored_cards by cardTokenToDelete, which
     * DeleteYesListener sets before the request. A false success, bad JSON or a missing key all
     * show the delete error alert, which keeps the screen.
     */
    override fun updateDeleteCardResponse(res: String?) {
        try{
            val jsonObject = JSONObject(res)
            if(jsonObject.getBoolean("success")){
                activity!!.runOnUiThread(Runnable {
                    Toast.makeText(context,"Card deleted successfully",Toast.LENGTH_LONG).show()
                    // cardTokenToDelete must hold the token of the card whose delete was
                    // requested. Reading it before it is assigned throws.
                    deleteCardInStoredCards(cardTokenToDelete)
                })
            }else{
                showDeleteErrorAlert("Error deleting card, please try later.")
            }
        }catch (e:Exception){
            e.printStackTrace()
            showDeleteErrorAlert("Error deleting card, please try later.")
        }
    }

    override fun handleDeleteCardError() {
        showDeleteErrorAlert("Error deleting card, please try later.")
    }

    /**
     * Same alert as a failed pay-by-card response; Yes leads to PaymentList.
     */
    override fun handlePayByCardError() {
        showAlert("Error connecting to payment gateway\nTry other payment types.")
    }

    /**
     * Unparsable input becomes an empty object and so counts as a failure. Only a status of
     * SUCCESS, in any letter case, counts as paid: success is paid, while CHARGED or a missing
     * status is not.
     */
    override fun updateCompletePayment(res: String?) {
        val jsonObject = try {
            JSONObject(res)
        }catch (e:Exception){
            JSONObject()
        }

        if(jsonObject.has("status") && jsonObject.optString("status").equals("SUCCESS",ignoreCase = true)){
            showPaymentResult(status = true)
        }else{
            showPaymentResult(status = false)
        }

    }

    /**
     * Any error while completing the payment is shown as a failed payment.
     */
    override fun handleCompletePaymentError() {
        showPaymentResult(status = false)
    }

    /**
     * Default VIP limit, replaced by vipThreshold in initVariables before isVipEnabled is
     * computed.
     */
    internal var threshold = 200

}

/**
 * The toolbar back button: stops every timer and returns to the payment list.
 */
private class BackButtonClickListener(private val fragment: CardFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.cancelTimers()
        (fragment.activity as MainActivity).changeFragment(PaymentList(), true, false, false)
    }
}

/**
 * Shows the result of the card payment and starts its timer. Paid: the result screen and the 5 s
 * timer to PickProductFragment. Not paid: for a VIP amount the timed-out panel and the 15 s VIP
 * timer to MobileFragment, otherwise the error screen and the 7 s timer back to PaymentList.
 */
private class PaymentResultRunnable(private val fragment: CardFragment, private val status: Boolean) : Runnable {
    override fun run() {
        try {
            val activity = fragment.activity as MainActivity
            fragment.requireView().findViewById<WebView>(R.id.cards_webview).visibility = View.GONE
            fragment.requireView().findViewById<LinearLayout>(R.id.card_gateway_loader).visibility = View.GONE
            fragment.requireView().findViewById<RelativeLayout>(R.id.cards_layout).visibility = View.GONE
            // The toolbar's back button must not lead away from a result screen.
            activity.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
            // Example: with isVipEnabled true, a failure takes this branch and a success still
            // goes to the result screen; with it false, both go to the result screen.
            if (!status && fragment.isVipEnabled) {
                fragment.requireView().findViewById<RelativeLayout>(R.id.cards_timedout_layout).visibility = View.VISIBLE
                fragment.vipTimer?.start()
            } else {
                activity.showError()
                // error_img shows only for a failure. The retry button is hidden in both cases, so
                // the running timer is what leads off this screen.
                activity.findViewById<View>(R.id.error_img).visibility = if (status) View.GONE else View.VISIBLE
                activity.findViewById<TextView>(R.id.error_text1).text = if (status) "Payment successful" else "Payment failed"
                activity.findViewById<TextView>(R.id.error_text2).text = if (status) "" else "If any amount was debited it will be refunded."
                activity.findViewById<Button>(R.id.error_tryagain).visibility = View.GONE
                (if (status) fragment.cardSuccessTimer else fragment.cardfailedTimer)?.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/**
 * Fills a row of item_stored_cards_list; views are card_rb, saved_card_number, card_holder_name,
 * card_issuer_img, saved_cvv and bin, in that order. The CVV typed on a row is kept on its card,
 * and that card becomes lastSelected, which makePayment pays with.
 */
private class StoredCardsPopulationListener(private val fragment: CardFragment) : PopulationListener<Cards> {
    override fun onRowCreate(views: Array<View?>?) {}

    /**
     * Draws one row from the shared map entry for item's number, so the selection and CVV live on
     * that object across rebinding.
     */
    override fun populateFrom(view: View, position: Int, item: Cards, views: Array<View?>?) {
        val cardNumber = item.card_number!!
        val card = fragment.map.getValue(cardNumber)
        (views!![0] as RadioButton).isChecked = card.selected!!
        // Example: 4111111111111111 shows as 4111 - **** **** **** - 1111.
        val firstFourDigits = card.card_number?.substring(0, 4)
        val lastFourDigits = card.card_number?.substring(card.card_number!!.length - 4, card.card_number!!.length)
        (views[1] as TextView).text = "$firstFourDigits - **** **** **** - $lastFourDigits"
        (views[2] as TextView).text = card.name_on_card

        val brand = card.card_brand!!
        // Case-sensitive checks in this order, and the first match wins: a brand of VISA gives
        // ic_visa, and any brand matching none gives ic_sodexo.
        val image = when {
            brand.contains("MASTER") -> R.drawable.ic_mastercard
            brand.contains("MAESTRO") -> R.drawable.ic_maestro
            brand.contains("VISA") -> R.drawable.ic_visa
            brand.contains("rupay") -> R.drawable.ic_rupay
            brand.contains("AMEX") || brand.contains("AMERICAN") -> R.drawable.ic_american_express
            else -> R.drawable.ic_sodexo
        }

        (views[3] as ImageView).setImageDrawable(fragment.resources.getDrawable(image, null))

        (views[0] as RadioButton).setOnClickListener(RadioClickListener(this, card, views))

        // Only the row that is both lastSelected and selected is drawn checked, with its CVV field
        // open and the keyboard raised. Every other row is drawn unchecked with the field hidden,
        // whatever its selected flag.
        if (card.card_number == fragment.lastSelected && card.selected!!) {
            (views[0] as RadioButton).isChecked = true
            (views[4] as TextInputEditText).visibility = View.VISIBLE
            (views[4] as TextInputEditText).requestFocus()
            fragment.imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        } else {
            (views[0] as RadioButton).isChecked = false
            (views[4] as TextInputEditText).visibility = View.GONE
        }

        // A recycled row drops the watcher of the card it showed before, kept in its tag.
        (views[4] as TextInputEditText).removeTextChangedListener((views[4] as TextInputEditText).tag as TextWatcher?)
        (views[4] as TextInputEditText).tag = CvvWatcher(this, views, card, item)
        (views[4] as TextInputEditText).addTextChangedListener((views[4] as TextInputEditText).tag as TextWatcher)

        (views[5] as ImageView).setOnClickListener(DeleteClickListener(this, card))
    }

    // A tap on the row acts as a tap on its radio button.
    override fun itemClick(position: Int, mView: View) {
        mView.findViewById<RadioButton>(R.id.card_rb).performClick()
    }

    /**
     * Each edit in a row's CVV field makes that row's card lastSelected and stores the field's
     * full text on the card.
     */
    private inner class CvvWatcher(private val populationListener: StoredCardsPopulationListener, private val views: Array<View?>, private val card: Cards, private val item: Cards) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }


        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }


        /**
         * The card is the map entry, so makePayment reads this value through
         * map.getValue(lastSelected).
         */
        override fun afterTextChanged(s: Editable) {
            fragment.lastSelected = card.card_number!!
            card.card_security_code = s.toString()
        }

    }

    /**
     * Only asks for confirmation; nothing is deleted until Yes in CardDeleteAlertRunnable.
     */
    private inner class DeleteClickListener(private val populationListener: StoredCardsPopulationListener, private val mCard: Cards) : View.OnClickListener {

        override fun onClick(v: View) {
            fragment.showCardDeleteAlert(fragment.getString(R.string.delete_card_confirmation), mCard.card_token!!)
        }
    }

    /**
     * Toggles the card's selected flag and the radio together, then shows the CVV field with the
     * keyboard when selected and hides it otherwise. It does not touch other cards or
     * lastSelected, so several cards can be selected while makePayment uses only the one whose CVV
     * was last edited.
     */
    private inner class RadioClickListener(private val populationListener: StoredCardsPopulationListener, private val mCard: Cards, private val views: Array<View?>) : View.OnClickListener {
        override fun onClick(v: View) {
            (views[0] as RadioButton).isChecked = !mCard.selected!!
            mCard.selected = !mCard.selected!!
            // mCard is already the map entry, so this stores the same object again.
            fragment.map[mCard.card_number!!] = mCard

            if (mCard.selected!!) {
                (views[4] as TextInputEditText).visibility = View.VISIBLE
                (views[4] as TextInputEditText).requestFocus()
                fragment.imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
            } else {
                (views[4] as TextInputEditText).visibility = View.GONE
            }
        }
    }
}

/**
 * Yes on a showAlert dialog stops all timers and leaves for PaymentList.
 */
private class AlertYesListener(private val fragment: CardFragment) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        fragment.cancelTimers()

        (fragment.activity!! as MainActivity).changeFragment(PaymentList(), true, false, false)
    }
}

/**
 * No only closes the dialog; the screen and any running timer stay as they are.
 */
private object AlertNoListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }

}

/**
 * An alert titled with the message: Yes returns to the payment list, No stays on this screen.
 */
private class ShowAlertRunnable(private val fragment: CardFragment, private val title: String) : Runnable {
    override fun run() {
        val builder = AlertDialog.Builder(fragment.context)
        builder.setTitle(title)
        builder.setCancelable(false)
        builder.setPositiveButton("Yes", AlertYesListener(fragment))
        builder.setNegativeButton("No", AlertNoListener)
        fragment.alertCreate = builder.create()
        if (null != fragment.alertCreate) {
            fragment.alertCreate!!.show()
        }
    }
}

/**
 * Asks to confirm deleting the card with cardToken; Yes records it in cardTokenToDelete and
 * sends the delete request.
 */
private class CardDeleteAlertRunnable(private val fragment: CardFragment, private val title: String, private val cardToken: String) : Runnable {
    override fun run() {
        val builder = AlertDialog.Builder(fragment.context)
        builder.setTitle(title)
        builder.setCancelable(false)
        builder.setPositiveButton("Yes", DeleteYesListener(fragment, cardToken))
        builder.setNegativeButton("No", DeleteNoListener)
        fragment.alertCreate = builder.create()
        if (null != fragment.alertCreate) {
            fragment.alertCreate!!.show()
        }
    }
}

/**
 * cardTokenToDelete is set before deleteCard so that updateDeleteCardResponse removes the right
 * card from stored_cards.
 */
private class DeleteYesListener(private val fragment: CardFragment, private val cardToken: String) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        fragment.cardTokenToDelete = cardToken
        fragment.cardModel.deleteCard(cardToken)
    }
}

/**
 * Closing the dialog is all that No does here.
 */
private object DeleteNoListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}

private object DeleteErrorOkListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}

////////////////////////////////////////////////////////////////////////
/////////////////////////////// JUSPAY ////////////////////////////////
///////////////////////////////////////////////////////////////////////
private class ShowWebViewRunnable(private val fragment: CardFragment) : Runnable {

    /**
     * Runs on the UI thread after a pay-by-card success: hides the form and loader, shows the
     * WebView and starts a 120 s JuspayTimer before loading url.
     */
    override fun run() {
        val layout = fragment.requireView().findViewById<RelativeLayout>(R.id.cards_layout)
        layout.visibility = View.GONE

        val loader = fragment.requireView().findViewById<LinearLayout>(R.id.card_gateway_loader)
        loader.visibility = View.GONE

        val webView = fragment.requireView().findViewById<WebView>(R.id.cards_webview)
        webView.visibility = View.VISIBLE
        // start returns the timer itself, so the field holds the running instance that
        // cancelTimers and the capture check cancel.
        fragment.juspay_transaction_timer = JuspayTimer(fragment, 120000, 1000).start()

        val web_settings = webView.settings
        // JavaScript and DOM storage are turned on for the gateway page.
        web_settings.javaScriptEnabled = true
        web_settings.domStorageEnabled = true
        // The client is set before loadUrl so the capture URL is caught from the first navigation.
        webView.webViewClient = JuspayWebViewClient(fragment)

        try {
            webView.loadUrl(fragment.url)
        } catch (e: Exception) {
            Log.i("Activity", "UnsupportedEncodingException: " + e.message)
        }

    }
}

/**
 * 120 s limit on the gateway page. On expiry it stops every timer and returns to PaymentList, and
 * it skips navigation when the fragment is no longer attached.
 */
private class JuspayTimer(private val fragment: CardFragment, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        fragment.cancelTimers()

        if (fragment.activity != null) {
            (fragment.activity as MainActivity).changeFragment(PaymentList(), true, false, false)
        }
    }
}

private class JuspayWebViewClient(private val fragment: CardFragment) : WebViewClient() {
    /**
     * Logs an event on each intercepted navigation. A URL containing /juspayCapture, in any letter
     * case, ends the page: the timer is cancelled, then status CHARGED sends completePayment with
     * order_id, whose answer comes back through updateCompletePayment, and any other status shows
     * a failed payment. Returning true stops the WebView from loading the capture URL; other URLs
     * return false and load normally.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        try {
            EventLogger.addEvent(fragment.context!!, Event.JUSPAY_WEBVIEW_OPENED, HashMap())
            if (url!!.contains("/juspayCapture", ignoreCase = true)) {

                // ShowWebViewRunnable assigns this timer before loadUrl, so it is set by the time
                // the page navigates.
                fragment.juspay_transaction_timer!!.cancel()

                val uri = Uri.parse(url)

                val status = uri.getQueryParameter("status")
                val order_id = uri.getQueryParameter("order_id")

                // With no status parameter, the !! throws; the catch logs it and the method
                // returns false, so no result is shown and the WebView loads the URL.
                if (status!!.equals("CHARGED", ignoreCase = true)) {

                    val paymentResults = JSONObject()
                    paymentResults.put("status", status)
                    fragment.cardModel.completePayment("juspay", paymentResults, order_id)
                } else {
                    fragment.showPaymentResult(false)
                }
                return true
            }
        } catch (e: Exception) {
            Timber.e(e.stackTrace.toString())
        }
        return false
    }
}
