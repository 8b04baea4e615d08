/*
 * Shows the bill for a finished purchase by comparing the items the user proposed against the
 * items the server invoiced. initVariables prepares the screen and timers, then getInvoice starts
 * a 150 s countdown and asks OrderModel for the invoice. OrderModel answers through
 * updateInvoiceOrder. A good answer fills skulist, and createBill then builds the rows through
 * setUpAdapter and getItemList. A server error, or the countdown running out, goes to
 * handleNetworkError, whose 10 s timer moves to SetupFragment. The invoice timer, the 15 s idle
 * timer, the error timer and the stopInvoiceCall flag are shared by these callbacks, so their
 * start and cancel order matters.
 */
package com.meltevia.loadcell.Door.view

import android.annotation.SuppressLint
import android.graphics.Paint
import android.os.CountDownTimer
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import com.eyalbira.loadingdots.LoadingDots
import com.meltevia.loadcell.Adapter.CommonRecyclerAdapter
import com.meltevia.loadcell.Adapter.PopulationListener
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Pojos.Product.FinalItemSKU
import com.meltevia.loadcell.Pojos.SKU
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.order.OrderModel
import com.meltevia.loadcell.order.OrderPresenter
import com.meltevia.loadcell.v2UI.view.MobileFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import java.text.DecimalFormat
import java.util.ArrayList
import java.util.HashMap

import kotlin.math.abs

import org.json.JSONObject

import timber.log.Timber

class ProposedItemBillingFragment : BaseFragment(), OrderPresenter {

    val TAG = "ProposedItemBillingFrag"
    private var adapter: CommonRecyclerAdapter<FinalItemSKU>? = null
    lateinit var sp: SharedPreferenceHelper
    /**
     * Holds the invoice countdown while it runs; stopInvoiceTimer sets it back to null, and the
     * layout tap listener only restarts the idle timer while it is null.
     */
    internal var invoiceTimer: CountDownTimer? = null
    /**
     * Set only when the 150 s invoice countdown finishes; both retry paths check it so no new
     * invoice request is sent afterwards.
     */
    internal var stopInvoiceCall = false
    internal var timedOutTimer: CountDownTimer? = null
    internal var errorTimer: CountDownTimer? = null
    /**
     * Invoice SKUs with id below 100000, filled by updateInvoiceOrder; getItemList sets the id of
     * each matched entry to 0 to mark it as used.
     */
    internal var skulist: MutableList<SKU>? = ArrayList()
    /**
     * Prints at most one decimal digit and no trailing ".0", e.g. 120.0 becomes "120".
     */
    internal var df = DecimalFormat("###.#")
    lateinit var orderModel: OrderModel
    lateinit var phone: String
    lateinit var order_id: String
    /**
     * Read with optInt in updateInvoiceOrder, so a fractional total loses its decimals before df
     * formats it.
     */
    internal var total_amount: Double = 0.0
    internal var productList: ArrayList<SKU>? = null
    internal var extraItemList: ArrayList<FinalItemSKU>? = null
    internal var proposedItemList: ArrayList<FinalItemSKU>? = null
    internal var finalItemList: ArrayList<FinalItemSKU>? = null
    /**
     * Becomes true on the first EXTRA row bound; later EXTRA rows skip the label setup.
     */
    private var extraVisible = false

    /**
     * Stored by name as the FinalItemSKU placeholder string; STRIKE_QUANTITY and STRIKE_WHOLE rows
     * are struck through, EXTRA rows show the extra label, NULL rows are plain.
     */
    enum class PlaceHolder {
        STRIKE_QUANTITY, STRIKE_WHOLE, EXTRA, NULL
    }

