/*
 * Shows the order summary for products picked earlier: the stored selection is read from shared
 * preferences, sent to CartModel for pricing, and the returned SKUs and totals are rendered, with
 * a locally computed cart used when the server reply fails or says no. initVariables builds map
 * from the stored selection and then calls getCartData. The reply lands in updateCartData, or
 * showLocalCart runs after handleCartError gives up, and both feed setAmountFields and an adapter.
 * Pay now either sends a wallet payment through CartModel or opens PaymentList after reading the
 * active gateways. A 60-second timer, restarted on each cart reply, leaves for the landing page
 * when it runs out.
 */
package com.meltevia.loadcell.product.view

import android.app.AlertDialog
import android.os.CountDownTimer
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.meltevia.loadcell.Adapter.CommonRecyclerAdapter
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Payment.model.PaymentModel
import com.meltevia.loadcell.Payment.presenter.PaymentPresenter
import com.meltevia.loadcell.Payment.view.PaymentList
import com.meltevia.loadcell.Pojos.Offers
import com.meltevia.loadcell.Pojos.PaymentLists
import com.meltevia.loadcell.Pojos.Product.ProductDetails
import com.meltevia.loadcell.Pojos.Product.ProductItem
import com.meltevia.loadcell.Pojos.Product.Skus
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.model.CartModel
import com.meltevia.loadcell.product.presenter.CartPresenter
import com.meltevia.loadcell.v2UI.view.MobileFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject

import java.text.DecimalFormat
import java.util.Collections

/**
 * CartModel and PaymentModel are both given this fragment, so their results come back through the
 * override methods below. Only the cart and wallet gateway callbacks have bodies here.
 */
@Suppress("NAME_SHADOWING")
class CartFragment : BaseFragment(), PaymentPresenter, CartPresenter {

    lateinit var sp: SharedPreferenceHelper
    private lateinit var paymentModel : PaymentModel
    private lateinit var cartModel: CartModel
    /**
     * Read from total_count and written back unchanged by getOrderList. Both pay buttons do
     * nothing but show a toast while it is 0.
     */
    var totalCount = 0
    /**
     * The amount after offers. It comes from calculated_price, then from the server's
     * total_amount, or in showLocalCart from the sum of selling_price times quantity.
     */
    var invoiceAmount = 0.0
    var qwikcilverCheck = false
    var olaCheck = false
    var lazypayCheck = false
    internal lateinit var alertDialog: AlertDialog.Builder
    /**
     * Counts server retries in handleCartError. It is reset only in initVariables.
     */
    private var cartErrorCount = 0
    /**
     * Added to walletBalance to give the spendable limit used in setAmountFields.
     */
    private var threshold: Double = 0.0
    private var walletBalance: Double = 0.0
    /**
     * Equals threshold + walletBalance - invoiceAmount. A value of zero or more turns on wallet
     * payment.
     */
    private var postWalletBalance: Double = 0.0
    private var totalAmount: Double = 0.0
    /**
     * The size of a negative wallet balance, added to the invoice to give the total due.
     */
    private var pendingAmt: Double = 0.0
    /**
     * Set by setAmountFields. It makes pay_now call walletPay instead of checkEligibility.
     */
    private var payNeuuWallet = false
    var countDownTimer: CountDownTimer? = null
    var alertCreate: AlertDialog? = null
    /**
     * The amount before offers. In showLocalCart it is the sum of mrp times quantity. Any
     * difference from invoiceAmount shows the offer row.
     */
    var billAmount : Double = 0.0
    var errorTimer: CountDownTimer? = null
    private var offerList: ArrayList<Offers> = ArrayList()
    var skusList : ArrayList<Skus>? = null
    /**
     * ProductItem objects as JSON, in the same shape stored under selected_product_list.
     */
    var selectedJarray: JSONArray = JSONArray()
    private var productDetails : ProductDetails? = null
    var adapter : CommonRecyclerAdapter<Skus>? = null
    var productList: ArrayList<ProductItem> = ArrayList()
    /**
     * Keyed "tray_id,sku_id", so the same SKU on two trays gives two entries, and a repeated pair
     * keeps only the last item read.
     */
    var map: HashMap<String, ProductItem> = HashMap()
    /**
     * Keyed "tray_id,skuid,unit_price", so the same SKU at two prices on one tray gives separate
     * entries.
     */
    var skuMap: HashMap<String, Skus> = HashMap()
    /**
     * Keyed by the offer's sku_id. A later offer with the same sku_id replaces the earlier one.
     */
    val offerKeys: HashMap<String, Offers> = HashMap()
    /**
     * Shows at most one decimal place and no trailing zero, e.g. 45.0 prints "45" and 12.34 prints
     * "12.3".
     */
    var df: DecimalFormat = DecimalFormat("###.#")
    /**
     * Sorted and saved as doors_to_open by getOrderList. Each door appears once, and only doors
     * with a positive quantity are kept.
     */
    private var doorList: ArrayList<Int> = ArrayList()
    var tabConfig : JSONObject = JSONObject()
    private var payments : ArrayList<PaymentLists> = ArrayList()

