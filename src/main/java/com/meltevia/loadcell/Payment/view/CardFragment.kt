package com.meltevia.loadcell.Payment.view

import android.app.AlertDialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.support.design.widget.TextInputEditText
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.meltevia.loadcell.Adapter.PopulationListener
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Pojos.Cards
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import org.json.JSONObject
import timber.log.Timber

class CardFragment : Fragment() {
    private val params = HashMap<String, Any>()

    private lateinit var cardModel : CardModel
    private var alertCreate: AlertDialog? = null
    private var url : String? = null
    private var lastSelected : String? = null
    private var juspay_transaction_timer : CountDownTimer? = null

    lateinit var imm : InputMethodManager

    var cards : ArrayList<Cards>? = null
    var amount : String? = null
    var device : String? = null
    var orderId : String? = null
    var subscriptionId : String? = null

    var map : HashMap<String, Cards> = HashMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        (activity!! as MainActivity).setToolBarVisibility(true)
        (activity!! as MainActivity).setDrawerIndicatorEnabled()
        (activity!! as MainActivity).setToolbartitle(getString(R.string.pay_recharge))

        val args = arguments
        if (args != null) {
            amount = args.getString("amount")
            device = args.getString("device_name")
            orderId = args.getString("order_id")
            subscriptionId = args.getString("subscription_id")

            cards = args.getParcelableArrayList<Cards>("cards")
        }

        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        return inflater.inflate(R.layout.fragment_card, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val cardListView = view.findViewById<ListView>(R.id.card_lv)
        val payText = view.findViewById<TextView>(R.id.button_pay_using)

        if (amount?.equals("0")!!) {
            cardListView.visibility = View.GONE
            payText.text = resources.getString(R.string.connect_axl_card)
        } else {
            cardListView.visibility = View.VISIBLE
            payText.text = resources.getString(R.string.add_new_card)
            val cardAdapter = PopulationAdapter(context!!, R.layout.card_rowlayout, 6, cards, CardPopulationListener())
            cardListView.adapter = cardAdapter
        }

        payText.setOnClickListener {
            params["redirect_after_pay"] = true
            proceedToPayment()
        }

        viewModel()
    }

    private fun viewModel() {
        cardModel = ViewModelProviders.of(this).get(CardModel::class.java)
        subscribe()
    }

    private fun subscribe() {
        cardModel.loading.observe(viewLifecycleOwner, Observer { loading ->
            loading.getContentIfNotHandled()?.let {
                when {
                    loading.peekContent() is LoadingStatus.START -> {
                        showLoading()
                    }
                    loading.peekContent() is LoadingStatus.END -> {
                        cancelTimers()
                        hideLoading()
                    }
                }

            }
        })

        cardModel.payload.observe(viewLifecycleOwner, Observer { payload ->
            //TODO: SHOW ERROR MESSAGE
            payload.getContentIfNotHandled()?.let {
                when {
                    payload.peekContent() is Payload.ERROR -> {}

                    payload.peekContent() is Payload.DELETE_SUCCESS -> AlertRunnable(getString(R.string.delete_card_success)).run()

                    payload.peekContent() is Payload.DELETE_ERROR -> Handler().post(DeleteErrorRunnable())

                    payload.peekContent() is Payload.REMOVE_CARD_DIALOG -> Handler().post(DeleteConfirmRunnable(getString(R.string.delete_card_confirmation), (payload.peekContent() as Payload.REMOVE_CARD_DIALOG).value))
                }
            }
        })

        cardModel.refUpdatePayment.observe(viewLifecycleOwner, Observer { ref ->
            ref.getContentIfNotHandled()?.let {
                when {
                    ref.peekContent() is Payload.USER_PAYMENT_SUCCESS_WITHOUT_REFRESH -> paymentSuccess((ref.peekContent() as Payload.USER_PAYMENT_SUCCESS_WITHOUT_REFRESH).value)

                    ref.peekContent() is Payload.PAYMENT_SUCCESS_WITHOUT_REFRESH -> paymentSuccess(false)

                    ref.peekContent() is Payload.PAYMENT_ERROR_WITHOUT_REFRESH -> paymentSuccess(false)

                    ref.peekContent() is Payload.CRITICAL_ERROR -> cardModel.recreatePaymentJuspay()
                }
            }
        })

        cardModel.url.observe(viewLifecycleOwner, Observer { url ->
            url.getContentIfNotHandled()?.let {
                if (it.isNotEmpty()) {
                    this.url = it
                    Handler().post(ShowWebViewRunnable())
                }
            }
        })
    }

