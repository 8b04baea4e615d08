/*
 * Shows the end-of-order invoice screen and sends the user on to the next customer's phone-entry
 * screen. initVariables sets up the toolbar, the timers and the click handlers, then asks
 * ItemBillingModel for the final order. The JSON reply comes back through updateGetSale, which
 * fills skulist and total_amount and then runs createBill on the UI thread to show the
 * RecyclerView bill. updatePaymentDebit fills in the collected and pending or refunded amounts. A
 * 15-second timer, or the finish button, opens MobileFragment or OtpPhoneFragment depending on the
 * "v1.5_flow" flag in tab_config. Any failure shows an error layout and starts a 10-second timer
 * that opens SetupFragment.
 */
package com.meltevia.loadcell.Door.view

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.CountDownTimer
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.eyalbira.loadingdots.LoadingDots
import com.meltevia.loadcell.Adapter.CommonRecyclerAdapter
import com.meltevia.loadcell.Adapter.PopulationListener
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Door.model.ItemBillingModel
import com.meltevia.loadcell.Door.presenter.ItemBillingPresenter
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Payment.model.PaymentModel
import com.meltevia.loadcell.Payment.presenter.PaymentPresenter
import com.meltevia.loadcell.Pojos.SKU
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.v2UI.view.MobileFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import org.json.JSONObject

import timber.log.Timber

/**
 * Implements both presenter interfaces so that ItemBillingModel and PaymentModel can call back
 * into this fragment with `this`. Only updateGetSale, updatePaymentDebit and the error handlers
 * have bodies.
 */
class ItemBillingFragment : BaseFragment(), ItemBillingPresenter, PaymentPresenter {

    lateinit var phone: String
    lateinit var order_id: String
    lateinit var user_type: String
    /**
     * Starts as an empty list and is only ever appended to, by updateGetSale. createBill shows the
     * bill only when it holds at least one entry.
     */
    internal var skulist: MutableList<SKU>? = ArrayList()
    lateinit var sp: SharedPreferenceHelper
    /**
     * Taken from the reply's integer "total_amount", not summed from skulist, and shown truncated
     * through toInt.
     */
    internal var total_amount: Double = 0.0
    internal lateinit var itemBillingModel: ItemBillingModel
    private var adapter: CommonRecyclerAdapter<SKU>? = null
    /**
     * Created in initVariables, first started when updateGetSale runs, and restarted by taps on
     * the layout.
     */
    internal var timedOutTimer: CountDownTimer? = null
    internal var errorTimer: CountDownTimer? = null
    lateinit var paymentModel: PaymentModel
    /**
     * Returns null, so BaseFragment gets no presenter from this screen.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    /**
     * Cancels both countdowns so that neither onFinish can switch fragments after this one is
     * destroyed.
     */
    override fun onDestroy() {
        if (timedOutTimer != null) timedOutTimer!!.cancel()
        if (errorTimer != null) errorTimer!!.cancel()
        super.onDestroy()

    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_item_billing
    }