    override fun initVariables(view: View) {
        // All cart, wallet, gateway and session values below are read from and written to this one
        // preferences file.
        sp = SharedPreferenceHelper("Load_cell_data",context)
        cartErrorCount = 0
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        (activity!! as MainActivity).setToolbarSetting()
        (activity!! as MainActivity).showBackBtn()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text="Order Summary"
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        hideNavigation()
        // A missing or malformed tab_config gives an empty object. landing_page then reads as "",
        // so the timeout goes to MobileFragment.
        tabConfig = try {
            JSONObject(sp.getString("tab_config"))
        } catch (e: Exception) {
            JSONObject()
        }
        // Going back saves the current selection and sets keep_order_data before
        // ProductListFragment is shown. The timer is created further down, before any click can
        // arrive, so it is non-null here.
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener {
            hideNavigation()
            countDownTimer!!.cancel()
            getOrderList()
            sp.addBoolean("keep_order_data",true)
            EventLogger.addEvent(context!!, Event.CART_BACK_PRESSED,HashMap())
            if(activity!=null)
                (activity!! as MainActivity).changeFragment(ProductListFragment(),false,false,false)
        }
        EventLogger.addEvent(context!!, Event.CART_PAGE_LOADED,HashMap())
         // A 60-second inactivity countdown with one-second ticks. getCartData and updateCartData
         // restart it, and the pay actions cancel it.
         countDownTimer = object : CountDownTimer(60000, 1000){
            override fun onTick(millisUntilFinished: Long) {
                // Whenever the CartFragment preference is true, the countdown restarts from 60
                // seconds and the flag is cleared, so setting it from elsewhere extends the
                // session once.
                if(sp.getBoolean("CartFragment")){
                    countDownTimer!!.cancel()
                    countDownTimer!!.start()
                    sp.addBoolean("CartFragment",false)
                }
            }

            override fun onFinish() {
                try {
                    // context can be null once the fragment is detached. The event is then skipped
                    // and the navigation check below still runs.
                    EventLogger.addEvent(context!!, Event.CART_TIMEOUT,HashMap())
                }catch (e: Exception){}
                if(activity!=null){
                    if( tabConfig.optString("landing_page")=="product"){
                        (activity!! as MainActivity).changeFragment(ProductListFragment(),true,false,false)
                    }else{
                        (activity!! as MainActivity).changeFragment(MobileFragment(),false,false,false)
                    }
                }

            }
        }.apply {
            this.start()
        }

        this.view!!.findViewById<TextView>(R.id.add_more_item).setOnClickListener(CheckoutClickListener(this))

        // The selection is saved before leaving, so the next screen reads up-to-date
        // selected_product_list, doors_to_open and amounts.
        this.view!!.findViewById<TextView>(R.id.pay_now).setOnClickListener {
            if(totalCount>0) {
                countDownTimer!!.cancel()
                getOrderList()
                if(payNeuuWallet)
                    walletPay()
                else
                    checkEligibility()
            }else{
                Toast.makeText(context!!, "Please select some items to initiate payment.", Toast.LENGTH_LONG).show()
            }
        }

        // This always goes to the payment list, even when the wallet could pay, which lets the
        // user pick another method.
        this.view!!.findViewById<LinearLayout>(R.id.change_payment).setOnClickListener {
            if(totalCount>0) {
                countDownTimer!!.cancel()
                getOrderList()
                checkEligibility()
            }else{
                Toast.makeText(context!!, "Please select some items to initiate payment.", Toast.LENGTH_LONG).show()
            }
        }

        // Both models get this fragment as their callback target, so they must exist before
        // getCartData runs below.
        paymentModel = PaymentModel(view.context,this)
        cartModel = CartModel(view.context,this)

        // The first missing or non-numeric cart value aborts the remaining reads. Example: if
        // calculated_price fails, billAmount, walletBalance and threshold all stay 0.0. An empty
        // wallet_balance or post_paid_threshold (no wallet known, as on the product landing) reads 0.0.
        try {
            val orderListString = sp.getString("selected_product_list")
            selectedJarray = JSONArray(orderListString)
            totalCount = sp.getInt("total_count")
            invoiceAmount = sp.getString("calculated_price").toDouble()
            billAmount = sp.getString("total_bill_amount").toDouble()
            walletBalance = sp.getString("wallet_balance").toDoubleOrNull() ?: 0.0
            threshold = sp.getString("post_paid_threshold").toDoubleOrNull() ?: 0.0
        } catch (e: Exception) {
            showErrorToast("Error getting cart data.Please try again later.")
        }

        // A negative balance becomes money owed, e.g. a balance of -20 gives pendingAmt 20. Zero
        // or a positive balance gives 0.
        pendingAmt = if (walletBalance < 0) -1*walletBalance else 0.0

        // Order matters: getProductList fills map from selectedJarray, and getCartData calls
        // getOrderList, which rebuilds selectedJarray and productDetails from map. Swapping these
        // would send an empty selection.
        getOffers()
        getProductList()
        getCartData()
    }