    /**
     * Runs the UI setup inside one try block, so a failure in any step skips the rest of that
     * block. getInvoice sits outside the block and is called in any case.
     */
    override fun initVariables(view: View) {
        try {
            activity?.window?.decorView?.systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

            (activity!! as MainActivity).run {
                hideBackBtn()
                activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
                // The heading text is set here but stays hidden until createBill succeeds.
                activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Thank you!"
                activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.INVISIBLE
            }
            orderModel = OrderModel(context!!, this)
            sp = SharedPreferenceHelper("Load_cell_data", context)
            phone = sp.getString("user_phone")
            // Read from preferences, but a successful invoice response overwrites it with the
            // server's orderId.
            order_id = sp.getString("order_id")
            EventLogger.addEvent(context!!, Event.INVOICE_PAGE_LOADED, HashMap())
            // Created here, started once the invoice arrives
            timedOutTimer = object : CountDownTimer(15000, 1000) {
                // When the 15 s pass without a tap, the stored selection is cleared and the app
                // returns to MobileFragment.
                override fun onFinish() {
                    sp.addString("selected_product_list", "")
                    Timber.d("timeout timer ended")
                    if (activity != null) {
                        (activity!! as MainActivity).changeFragment(MobileFragment(), false, false, false)
                    }
                }

                override fun onTick(millisUntilFinished: Long) {
                    Timber.d("timeout timer started $millisUntilFinished")
                }
            }
            // Once the invoice has stopped its timer, any tap on the layout restarts the 15 s
            // countdown.
            this.view!!.findViewById<RelativeLayout>(R.id.proposed_itembilling_layout).setOnClickListener {
                if (invoiceTimer == null) {
                    // Cancelling before starting makes every tap restart the full 15 s countdown.
                    timedOutTimer!!.cancel()
                    timedOutTimer!!.start()
                }
            }
            // The finish button stays disabled and grey until createBill or handleNetworkError
            // enables it.
            this.view!!.findViewById<Button>(R.id.proposed_finish).isEnabled = false
            this.view!!.findViewById<Button>(R.id.proposed_finish).background = this.resources.getDrawable(R.drawable.button_border_grey, null)
            this.view!!.findViewById<Button>(R.id.proposed_finish).setTextColor(this.resources.getColor(R.color.white, null))
            // Finishing clears the stored selection and stops the idle and error timers before
            // going to SetupFragment, so neither timer can move to another screen later.
            this.view!!.findViewById<Button>(R.id.proposed_finish).setOnClickListener {
                sp.addString("selected_product_list", "")
                if (activity != null) {
                    try {
                        cancelTimers()
                    } catch (e: Exception) {
                    }
                    (activity!! as MainActivity).changeFragment(SetupFragment(), false, false, false)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Outside the try block, so the invoice request is made even if an earlier UI step threw.
        getInvoice()
    }

    private fun getInvoice() {
        // The countdown starts before the request, so an invoice that never arrives still ends in
        // handleNetworkError after 150 s.
        startInvoiceTimer(150)
        Timber.d("invoice order call started")
        orderModel.invoiceOrder()
    }

    /**
     * 150 seconds give a 150000 ms countdown.
     */
    private fun startInvoiceTimer(seconds: Int) {
        invoiceTimer = object : CountDownTimer((seconds * 1000).toLong(), 1000) {
            override fun onFinish() {
                // The flag is set before the error screen is shown so that any retry still pending
                // sends no new request.
                stopInvoiceCall = true
                handleNetworkError("")
            }

            override fun onTick(millisUntilFinished: Long) {}
        }.start()
    }

    /**
     * Setting the field to null also makes later taps on the layout restart the idle timer.
     */
    private fun stopInvoiceTimer() {
        try {
            if (invoiceTimer != null) {
                invoiceTimer?.cancel()
            }
            invoiceTimer = null
        } catch (e: Exception) {
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onDestroy() {
        super.onDestroy()
    }


    /**
     * Rebuilds the row lists through getItemList before binding, so finalItemList is ready when
     * createBill adds it to the adapter.
     */
    private fun setUpAdapter() {
        getItemList()
        val linearLayoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.proposed_recyclerView).layoutManager = linearLayoutManager

        val dividerItemDecoration = DividerItemDecoration(view!!.findViewById<RecyclerView>(R.id.proposed_recyclerView).context, linearLayoutManager.orientation)
        view!!.findViewById<RecyclerView>(R.id.proposed_recyclerView).addItemDecoration(dividerItemDecoration)

        adapter = CommonRecyclerAdapter(context, ArrayList())
        val ids = intArrayOf(
                R.id.product_name, R.id.quantity, R.id.price, R.id.extra_label)
        adapter!!.setLayoutTextViews(R.layout.sku_item_list, ids)
        adapter!!.setPopulationListener(object : PopulationListener<FinalItemSKU> {
            // The views array follows the ids order above: name, quantity, price, extra label. For
            // example, quantity "3" shows "x3" and skuTotal "120.0" shows "₹120".
            override fun populateFrom(mView: View, position: Int, currentItem: FinalItemSKU, views: Array<View?>?) {
                if (views == null)
                    throw NullPointerException()
                (views[0] as TextView).text = currentItem.name
                (views[1] as TextView).text = "x" + Integer.parseInt(currentItem.quantity)
                (views[2] as TextView).text = "₹" + df.format(currentItem.skuTotal.toDouble())
                // Assigning paintFlags replaces the view's other paint flags with strike-through
                // alone.
                if (currentItem.placeholder.equals(PlaceHolder.STRIKE_WHOLE.name) || currentItem.placeholder.equals(PlaceHolder.STRIKE_QUANTITY.name)) {
                    (views[0] as TextView).paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
                    (views[1] as TextView).paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
                    (views[2] as TextView).paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
                } else if (currentItem.placeholder.equals(PlaceHolder.EXTRA.name)) {
                    if (!extraVisible) {
                        extraVisible = true
                        (views[3] as TextView).visibility = View.VISIBLE
                        (views[3] as TextView).setTextColor(resources.getColor(R.color.green))
                    }
                }

            }

            override fun itemClick(position: Int, mView: View) {}

            override fun onRowCreate(mViews: Array<View?>?) {}


        })
        view!!.findViewById<RecyclerView>(R.id.proposed_recyclerView).adapter = adapter
    }

    /**
     * Pairs proposed and invoiced SKUs by id. Take proposed A×2 and B×1 against invoiced A×3 and
     * C×1. A matches: A×2 is struck out by quantity, A×3 is listed as extra, and both ids become
     * 0. B finds no match and is struck out whole. C is left over as extra. The result is [A×2,
     * B×1, A×3, C×1]. On an early return finalItemList stays empty, and any exception here reaches
     * createBill's catch.
     */
    private fun getItemList() {
        getProposedProductList()
        proposedItemList = ArrayList()
        extraItemList = ArrayList()
        finalItemList = ArrayList()
        for (currentItem in productList!!) {
            var sku = FinalItemSKU()
            l2@ for (filteredItem in skulist!!) {
                if (currentItem.id == filteredItem.id) {
                    // Too large a quantity difference is treated as an error
                    if (abs((Integer.parseInt(filteredItem.qty) - Integer.parseInt(currentItem.qty))) >= 10) {
                        handleNetworkError("")
                        return
                    }
                    sku.id = currentItem.id.toLong().toString()
                    sku.name = currentItem.name
                    sku.quantity = currentItem.qty
                    sku.skuTotal = currentItem.skuTotal.toString()
                    if (currentItem.qty != filteredItem.qty) {
                        sku.setPlaceholder(PlaceHolder.STRIKE_QUANTITY.name)
                        //Add to proposed list
                        proposedItemList!!.add(sku)
                        // Quantity differs: the filtered item is listed as extra
                        sku = FinalItemSKU()
                        sku.id = filteredItem.id.toLong().toString()
                        sku.name = filteredItem.name
                        sku.quantity = filteredItem.qty
                        sku.skuTotal = filteredItem.skuTotal!!
                        sku.setPlaceholder(PlaceHolder.EXTRA.name)
                        extraItemList!!.add(sku)
                    } else {
                        sku.setPlaceholder(PlaceHolder.NULL.name)
                        //Add to proposed list
                        proposedItemList!!.add(sku)
                    }
                    //Clearing the value so that the same gets kept out of the filtered list
                    currentItem.setId(0)
                    filteredItem.setId(0)
                    break@l2
                } else if (currentItem.id != filteredItem.id && filteredItem.id != 0L && Integer.parseInt(filteredItem.qty) >= 10) {
                    handleNetworkError("")
                    return
                }
            }
        }
        //More products in proposed
        if (productList!!.size != 0) {
            for (currentItem in productList!!) {
                // Id 0 marks items already matched, so this loop lists only proposed items that
                // had no invoiced match.
                if (currentItem.id == null || currentItem.id != 0L) {
                    val sku = FinalItemSKU()
                    sku.id = currentItem.id.toLong().toString()
                    sku.name = currentItem.name
                    sku.quantity = currentItem.qty
                    sku.skuTotal = currentItem.skuTotal.toString()
                    sku.setPlaceholder(PlaceHolder.STRIKE_WHOLE.name)
                    proposedItemList!!.add(sku)
                }
            }
        }
        //More products in filtered than proposed
        if (skulist!!.size != 0) {
            for (filteredItem in skulist!!) {
                // Invoiced items that no proposed item used are listed as extras.
                if (filteredItem.id == null || filteredItem.id != 0L) {
                    val sku = FinalItemSKU()
                    sku.id = filteredItem.id.toLong().toString()
                    sku.name = filteredItem.name
                    sku.quantity = filteredItem.qty
                    sku.skuTotal = filteredItem.skuTotal!!
                    sku.setPlaceholder(PlaceHolder.EXTRA.name)
                    extraItemList!!.add(sku)
                }
            }
        }
        // Proposed rows are listed first, then the extras.
        finalItemList!!.addAll(proposedItemList!!)
        finalItemList!!.addAll(extraItemList!!)
    }

    /**
     * Parses the stored proposed selection, a JSON object with a "skus" array. Any parse error is
     * swallowed, which leaves productList null or only partly filled.
     */
    private fun getProposedProductList() {
        try {
            val rawList = sp.getString("proposed_item_list")
            val proposedJson = JSONObject(rawList)
            val proposedList = proposedJson.getJSONArray("skus")
            productList = ArrayList()
            val size = proposedList.length()
            for (index in 0 until size) {
                val proposedSkuJson = proposedList.optJSONObject(index)
                val proposedskuObj = SKU()
                // A missing skuid becomes 0, the same value getItemList uses to mark used items,
                // so such an entry never shows up as a leftover.
                proposedskuObj.id = proposedSkuJson.optLong("skuid", 0)
                proposedskuObj.skuTotal = proposedSkuJson.optString("sku_total", "0.0")
                proposedskuObj.name = proposedSkuJson.get("name").toString()
                // A missing qty reads as 0.
                proposedskuObj.qty = proposedSkuJson.optInt("qty").toString()
                productList!!.add(proposedskuObj)
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Runs on the UI thread after a successful invoice. It enables the finish button, then shows
     * either the item list with its total or, when skulist is empty, the no-items view. Any
     * exception turns into the error screen.
     */
    fun createBill() {
        try {
            view!!.findViewById<Button>(R.id.proposed_finish).isEnabled = true
            view!!.findViewById<Button>(R.id.proposed_finish).background = this.resources.getDrawable(R.drawable.button_border_green, null)
            view!!.findViewById<Button>(R.id.proposed_finish).setTextColor(this.resources.getColor(R.color.roboto_black, null))

            if (skulist != null && skulist!!.size > 0) {
                var marginParam = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT)
                // Only the top margin is converted from dp; the other margins are in raw pixels.
                marginParam.setMargins(10, dpToPx(50), 10, 10)
                view!!.findViewById<RecyclerView>(R.id.proposed_recyclerView).layoutParams = marginParam
                view!!.findViewById<RecyclerView>(R.id.proposed_recyclerView).addItemDecoration(SimpleDividerItemDecoration(context!!))

                setUpAdapter()

                // finalItemList was just rebuilt by setUpAdapter.
                adapter!!.addAll(finalItemList!!)

                adapter!!.notifyDataSetChanged()

                view!!.findViewById<LoadingDots>(R.id.proposed_billing_loader).visibility = View.GONE
                view!!.findViewById<RelativeLayout>(R.id.proposed_itembilling_layout_child).visibility = View.VISIBLE
                view!!.findViewById<RelativeLayout>(R.id.proposed_contact_info).visibility = View.VISIBLE
                view!!.findViewById<RecyclerView>(R.id.proposed_recyclerView).visibility = View.VISIBLE

                view!!.findViewById<TextView>(R.id.proposed_total_value).visibility = View.VISIBLE

                view!!.findViewById<TextView>(R.id.proposed_total_value).text = "₹" + df.format(total_amount)

                activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
                activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
            } else {
                view!!.findViewById<LoadingDots>(R.id.proposed_billing_loader).visibility = View.GONE
                view!!.findViewById<RelativeLayout>(R.id.proposed_itembilling_layout_child).visibility = View.VISIBLE
                view!!.findViewById<RelativeLayout>(R.id.proposed_bill_layout).visibility = View.INVISIBLE
                view!!.findViewById<TextView>(R.id.proposed_no_item).visibility = View.VISIBLE
                view!!.findViewById<RelativeLayout>(R.id.proposed_contact_info).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.proposed_refund_text).visibility = View.INVISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handleNetworkError("")
        }

    }

    /**
     * Can be called from timers and network callbacks, so all view changes are posted to the UI
     * thread. An empty error keeps the layout's default invoice text. Each call starts a new 10 s
     * timer that clears the selection and opens SetupFragment.
     */
    fun handleNetworkError(error: String?) {
        activity?.runOnUiThread {
            view!!.findViewById<Button>(R.id.proposed_finish).isEnabled = true
            view!!.findViewById<Button>(R.id.proposed_finish).background = this.resources.getDrawable(R.drawable.button_border_green, null)
            view!!.findViewById<Button>(R.id.proposed_finish).setTextColor(this.resources.getColor(R.color.roboto_black, null))
            view!!.findViewById<LoadingDots>(R.id.proposed_billing_loader).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.proposed_no_item).visibility = View.GONE
            view!!.findViewById<RelativeLayout>(R.id.proposed_itembilling_layout_child).visibility = View.VISIBLE
            view!!.findViewById<RelativeLayout>(R.id.proposed_bill_layout).visibility = View.INVISIBLE
            view!!.findViewById<TextView>(R.id.proposed_refund_text).visibility = View.INVISIBLE
            view!!.findViewById<TextView>(R.id.proposed_invoice_text).visibility = View.VISIBLE
            if (error != "") {
                view!!.findViewById<TextView>(R.id.proposed_invoice_text).text = error
            }
            view!!.findViewById<RelativeLayout>(R.id.proposed_contact_info).visibility = View.VISIBLE
            errorTimer = object : CountDownTimer(10000, 1000) {
                override fun onFinish() {
                    cancelTimers()
                    sp.addString("selected_product_list", "")
                    if (activity != null) {
                        (activity!! as MainActivity).changeFragment(SetupFragment(), true, false, false)
                    }
                }

                override fun onTick(millisUntilFinished: Long) {}
            }.start()
        }
    }

    /**
     * Only the idle and error timers are handled here; the invoice countdown is stopped by
     * stopInvoiceTimer.
     */
    fun cancelTimers() {
        try {
            if (timedOutTimer != null)
                timedOutTimer!!.cancel()
            timedOutTimer = null
            if (errorTimer != null)
                errorTimer!!.cancel()
            errorTimer = null
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Only the idle timer is cancelled when the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (timedOutTimer != null) {
            timedOutTimer!!.cancel()
            timedOutTimer = null
        }
    }

    //region initTransaction
    override fun showProgress(isShow: Boolean) {}
    override fun removeProgress() {}
    /**
     * Handles the invoice response in one of three ways: success builds the bill, an error other
     * than code 20001 shows the error screen, and anything else asks again. A body that cannot be
     * parsed becomes an empty object, which has no rstatus and no error, so it takes the retry
     * path.
     */
    override fun updateInvoiceOrder(response: String) {
        val jsonObjResponse: JSONObject = try {
            JSONObject(response)
        } catch (e: Exception) {
            JSONObject()
        }

        val jsonObjError: JSONObject? = try {
            jsonObjResponse.optJSONObject("error")
        } catch (e: Exception) {
            JSONObject()
        }

        // On success, the invoice countdown is stopped and the 15 s idle timer begins.
        if (jsonObjResponse.optBoolean("rstatus")) {
            activity!!.runOnUiThread {
                stopInvoiceTimer()
                // timedOutTimer was created in initVariables, which runs before any response can
                // arrive.
                timedOutTimer!!.start()
            }
            order_id = jsonObjResponse.optString("orderId")
            total_amount = jsonObjResponse.optInt("total_amount").toDouble()
            var array = jsonObjResponse.optJSONArray("skus")
            //region skuList
            try {
                // If "skus" is missing, the exception is swallowed and skulist keeps what it had,
                // so an empty list leads createBill to the no-items view.
                for (index in 0 until array.length()) {

                    val skuObj = SKU()
                    val skuJson = array.optJSONObject(index)
                    skuObj.id = skuJson.getString("skuid").toLong()
                    skuObj.name = skuJson.getString("name")
                    skuObj.sellingPrice = skuJson.getString("unit_price")
                    skuObj.skuTotal = skuJson.getInt("sku_total").toString()
                    skuObj.qty = skuJson.getInt("qty").toString()
                    skuObj.imageUrl = skuJson.getString("image_url")
                    // SKUs with ids of 100000 or more are left out of the bill.
                    if (skuObj.id < 100000)
                        skulist!!.add(skuObj)
                }
                //endregion
            } catch (e: Exception) {
            }
            activity!!.runOnUiThread {
                createBill()
            }
        } else if (jsonObjError != null && jsonObjError.optInt("code") != 20001) {
            activity!!.runOnUiThread {
                stopInvoiceTimer()
                if (jsonObjError.has("umessage")) {
                    handleNetworkError(jsonObjError.optString("umessage"))
                } else {
                    handleNetworkError("")
                }
            }
        } else {
            // Asks again until a success or a non-20001 error arrives, or until the 150 s
            // countdown sets stopInvoiceCall.
            if (!stopInvoiceCall)
                activity!!.runOnUiThread {
                    orderModel.invoiceOrder()  //again will call api
                }
        }
    }

    /**
     * A failed request is retried on the same terms as the 20001 response.
     */
    override fun handleInvoiceOrderError() {
        if (!stopInvoiceCall)
            activity!!.runOnUiThread {
                orderModel.invoiceOrder() // will call api
            }
    }

    override fun updateProcessOrderResponse(res: String?) {}
    override fun updateOrderStatusResponse(res: String?) {}
    override fun showAlertDialog(msgTitle: String, msg: String, res: Any, isSuccess: Boolean) {}
    override fun handleOrderStatusError() {}
    override fun handleProcessOrderError() {}
    override fun updateInitTransactionResponse(res: String?) {}
    override fun handleInitTransactionError() {}
    /**
     * Returns no presenter for this view.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }
    //endregion

    override fun updateCompleteOrder(res: String) {
    }

    override fun handleCompleteOrderError() {
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_proposed_item_billing
    }
}