    /**
     * The order matters here: timedOutTimer must exist before getFinalOrder runs, because
     * updateGetSale calls timedOutTimer!!.start(). Any exception in this block, such as a missing
     * activity or context, ends up in handleNetworkError and its error layout.
     */
    override fun initVariables(view: View) {

        try {
            // Sets immersive sticky fullscreen, which hides the status and navigation bars until
            // the user swipes them back.
            activity?.window?.decorView?.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
            (activity as MainActivity).setToolbarSetting()
            (activity as MainActivity).hideBackBtn()
            // The heading text is set but kept INVISIBLE. createBill makes it visible only when
            // there are items to show.
            activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Thank you!"
            activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.INVISIBLE
            activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
            activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
            // Both models get this fragment as their callback target, and their replies arrive in
            // the update and handle methods below.
            paymentModel = PaymentModel(context!!, this)
            itemBillingModel = ItemBillingModel(view.context, this)
            // Reads from the "Load_cell_data" preference store. The order_id read here is
            // overwritten by the "orderId" in a successful final-order reply.
            sp = SharedPreferenceHelper("Load_cell_data", context)
            phone = sp.getString("user_phone")
            order_id = sp.getString("order_id")
            EventLogger.addEvent(context!!, Event.INVOICE_PAGE_LOADED, HashMap())
            // Runs for 15 seconds with 1-second ticks, and the ticks only log the milliseconds
            // left.
            timedOutTimer = object : CountDownTimer(15000L, 1000L) {

                override fun onTick(millisUntilFinished: Long) {
                    Log.d("time", millisUntilFinished.toString())
                }

                override fun onFinish() {
                    if (activity != null) {
                        // tab_config is read when the timer finishes, not when it is created, so
                        // it reflects the stored value at that moment.
                        val jsonObject = JSONObject(sp.getString("tab_config"))
                        // optBoolean returns false when the key is absent, so a missing flag leads
                        // to OtpPhoneFragment.
                        if (jsonObject.optBoolean("v1.5_flow")) {
                            (activity as MainActivity).changeFragment(MobileFragment(), false, false, false)
                        } else {
                            (activity as MainActivity).changeFragment(OtpPhoneFragment(), false, false, false)
                        }
                    }
                }
            }
            // Calling cancel and then start resets the countdown to a full 15 seconds. If no reply
            // has arrived yet, a tap starts the timer early.
            requireView().findViewById<RelativeLayout>(R.id.itembilling_layout).setOnClickListener {
                Timber.d("ItemBillingFragment - Layout click restart timer")
                timedOutTimer!!.cancel()
                timedOutTimer!!.start()
            }

            // The eligibility is stored only when payment_type matches "ola", ignoring case.
            // Otherwise user_type holds the literal four-letter string "null", not a Kotlin null.
            if (sp.getString("payment_type").equals("ola", ignoreCase = true)) {
                user_type = sp.getString("user_ola_eligibility")
            } else {
                user_type = "null"
            }
            // Sends the final-order request. The reply comes back through updateGetSale or through
            // one of the error handlers.
            itemBillingModel.getFinalOrder()
            // Uses the same branching as the timer's onFinish but has no activity null check. It
            // navigates at once and leaves timedOutTimer running until onDestroy cancels it.
            requireView().findViewById<Button>(R.id.finish).setOnClickListener {
                val jsonObject = JSONObject(sp.getString("tab_config"))
                if (jsonObject.optBoolean("v1.5_flow")) {
                    (activity as MainActivity).changeFragment(MobileFragment(), false, false, false)

                } else {
                    (activity as MainActivity).changeFragment(OtpPhoneFragment(), false, false, false)

                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            handleNetworkError()
        }
    }

    /**
     * Builds a new adapter over an empty list each time it is called. createBill calls it and then
     * fills the adapter with addAll.
     */
    private fun setUpAdapter() {
        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager

        // Adds a vertical divider that matches the layout manager's orientation. createBill has
        // already added a SimpleDividerItemDecoration to the same RecyclerView just before this
        // call.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
                DividerItemDecoration(
                        requireView().findViewById<RecyclerView>(R.id.recyclerView).context,
                        layoutManager.getOrientation()
                )
        )
        adapter = CommonRecyclerAdapter(context, ArrayList())

        // The three ids map in order to views[0], views[1] and views[2] in populateFrom below.
        adapter!!.setLayoutTextViews(R.layout.sku_item_list, intArrayOf(R.id.product_name, R.id.quantity, R.id.price))
        // Only populateFrom does anything. For an SKU with qty "2" and skuTotal "40", it writes
        // the name, "x2" and "₹40". Row creation and clicks are ignored.
        adapter!!.setPopulationListener(object : PopulationListener<SKU> {
            // Row created
            override fun onRowCreate(views: Array<View?>?) {}

            // Row clicked
            override fun itemClick(position: Int, mView: View) {

            }

            // Populate data in widgets
            override fun populateFrom(view: View, position: Int, sku: SKU, views: Array<View?>?) {
                (views!![0] as TextView).text = sku.name
                (views[1] as TextView).text = "x" + sku.qty
                (views[2] as TextView).text = "₹" + sku.skuTotal

            }


        })

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

    }

    /**
     * Changes views, so it must run on the UI thread, which is why updateGetSale calls it through
     * runOnUiThread. A non-empty skulist shows the full bill. An empty or null skulist shows the
     * no-item layout instead.
     */
    fun createBill() {
        try {
            EventLogger.addEvent(context!!, Event.INVOICE_GENERATED, HashMap())
            if (skulist != null && skulist!!.size > 0) {
                val layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                )

                // Only the top margin goes through dpToPx(50). The other three margins are 10 raw
                // pixels.
                layoutParams.setMargins(10, dpToPx(50), 10, 10)
                requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutParams = layoutParams
                requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(SimpleDividerItemDecoration(context!!))
                setUpAdapter()
                adapter!!.addAll(skulist!!)
                adapter!!.notifyDataSetChanged()
                requireView().findViewById<LoadingDots>(R.id.billing_loader).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.invoice_text).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.bill_layout).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.itembilling_layout_child).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.contact_info).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.total_value).visibility = View.VISIBLE
                // The value is truncated, not rounded. For example, 149.0 shows as "₹149".
                requireView().findViewById<TextView>(R.id.total_value).text = "₹" + total_amount.toInt()
                activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
                activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
                activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
                activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
            } else {

                // bill_layout is set INVISIBLE rather than GONE, so it keeps its space in the
                // layout while no_item is shown.
                requireView().findViewById<LoadingDots>(R.id.billing_loader).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.invoice_text).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.itembilling_layout_child).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.bill_layout).visibility = View.INVISIBLE
                requireView().findViewById<TextView>(R.id.no_item).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.contact_info).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.refund_text).visibility = View.INVISIBLE
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure while building the bill switches to the error layout and its 10-second
            // return to setup.
            handleNetworkError("")
        }

    }

    /**
     * The 15-second timer starts first, so it runs whether the reply succeeds or not. A body that
     * is not valid JSON becomes an empty object. Its optString("res") is then "", so it takes the
     * no-item branch instead of throwing.
     */
    override fun updateGetSale(response: String) {
        var jsonObject: JSONObject
        Log.d("final order", response)
        try {
            timedOutTimer!!.start()
            try {
                jsonObject = JSONObject(response)
            } catch (ex: Exception) {
                jsonObject = JSONObject()
            }

            // "res" must equal "True", ignoring case. Any other value, or a missing key, counts as
            // failure.
            if (jsonObject.optString("res").equals("True", ignoreCase = true)) {
                order_id = jsonObject.getString("orderId")
                // getInt and getJSONArray throw if a key is missing or has the wrong type. The
                // outer catch then sends the screen to the error layout.
                total_amount = jsonObject.getInt("total_amount").toDouble()

                val skuArray = jsonObject.getJSONArray("skus")

                for (i in 0 until skuArray.length()) {
                    val sku = SKU()
                    val skuJson = skuArray.optJSONObject(i)

                    // toLong throws NumberFormatException if "skuid" is not numeric, which also
                    // ends in the error layout.
                    sku.id = skuJson.getString("skuid").toLong()
                    sku.name = skuJson.getString("name")
                    sku.setSellingPrice(skuJson.getString("unit_price"))
                    sku.skuTotal = skuJson.getInt("sku_total").toString()
                    sku.qty = skuJson.getInt("qty").toString()
                    sku.imageUrl = skuJson.getString("image_url")
                    // Only SKUs with an id below 10000 are listed. For example, 9999 is added and
                    // 10000 is skipped, while total_amount still comes from the server's figure.
                    if (sku.id < 10000) {
                        skulist!!.add(sku)
                    }

                }


            } else {
                // On failure the no-item layout is shown here. createBill then runs below with an
                // unchanged skulist, which is still empty on a first reply, so it sets the same
                // layout again.
                activity!!.runOnUiThread {
                    requireView().findViewById<LoadingDots>(R.id.billing_loader).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.invoice_text).visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.itembilling_layout_child).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.bill_layout).visibility = View.INVISIBLE
                    requireView().findViewById<TextView>(R.id.no_item).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.no_item).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.contact_info).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.refund_text).visibility = View.INVISIBLE
                }

            }
            // Runs in both branches, so createBill alone decides between the bill and the no-item
            // layout from the contents of skulist.
            activity!!.runOnUiThread { createBill() }


        } catch (e: Exception) {
            e.printStackTrace()
            handleNetworkError("")
        }
    }

    /**
     * The payment callbacks below with empty bodies do nothing on this screen.
     */
    override fun updateCompletePaymentResponse(res: String?) {}

    override fun updateProcessPaymentResponse(res: String?) {}

    override fun updateLpEligibilty(res: String) {

    }

    override fun updateOlaEligibility(res: String?) {

    }

    override fun updateLpInitiate(res: String?) {

    }

    override fun updateSendPaymentResponse(res: String) {

    }

    /**
     * "collected_amt" is required. When "refund_amt" is present, it takes the place of
     * "pending_amt", and the balance is relabelled and coloured green. For example,
     * {"collected_amt":"100","refund_amt":"20"} shows "₹100" collected and "₹20" refunded. A reply
     * with neither refund_amt nor pending_amt throws and shows the error layout.
     */
    override fun updatePaymentDebit(res: String?) {
        var amt_collected = "0"
        var amt_pending = "0"
        try {

            val jsonObject = JSONObject(res)
            amt_collected = jsonObject.getString("collected_amt")
            if (jsonObject.has("refund_amt")) {
                activity!!.runOnUiThread {
                    requireView().findViewById<TextView>(R.id.balance_text).text = "Amount refunded"
                    requireView().findViewById<TextView>(R.id.balance_text).setTextColor(Color.GREEN)
                    requireView().findViewById<TextView>(R.id.balance_value).setTextColor(Color.GREEN)
                }
                amt_pending = jsonObject.getString("refund_amt")
            } else {
                amt_pending = jsonObject.getString("pending_amt")
            }
            activity!!.runOnUiThread {
                // refund_text is only hidden when the amount is zero; an empty amount counts as
                // zero.
                if ((amt_pending.toDoubleOrNull() ?: 0.0) == 0.0) {
                    requireView().findViewById<TextView>(R.id.refund_text).visibility = View.INVISIBLE
                }
            }

            // Fills in both amounts and swaps their loaders for the values. The amounts are
            // prefixed with "₹" as given, with no numeric formatting.
            activity!!.runOnUiThread {
                requireView().findViewById<TextView>(R.id.amount_text).text = "Amount Collected"
                requireView().findViewById<TextView>(R.id.balance_value).text = "₹" + amt_pending
                requireView().findViewById<TextView>(R.id.amount_value).text = "₹" + amt_collected
                requireView().findViewById<LoadingDots>(R.id.amount_loader).visibility = View.GONE
                requireView().findViewById<LoadingDots>(R.id.balance_loader).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.amount_value).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.balance_value).visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handleNetworkError("")
        }

    }


    override fun updateOlaLink(response: Boolean) {}

    /**
     * Does nothing when the fragment has no activity. Unlike the other layouts, this one makes
     * invoice_text visible. timedOutTimer is not cancelled here, so if it is running it may open
     * the phone screen before this 10-second timer opens SetupFragment.
     */
    override fun handleNetworkError(error: String?) {
        if (activity != null) activity!!.runOnUiThread {
            requireView().findViewById<LoadingDots>(R.id.billing_loader).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.invoice_text).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.itembilling_layout_child).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.bill_layout).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.no_item).visibility = View.GONE

            requireView().findViewById<RelativeLayout>(R.id.contact_info).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.refund_text).visibility = View.INVISIBLE
            // After the countdown, return to the setup screen
            errorTimer = object : CountDownTimer(1000L * 10, 1000L) {
                @SuppressLint("SetTextI18n")
                override fun onTick(millisUntilFinished: Long) {
                    // Formats the whole seconds left as two digits, for example 9500 ms becomes
                    // "09". The result is kept only in a local value.
                    val timeData = String.format("%02d", millisUntilFinished / 1000)
                }

                override fun onFinish() {

                    if (activity != null) {
                        (activity as MainActivity).changeFragment(SetupFragment(), true, false, false)
                    }

                }
            }.start()


        }
    }

    /**
     * The no-argument form passes an empty message to the handler above, which ignores the text.
     */
    override fun handleNetworkError() {
        handleNetworkError("")
    }

    override fun handleOlaDebitAmtError() {

    }

    /**
     * Payment errors get the same error layout and timer as network errors, and the message is not
     * shown.
     */
    override fun handlePaymentError(message: String?) {
        handleNetworkError("")
    }

    override fun handleLpDebitAmtError() {

    }

    override fun updateOlaDebit(res: String?) {

    }

    override fun updateOlaDebitAmt(res: String?) {

    }

    override fun updateLpDebitAmt(res: String?) {

    }

    override fun updateGetWalletAmtResponse(res: String) {

    }

    override fun updateGetPaymentStatus(res: String?) {

    }

    override fun updateGetStoredCards(res: String?) {

    }
    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }


    /**
     * Progress is shown directly through the LoadingDots views, so these hooks have empty bodies.
     */
    override fun showProgress(isCancelable: Boolean) {
    }

    override fun removeProgress() {
    }

    override fun handleProcessPaymentError() {}

}