    /**
     * Requests the neuu_wallet gateway from CartModel on the UI thread.
     */
    private fun walletPay() {
        activity!!.runOnUiThread {
            sp.getString("neuu_wallet")
            cartModel.sendPaymentGateway("neuu_wallet")
        }
    }

    /**
     * Unparseable or null input becomes an empty object. getBoolean then throws, and the outer
     * catch routes to handlePaymentGatewayError, as it does for status false.
     */
    override fun updatePaymentGateway(res: String?) {
        try {
            val js = try {
                JSONObject(res)
            } catch (e: Exception) {
                JSONObject()
            }
            val status = js.getBoolean("status")
            if (status) {
                val sessionId = sp.getString("session_id")
                // A session_id of length 0 or 1 skips the camera step but still navigates.
                if(sessionId.length>1){
                    // start_cam holds the last session for which the camera was started, so a
                    // repeated success in the same session does not start it again.
                    if(sp.getString("start_cam")!=sessionId){
                        doAsync {
                            try {
                                // The session is recorded before startCamera runs, so a failed
                                // start is not retried for that session.
                                sp.addString("start_cam",sessionId)
                                paymentModel.startCamera()
                            }catch (e: Exception){
                                e.printStackTrace()
                            }
                        }
                    }
                }

            // If the fragment has no activity by now, the navigation to PickProductFragment is
            // skipped.
            activity?.runOnUiThread{
                cancelTimers()
                EventLogger.addEvent(context!!,
                    Event.NEUU_WALLET_SELECTED,HashMap())
                (activity!! as MainActivity).changeFragment(PickProductFragment(),false,false,false)
            }
        }else{
                handlePaymentGatewayError()
            }
        }catch (e: Exception){
            e.printStackTrace()
            handlePaymentGatewayError()
        }
    }