    private fun showLoading() {
        val layout = requireView().findViewById<RelativeLayout>(R.id.cards_layout)
        layout.visibility = View.GONE
        val loader = requireView().findViewById<LinearLayout>(R.id.card_gateway_loader)
        loader.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        val loader = requireView().findViewById<LinearLayout>(R.id.card_gateway_loader)
        loader.visibility = View.GONE
        val layout = requireView().findViewById<RelativeLayout>(R.id.cards_layout)
        layout.visibility = View.VISIBLE
    }

    private fun proceedToPayment() {
        cardModel.preAuthPayment(PreAuthRequest(amount!!.toDouble(), device!!, subscriptionId))
    }

    private fun paymentSuccess(userAdded : Boolean) {
        cancelTimers()

        if (!userAdded) {
            val eventParams = HashMap<String, Any>()
            eventParams[Event.Param.ORDER_ID] = orderId!!
            eventParams[Event.Param.AMOUNT] = amount!!
            requireContext().let { EventLogger.addEvent(it, Event.RECHARGE_SUCCESS, eventParams) }
            if (activity != null) {
                (activity as MainActivity).changeFragment(PaymentList(), false, false, false)
            }
        } else {
            cardModel.cardList()
        }
    }

    private fun cancelTimers() {
        juspay_transaction_timer?.cancel()
    }