    override fun handlePaymentGatewayError() {
        activity!!.runOnUiThread(PaymentGatewayErrorHandler(this))
    }


    /**
     * Restarts the timer, shows the loaders and disables both pay actions until showCartData
     * re-enables them. It then rebuilds productDetails from map and sends it to CartModel.
     */
    fun getCartData(){
        activity!!.runOnUiThread {
            countDownTimer!!.cancel()
            countDownTimer!!.start()
            view!!.findViewById<RelativeLayout>(R.id.cart_top_bar_loader).visibility=View.VISIBLE
            view!!.findViewById<LinearLayout>(R.id.cart_top_bar).visibility=View.INVISIBLE
            view!!.findViewById<RecyclerView>(R.id.cart_recyclerview).visibility=View.GONE
            view!!.findViewById<LinearLayout>(R.id.cart_container_loader).visibility=View.VISIBLE
            view!!.findViewById<RelativeLayout>(R.id.offer_layout).visibility=View.GONE
            view!!.findViewById<RelativeLayout>(R.id.total_invoice_value_layout).visibility=View.GONE
            view!!.findViewById<TextView>(R.id.pay_now).isEnabled=false
            view!!.findViewById<TextView>(R.id.pay_now).background =resources.getDrawable(R.drawable.button_border_grey,null)
            view!!.findViewById<LinearLayout>(R.id.change_payment).isClickable=false
            view!!.findViewById<LinearLayout>(R.id.change_payment).isEnabled=false
            getOrderList()
            cartModel.getCartData(productDetails.toString())
        }
    }


    /**
     * offer_layout stays hidden here. setAmountFields decides whether it shows once the amounts
     * are known.
     */
    private fun showCartData(){
        activity!!.runOnUiThread {
            view!!.findViewById<RelativeLayout>(R.id.cart_top_bar_loader).visibility=View.GONE
            view!!.findViewById<LinearLayout>(R.id.cart_top_bar).visibility=View.VISIBLE
            view!!.findViewById<RecyclerView>(R.id.cart_recyclerview).visibility=View.VISIBLE
            view!!.findViewById<LinearLayout>(R.id.cart_container_loader).visibility=View.GONE
            view!!.findViewById<RelativeLayout>(R.id.offer_layout).visibility=View.GONE
            view!!.findViewById<RelativeLayout>(R.id.total_invoice_value_layout).visibility=View.VISIBLE
            view!!.findViewById<TextView>(R.id.pay_now).isEnabled=true
            view!!.findViewById<TextView>(R.id.pay_now).background =resources.getDrawable(R.drawable.button_border_green,null)
            view!!.findViewById<LinearLayout>(R.id.change_payment).isClickable=true
            view!!.findViewById<LinearLayout>(R.id.change_payment).isEnabled=true
        }
    }


    /**
     * The gateway flags are refreshed first, so lazypayCheck matches active_payment_gateway before
     * the eligibility call with billAmount. PaymentList is opened either way.
     */
    private fun checkEligibility(){
        getPaymentList()
        if(lazypayCheck)
            (activity!! as MainActivity).checkLpEligibility(billAmount.toString())
        if (activity!=null)
            (activity!! as MainActivity).changeFragment(PaymentList(),false,false,false)
    }
    private fun getPaymentList(){

        // An empty setting leaves all three flags at their previous values.
        if (sp.getString("active_payment_gateway")!="") {
            try {
            val payJson = sp.getString("active_payment_gateway")
            val jArray = JSONArray(payJson)
            if (jArray.length() != 0) {
                for (i in 0 until jArray.length()) {
                    // Each gateway group needs a payments array. A missing one throws, which stops
                    // the scan and leaves later flags unchanged.
                    val paymentArray = jArray.optJSONObject(i).getJSONArray("payments")
                    for (j in 0 until paymentArray.length()) {
                        val paymentObj = paymentArray.optJSONObject(j)
                        val paymentActive = paymentObj.getInt("active")
                        // Only active == 1 counts as enabled. Any other number disables the
                        // gateway.
                        val paymentBool = paymentActive == 1
                        // Names must match exactly, and other gateways are ignored. If a name
                        // appears twice, the last entry wins.
                        when {
                            paymentObj.getString("name") == "Qwikcilver" -> qwikcilverCheck = paymentBool
                            paymentObj.getString("name") == "Ola" -> olaCheck = paymentBool
                            paymentObj.getString("name") == "LazyPay" -> lazypayCheck = paymentBool
                        }
                    }
                }
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }
}

    /**
     * Example: invoiceAmount 90, billAmount 100, walletBalance -20 and threshold 150 show an offer
     * of "- 10", pendingAmt 20 and a total of 110. postWalletBalance is 150 - 20 - 90 = 40, so the
     * wallet option shows 130.
     */
    private fun setAmountFields() {
        activity!!.runOnUiThread {
            view!!.findViewById<TextView>(R.id.total_invoice_amount2).text =  resources.getString(R.string.Rs)+df.format(invoiceAmount)
            view!!.findViewById<TextView>(R.id.total_item_selected).text = totalCount.toString()
            // This is an exact double comparison, so even a tiny rounding difference shows the
            // offer row.
            if(billAmount != invoiceAmount) {
                view!!.findViewById<RelativeLayout>(R.id.offer_layout).visibility=View.VISIBLE
                view!!.findViewById<TextView>(R.id.total_bill_amount).text =  resources.getString(R.string.Rs)+df.format(billAmount)
                view!!.findViewById<TextView>(R.id.offer_amount).text =  "- "+resources.getString(R.string.Rs)+df.format(billAmount - invoiceAmount)
            }else{
                view!!.findViewById<RelativeLayout>(R.id.offer_layout).visibility=View.GONE
            }
            view!!.findViewById<RelativeLayout>(R.id.pick_payment_layout).visibility = View.GONE
            // pendingAmt is not subtracted here because a negative walletBalance already lowers
            // this value.
            postWalletBalance = threshold + walletBalance - invoiceAmount
            totalAmount = invoiceAmount + pendingAmt
            if(pendingAmt>0) {
                view!!.findViewById<RelativeLayout>(R.id.pending_amt_layout).visibility=View.VISIBLE
                view!!.findViewById<TextView>(R.id.pending_amount).text=resources.getString(R.string.Rs) + df.format(pendingAmt)
                view!!.findViewById<TextView>(R.id.total_invoice_amount).text = resources.getString(R.string.Rs)+df.format(totalAmount)
            }else{
                view!!.findViewById<RelativeLayout>(R.id.pending_amt_layout).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.total_invoice_amount).text = resources.getString(R.string.Rs)+df.format(totalAmount)
            }
            // A result of exactly zero still allows the wallet, since the spend uses up the whole
            // limit.
            if (postWalletBalance >= 0) {
                payNeuuWallet = true
                view!!.findViewById<LinearLayout>(R.id.change_payment).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.wallet_change_txt).text = "Pay using\nTiny Wallet ("+resources.getString(R.string.Rs)+df.format(threshold+walletBalance)+")"
            } else {
                payNeuuWallet = false
                view!!.findViewById<LinearLayout>(R.id.change_payment).visibility = View.GONE
            }
        }
    }