    private inner class CardPopulationListener : PopulationListener<Cards> {
        override fun onRowCreate(views: Array<View?>?) {}

        override fun populateFrom(view: View, position: Int, item: Cards, views: Array<View?>?) {
            val pos = item.card_number!!
            val card = map.getValue(pos)
            (views!![0] as RadioButton).isChecked = card.selected!!
            val t4NumStart = card.card_number?.substring(0, 4)
            val t4NumEnd = card.card_number?.substring(card.card_number!!.length - 4, card.card_number!!.length)
            (views[1] as TextView).text = "$t4NumStart - **** **** **** - $t4NumEnd"
            (views[2] as TextView).text = card.name_on_card

            val brand = card.card_brand!!
            val image = when {
                brand.contains("MASTER") -> R.drawable.ic_mastercard
                brand.contains("MAESTRO") -> R.drawable.ic_maestro
                brand.contains("VISA") -> R.drawable.ic_visa
                brand.contains("rupay") -> R.drawable.ic_rupay
                brand.contains("AMEX") || brand.contains("AMERICAN") -> R.drawable.ic_american_express
                else -> R.drawable.ic_sodexo
            }

            (views[3] as ImageView).setImageDrawable(resources.getDrawable(image, null))

            (views[0] as RadioButton).setOnClickListener(RadioClickListener(this, card, views))
            view.setOnClickListener(ItemClickListener(this, card, views))

            if (card.card_number == lastSelected && card.selected!!) {
                (views[0] as RadioButton).isChecked = true
                (views[4] as TextInputEditText).visibility = View.VISIBLE
                (views[4] as TextInputEditText).requestFocus()
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
            } else {
                (views[0] as RadioButton).isChecked = false
                (views[4] as TextInputEditText).visibility = View.GONE
            }

            (views[4] as TextInputEditText).addTextChangedListener(CardNumberWatcher(this, views, card, item))

            (views[5] as ImageView).setOnClickListener(DeleteClickListener(this, card))
        }

        override fun itemClick(position: Int, mView: View) {}

        private inner class CardNumberWatcher(private val populationListener: CardFragment.CardPopulationListener, private val views: Array<View?>, private val card: Cards, private val item: Cards) : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }


            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }


            override fun afterTextChanged(s: Editable) {
                lastSelected = card.card_number

                if (s.toString().length == 3) {
                    if (Utils.checkCVV(s.toString(), card.card_brand!!)) {
                        view!!.findViewById<View>(R.id.card_cvc_error).visibility = View.GONE

                        cardModel.getHash(hashMapOf("card_tokens" to card.card_token!!))
                    } else {
                        view!!.findViewById<View>(R.id.card_cvc_error).visibility = View.VISIBLE
                    }
                }
            }

        }

        private inner class DeleteClickListener(private val populationListener: CardFragment.CardPopulationListener, private val mCard: Cards) : View.OnClickListener {

            override fun onClick(v: View) {
                cardModel.removeCard(mCard)
            }
        }

        private inner class RadioClickListener(private val populationListener: CardFragment.CardPopulationListener, private val mCard: Cards, private val views: Array<View?>) : View.OnClickListener {
            override fun onClick(v: View) {
                (views[0] as RadioButton).isChecked = !mCard.selected!!
                mCard.selected = !mCard.selected!!
                map[mCard.card_number!!] = mCard

                if (mCard.selected!!) {
                    (views[4] as TextInputEditText).visibility = View.VISIBLE
                    (views[4] as TextInputEditText).requestFocus()
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                } else {
                    (views[4] as TextInputEditText).visibility = View.GONE
                }
            }
        }

        private inner class ItemClickListener(private val populationListener: CardFragment.CardPopulationListener, private val mCard: Cards, private val views: Array<View?>) : View.OnClickListener {
            override fun onClick(v: View) {
                (views[0] as RadioButton).isChecked = !mCard.selected!!
                mCard.selected = !mCard.selected!!
                map[mCard.card_number!!] = mCard

                if (mCard.selected!!) {
                    (views[4] as TextInputEditText).visibility = View.VISIBLE
                    (views[4] as TextInputEditText).requestFocus()
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                } else {
                    (views[4] as TextInputEditText).visibility = View.GONE
                }
            }
        }
    }

    private inner class AlertYesListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            cancelTimers()

            (activity!! as MainActivity).changeFragment(PaymentList(), true, false, false)
        }
    }

    private object AlertNoListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
        }

    }

    private inner class DeleteErrorRunnable : Runnable {
        override fun run() {
            val title = "Sorry, could not process the request. Pls try again"

            val builder = AlertDialog.Builder(context!!)
            builder.setTitle(title)
            builder.setCancelable(false)
            builder.setPositiveButton("Ok", DeleteErrorOkListener)
            alertCreate = builder.create()
            if (null != alertCreate) {
                alertCreate!!.show()
            }
        }

    }

    private inner class AlertRunnable(private val title: String) : Runnable {
        override fun run() {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(title)
            builder.setCancelable(false)
            builder.setPositiveButton("Yes", AlertYesListener())
            builder.setNegativeButton("No", AlertNoListener)
            alertCreate = builder.create()
            if (null != alertCreate) {
                alertCreate!!.show()
            }
        }
    }

    private inner class DeleteConfirmRunnable(private val title: String, private val cardToken: String) : Runnable {
        override fun run() {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(title)
            builder.setCancelable(false)
            builder.setPositiveButton("Yes", DeleteYesListener(cardToken))
            builder.setNegativeButton("No", DeleteNoListener)
            alertCreate = builder.create()
            if (null != alertCreate) {
                alertCreate!!.show()
            }
        }
    }

    private inner class DeleteYesListener(private val cardToken: String) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            cardModel.deleteCard(cardToken)
        }
    }

    private object DeleteNoListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {}
    }

    private object DeleteErrorOkListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {}
    }

    ////////////////////////////////////////////////////////////////////////
    /////////////////////////////// JUSPAY ////////////////////////////////
    ///////////////////////////////////////////////////////////////////////
    private inner class ShowWebViewRunnable : Runnable {

        override fun run() {
            val layout = requireView().findViewById<RelativeLayout>(R.id.cards_layout)
            layout.visibility = View.GONE

            val loader = requireView().findViewById<LinearLayout>(R.id.card_gateway_loader)
            loader.visibility = View.GONE

            val webView = requireView().findViewById<WebView>(R.id.cards_webview)
            webView.visibility = View.VISIBLE
            juspay_transaction_timer = JuspayTimer(120000, 1000).start()

            val web_settings = webView.settings
            web_settings.javaScriptEnabled = true
            web_settings.domStorageEnabled = true
            webView.webViewClient = JuspayWebViewClient()

            try {
                webView.loadUrl(url)
            } catch (e: Exception) {
                Log.i("Activity", "UnsupportedEncodingException: " + e.message)
            }

        }
    }

    private inner class JuspayTimer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(l: Long) {}

        override fun onFinish() {
            cancelTimers()

            if (activity != null) {
                (activity as MainActivity).changeFragment(PaymentList(), true, false, false)
            }
        }
    }

    private inner class JuspayWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            try {
                EventLogger.addEvent(context!!, Event.JUSPAY_WEBVIEW_OPENED, HashMap())
                if (url!!.contains("/juspayCapture", ignoreCase = true)) {

                    juspay_transaction_timer!!.cancel()

                    val uri = Uri.parse(url)

                    val status = uri.getQueryParameter("status")
                    val order_id = uri.getQueryParameter("order_id")

                    if (status!!.equals("CHARGED", ignoreCase = true)) {

                        val paymentResults = JSONObject()
                        paymentResults.put("status", status)
                        cardModel.completePayment("juspay", paymentResults, order_id)
                    } else {
                        paymentSuccess(false)
                    }
                    return true
                }
            } catch (e: Exception) {
                Timber.e(e.stackTrace.toString())
            }
            return false
        }
    }
}