    /**
     * Each reply restarts the inactivity timer. A false res flag or any parse failure falls back
     * to the locally built cart instead of showing an error.
     */
    override fun updateCartData(res: String?) {
        activity!!.runOnUiThread {
            try {
                countDownTimer!!.cancel()
                countDownTimer!!.start()
                val json = try {
                    JSONObject(res)
                }catch (e: Exception) {
                    JSONObject()
                }
                if (json.getBoolean("res")) {
                    // res is non-null here, because a null reply fails the getBoolean check above.
                    // The raw server reply is stored as the proposed item list.
                    sp.addString("proposed_item_list", res!!)
                    val jArray = json.getJSONArray("skus")
                    // skusList and skuMap are replaced rather than appended to, so a repeated
                    // reply does not duplicate rows.
                    skuMap = HashMap()
                    skusList = ArrayList()
                    if (jArray.length() != 0) {
                        for (i in 0 until jArray.length()) {
                            val jObj = jArray.optJSONObject(i)
                            val sku = Skus()
                            sku.name = jObj.optString("name")
                            // Missing prices read as 0.0, and missing integer fields read as 0.
                            sku.sku_total = jObj.optDouble("sku_total", 0.0)
                            sku.image_url = jObj.optString("image_url")
                            sku.door_id = jObj.optInt("door_id")
                            sku.qty = jObj.optInt("qty")
                            sku.unit_price = jObj.optDouble("unit_price", 0.0)
                            sku.skuid = jObj.optInt("skuid")
                            sku.tray_id = jObj.optInt("tray_id")
                            sku.desc = jObj.optString("offer_desc")
                            sku.offer_id = jObj.optString("offer_id")
                            skusList!!.add(sku)
                            skuMap["${sku.tray_id},${sku.skuid},${sku.unit_price}"] = sku
                        }

                        // The loaders are swapped before the totals are parsed. If total_amount or
                        // bill_amount is missing, the catch below rebuilds the cart locally.
                        showCartData()
                        invoiceAmount = json.getString("total_amount").toDouble()
                        billAmount = json.getString("bill_amount").toDouble()
                        setAmountFields()
                        setUpProductAdapter()

                    } else {
                        showNoProductToast("Cart is empty. Please add some item.")
                    }

                }else{
                    showLocalCart()
                }
            }catch (e: Exception){
                e.printStackTrace()
                 showLocalCart()
            }
        }
    }

    /**
     * Rebuilds the cart from map without the server. Only items with a positive selectedQuantity
     * count toward the rows, doors and amounts, e.g. 2 units at selling_price 40 and mrp 50 add 80
     * to the invoice and 100 to the bill.
     */
    private fun showLocalCart() {
            if(activity!=null)
                activity?.runOnUiThread {
                    try {

                        countDownTimer!!.cancel()
                        countDownTimer!!.start()
                        val list : ArrayList<ProductItem> = ArrayList()
                        map.forEach { (_, value) ->
                            list.add(value)
                        }

                        val gson = Gson()
                        // The ProductItem values are converted to JSON with Gson so they can be
                        // read back with the same field names as the stored selection.
                        selectedJarray = JSONArray(gson.toJson(list))

                        skusList = ArrayList()
                        doorList = ArrayList()

                        // Both totals are recomputed from scratch, replacing any earlier server
                        // values.
                        billAmount = 0.0
                        invoiceAmount = 0.0

                        for (i in 0 until selectedJarray.length()) {
                            val jObj = selectedJarray.optJSONObject(i)
                            val skus = Skus()
                            // These use the throwing getters, so an item missing any of these
                            // fields aborts the whole rebuild and shows the error toast.
                            val price = jObj.getDouble("selling_price")
                            val qty = jObj.getInt("selectedQuantity")
                            skus.skuid=jObj.getInt("sku_id")
                            skus.name=jObj.getString("name")
                            skus.image_url=jObj.getString("image")
                            skus.sku_total = (price * qty)
                            skus.qty=qty
                            skus.unit_price=price
                            skus.door_id=jObj.getInt("door_id")
                            skus.tray_id=jObj.getInt("tray_id")
                            skus.desc = jObj.getString("offer_desc")
                            skus.mrp = jObj.getDouble("mrp").toString()
                            if(skus.qty > 0) {
                                billAmount += jObj.getDouble("mrp")*qty
                                invoiceAmount += price*qty
                                skusList!!.add(skus)
                            }
                            if (skus.qty > 0) {
                                if(!doorList.contains(skus.door_id))
                                    skus.door_id?.let { doorList.add(it) }
                            }
                        }

                        productDetails = ProductDetails()
                        productDetails!!.orderId = sp.getString("order_id")
                        productDetails!!.res = true
                        productDetails!!.total_amount = invoiceAmount
                        productDetails!!.skus=skusList

                        when {
                            skusList!!.size != 0 -> {
                                // Unlike the server path, this stores productDetails.toString() as
                                // the proposed item list and leaves the other cart preferences
                                // unchanged.
                                sp.addString("proposed_item_list",productDetails.toString())
                                showCartData()
                                setAmountFields()
                                setUpLocalProductAdapter()

                            }
                            else -> {
                                showNoProductToast("Cart is empty. Please add some item.")
                            }
                        }
                    }catch (e: Exception){
                        e.printStackTrace()
                        showErrorToast("Error getting cart data.Please try again later.")
                    }
                }
    }


    /**
     * Runs the toast runnable on the UI thread with this fragment and the message.
     */
    private fun showNoProductToast(message: String) {
        activity!!.runOnUiThread(
            ShowNoProductToastRunnable(
                this,
                message
            )
        )
    }

    private fun showErrorToast(message: String) {
        activity!!.runOnUiThread(
            ShowErrorToastRunnable(
                this,
                message
            )
        )
    }


    private fun cancelTimers() {
    }


    /**
     * Uses sticky immersive mode, which hides the status and navigation bars. It is applied at
     * start and again on back press.
     */
    fun hideNavigation(){
        if(activity!=null) {
            // Each part of the chain is null-checked, so calling this after detach does nothing.
            if (activity?.window != null && activity?.window?.decorView != null && activity!=null)
                activity?.window?.decorView?.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    /**
     * Retries the server up to five times, then uses the local cart. With the count at 0 through 4
     * each error calls getCartData again, and the sixth error shows showLocalCart.
     */
    override fun handleCartError() {
        activity!!.runOnUiThread {
            if(cartErrorCount<5) {
                getCartData()
                cartErrorCount++
            }
            else
                showLocalCart()
        }
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_cart
    }


    override fun showProgress(isCancelable: Boolean) {

    }

    override fun removeProgress() {

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }

    /**
     * Returning null means this fragment gives the base class no view presenter.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }


    override fun updateGetPaymentStatus(res: String?) {

    }

    override fun updateGetStoredCards(res: String?) {

    }

    override fun updateProcessPaymentResponse(res: String?) {

    }

    override fun handleProcessPaymentError() {

    }

    override fun updateCompletePaymentResponse(res: String?) {

    }

    override fun updateLpEligibilty(res: String) {

    }

    override fun updateLpInitiate(res: String?) {

    }

    override fun updateSendPaymentResponse(res: String) {

    }

    override fun updateLpDebitAmt(res: String?) {

    }

    override fun handleLpDebitAmtError() {

    }

    override fun handleNetworkError() {

    }

    override fun updateGetWalletAmtResponse(res: String) {

    }


    /**
     * Rebuilds selectedJarray, productDetails, skusList and doorList from map and saves them.
     * Zero-quantity items stay in the saved selection but are left out of skus and doors. The
     * saved amounts are the current fields and are not recomputed.
     */
    fun getOrderList(){
        val list : ArrayList<ProductItem> = ArrayList()
        // map is a HashMap, so the rebuilt array may list items in a different order than the
        // stored selection.
        map.forEach { (_, value) ->
            list.add(value)
        }

        val gson = Gson()
        selectedJarray = JSONArray(gson.toJson(list))

        productDetails = ProductDetails()
        productDetails?.orderId = sp.getString("order_id")
        productDetails?.res = true
        // The total uses the current invoiceAmount, which may be the server figure and not the sum
        // of the rows.
        productDetails?.total_amount = invoiceAmount
        skusList = ArrayList()
        doorList = ArrayList()

        for (i in 0 until selectedJarray.length()) {
            val jObj = selectedJarray.optJSONObject(i)
            val skus = Skus()
            val price = jObj.getDouble("selling_price")
            val qty = jObj.getInt("selectedQuantity")
            skus.skuid=jObj.getInt("sku_id")
            skus.name=jObj.getString("name")
            skus.image_url=jObj.getString("image")
            skus.sku_total = (price * qty)
            skus.qty=qty
            skus.unit_price=price
            skus.door_id=jObj.getInt("door_id")
            skus.tray_id=jObj.getInt("tray_id")
            skus.desc = jObj.getString("offer_desc")
            skus.mrp = jObj.getDouble("mrp").toString()
            if(skus.qty > 0) {
                skusList?.add(skus)
            }
            if (skus.qty > 0) {
                if(!doorList.contains(skus.door_id))
                    skus.door_id?.let { doorList.add(it) }
            }

        }

        productDetails?.skus=skusList

        sp.addString("selected_product_list",selectedJarray.toString())
        sp.addInt("total_count",totalCount)
        // The doors are sorted before saving, e.g. doors 3, 1 and 3 on selected items are stored
        // as "[1, 3]".
        Collections.sort(doorList)
        sp.addString("doors_to_open",doorList.toString())
        sp.addString("calculated_price",invoiceAmount.toString())
        sp.addString("total_bill_amount",billAmount.toString())

    }

    /**
     * Missing fields use opt defaults, so this never throws on a partial item. productList is
     * appended to and not cleared, so it only holds a clean list on the first call.
     */
    private fun getProductList() {
        for (i in 0 until selectedJarray.length()) {
            val jObject = selectedJarray.optJSONObject(i)
            val item = ProductItem()
            item.name = jObject.optString("name")
            item.tray_id = jObject.optInt("tray_id")
            item.discount = jObject.optInt("discount")
            item.door_id = jObject.optInt("door_id")
            item.image = jObject.optString("image")
            item.isSelected = jObject.optBoolean("isSelected")
            item.mrp = jObject.optDouble("mrp", 0.0)
            item.quantity = jObject.optInt("quantity")
            item.selectedQuantity = jObject.optInt("selectedQuantity")
            item.selling_price = jObject.optDouble("selling_price", 0.0)
            item.sku_id = jObject.optInt("sku_id")
            item.offer_price = jObject.optDouble("offer_price", 0.0)
            item.offer_desc = jObject.optString("offer_desc")
            // Every stored item enters map, including those with zero quantity. getOrderList keeps
            // them in the saved selection.
            map["${item.tray_id},${item.sku_id}"] = item
            if (item.selectedQuantity > 0) {
                productList.add(item)
            }
        }
    }

    /**
     * Each offer is parsed inside its own try, so one bad entry is skipped and the rest are kept.
     * A bad or empty offers_list leaves offerList as it was.
     */
    private fun getOffers(){
        try {
            val offerString = sp.getString("offers_list")
            val jsonArray = JSONArray(offerString)
            offerList = ArrayList()
            for(i in 0 until jsonArray.length()){
                try {
                    val offerObj = jsonArray.optJSONObject(i)
                    val offer = Offers()
                    offer.allowedQty = offerObj.optInt("allowed_qty",0)
                    offer.skuId = offerObj.optString("sku_id","")
                    offer.desc = offerObj.optString("offer_desc","")
                    // optDouble without a fallback gives NaN when offer_price is absent.
                    offer.price = offerObj.optDouble("offer_price")
                    offerList.add(offer)
                    offerKeys[offer.skuId] = offer
                }catch (e: Exception){
                    e.printStackTrace()
                }
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }
    /**
     * Used for the rows returned by the server.
     */
    private fun setUpProductAdapter() {
        activity!!.runOnUiThread (ProductAdapterSetup(this))
    }


    /**
     * Used when the rows were built from local data in showLocalCart.
     */
    private fun setUpLocalProductAdapter() {
        activity!!.runOnUiThread (LocalProductAdapterSetup(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops onFinish from navigating after the fragment is gone.
        countDownTimer?.cancel()
        alertCreate?.dismiss()
    }

}
