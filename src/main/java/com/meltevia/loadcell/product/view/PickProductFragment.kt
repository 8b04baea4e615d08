/*
 * Submits the current order and then polls its status, turning each server response into door-page
 * text, spoken voice notes and a list of SKUs. `initVariables` either shows a 3 s payment banner
 * or the door layout, and both paths call `processOrder`. Its reply reaches
 * `updateProcessOrderResponse`, which either starts status polling or schedules a resend through
 * `retryProcessOrder`. `updateOrderStatusResponse` and `getOrderStatus` then loop, sharing the
 * `delay` field, until success or an error page. `pageTimer` acts as a watchdog; when it expires,
 * or when `errorPageTimer` finishes, the fragment switches to `ProposedItemBillingFragment`.
 */
package com.meltevia.loadcell.product.view

import android.os.Bundle
import android.os.CountDownTimer
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TableRow
import android.widget.TextView

import com.mapzen.speakerbox.Speakerbox
import com.meltevia.loadcell.Adapter.CommonRecyclerAdapter
import com.meltevia.loadcell.Adapter.PopulationListener
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Door.model.DoorOpenModel
import com.meltevia.loadcell.Door.presenter.DoorClosePresenter
import com.meltevia.loadcell.Door.presenter.DoorOpenPresenter
import com.meltevia.loadcell.Door.view.ProposedItemBillingFragment
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Pojos.Product.ProductItem
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.order.OrderModel
import com.meltevia.loadcell.order.OrderPresenter
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class PickProductFragment : BaseFragment(), DoorOpenPresenter, DoorClosePresenter, OrderPresenter {

    /**
     * Wait in milliseconds before each order-status request. Responses set it, clamped to 0 or
     * above, and 0 means the request is sent at once.
     */
    var delay = 3000

    private var doors = ArrayList<Int>()

    var TAG = "PickProductFragment"

    lateinit var sp: SharedPreferenceHelper
    lateinit var order_id: String
    internal lateinit var tr: TableRow
    /**
     * Watchdog for the whole processing stage. `startPageTimer` replaces it and `stopPageTimer`
     * clears it.
     */
    internal var pageTimer: CountDownTimer? = null
    /**
     * Five-second wait before a process-order resend, started when the response is neither a
     * success nor a blocking error.
     */
    internal var errorTimer: CountDownTimer? = null
    /**
     * Countdown shown on the timed-out layout; `errorPageTimer` cancels and replaces it on each
     * call.
     */
    internal var errorPageTimer: CountDownTimer? = null
    private var paymentSuccessTimer: CountDownTimer? = null
    private var door_id: Int = 0
    private var adapter: CommonRecyclerAdapter<ProductItem>? = null
    /**
     * Selects the `handleNetworkError` text: false reports a close failure, true an open failure.
     */
    private var openDoorError = false
    /**
     * Resends made by `retryProcessOrder`. Values 0 to 5 allow another resend, so at most six are
     * made.
     */
    private var processOrderRetryCount = 0

    override fun setLayoutId(): Int {
        // The speech player is created here, so every `speakerbox.play` call depends on this
        // method having run.
        speakerbox = Speakerbox(activity!!.application)
        return R.layout.fragment_pick_product
    }

    lateinit var speakerbox: Speakerbox


    /**
     * Sets up the toolbar, records PAGE as PICK_PRODUCT and builds both models with this fragment
     * as their callback target. Both models must exist before `processOrder` runs, because it
     * calls `orderModel` straight away.
     */
    override fun initVariables(view: View) {

        hideNavigation()
        val activity = this.activity as MainActivity?
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        activity.setToolbarSetting()
        activity.hideBackBtn()
        activity.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        activity.findViewById<TextView>(R.id.toolbar_heading).text = "Door open"
        sp = SharedPreferenceHelper("Load_cell_data", context)
        sp.addString("PAGE", "PICK_PRODUCT")
        doorOpenModel = DoorOpenModel(view.context, this)
        orderModel = OrderModel(view.context, this)
        EventLogger.addEvent(context!!, Event.PICK_PRODUCT_PAGE_LOADED, HashMap())
        // A missing or malformed `doors_to_open` value is ignored and the empty array is kept.
        var doors_to_open = JSONArray()
        try {
            doors_to_open = JSONArray(sp.getString("doors_to_open"))
        } catch (e: Exception) {

        }

        doors.add(1)
        requireView().findViewById<RelativeLayout>(R.id.pick_product_door_open_layout).visibility = View.GONE
        // The payment banner appears only when both `vip_proceed` and `access_code_entry` are
        // false; otherwise control falls through to the direct door layout.
        if (!sp.getBoolean("vip_proceed")) {
            if (!sp.getBoolean("access_code_entry")) {
                activity.showError()
                activity.findViewById<TextView>(R.id.error_text1)?.visibility = View.VISIBLE
                // The banner text depends only on whether the stored `imei` contains "RM".
                if (sp.getString("imei").contains("RM"))
                    activity.findViewById<TextView>(R.id.error_text1)?.text = resources.getString(R.string.payment_successful2)
                else
                    activity.findViewById<TextView>(R.id.error_text1)?.text = resources.getString(R.string.payment_successful)
                activity.findViewById<TextView>(R.id.error_text2)?.visibility = View.INVISIBLE
                activity.findViewById<TextView>(R.id.error_timer)?.visibility = View.VISIBLE
                activity.findViewById<Button>(R.id.error_tryagain)?.visibility = View.INVISIBLE
                activity.findViewById<ImageView>(R.id.error_img)?.background = resources.getDrawable(R.drawable.tick3, null)

                paymentSuccessTimer = object : CountDownTimer(3000, 1000) {
                    override fun onFinish() {
                        (this@PickProductFragment.activity as MainActivity).hideError()
                        requireView().findViewById<RelativeLayout>(R.id.pick_product_door_open_layout).visibility = View.VISIBLE
                    }

                    override fun onTick(millisUntilFinished: Long) {
                        // Integer seconds left, zero-padded. For example, 2500 ms left gives "02".
                        val seconds = String.format("%02d", millisUntilFinished / 1000)
                        this@PickProductFragment.activity?.findViewById<TextView>(R.id.error_timer)?.text = "Resetting in 00: $seconds"
                    }
                }.start()
                // The order request is sent while the banner is still showing, not after it. The
                // return skips the non-banner path so the order is not sent twice.
                processOrder()
                return
            }

        }
        (activity as MainActivity).hideError()
        requireView().findViewById<RelativeLayout>(R.id.pick_product_door_open_layout).visibility = View.VISIBLE
        processOrder()

    }

    /**
     * Shows the waiting text, arms a 300 s watchdog, then sends the request. The answer arrives in
     * `updateProcessOrderResponse` or `handleProcessOrderError`.
     */
    private fun processOrder() {
        activity!!.runOnUiThread {
            activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Processing Order"
            requireView().findViewById<TextView>(R.id.door_tv).text = ""
            requireView().findViewById<TextView>(R.id.door_tv1).text = "Please wait.. your order is under process"
        }
        startPageTimer(300)
        orderModel.sendProcessOrder()
    }

    /**
     * Resets the watchdog to 600 s for the polling stage and starts the first status request.
     */
    private fun orderStatusPoll() {
        activity!!.runOnUiThread {
            startPageTimer(600)
            getOrderStatus()
        }

    }

    /**
     * Pending wait before the next status request; at most one exists at a time.
     */
    internal var orderStatusTimer: CountDownTimer? = null

    /**
     * Cancels any pending wait first so that overlapping calls cannot send duplicate requests. A
     * delay of 0 sends immediately; otherwise the request is sent when a `delay`-long timer ends.
     * Timers are created on the UI thread because `CountDownTimer` posts to the creating thread's
     * looper.
     */
    private fun getOrderStatus() {
        activity!!.runOnUiThread {
            orderStatusTimer?.cancel()
            orderStatusTimer = null
            if (delay == 0) {
                orderModel.sendOrderStatusRequest()
                return@runOnUiThread
            } else {
                orderStatusTimer = object : CountDownTimer(delay.toLong(), 1000) {
                    override fun onFinish() {
                        orderModel.sendOrderStatusRequest()
                    }

                    override fun onTick(millisUntilFinished: Long) {

                    }
                }.start()
            }
        }
    }

    /**
     * `time` is in seconds, so 300 gives a 300000 ms timer. On expiry the fragment moves to
     * billing; failures there, such as a detached activity, are swallowed.
     */
    private fun startPageTimer(time: Int) {
        activity!!.runOnUiThread {
            if (pageTimer != null) {
                pageTimer!!.cancel()
                pageTimer = null
            }
            pageTimer = object : CountDownTimer((time * 1000).toLong(), 1000) {
                override fun onFinish() {
                    try {
                        if (pageTimer != null)
                            pageTimer!!.cancel()
                        pageTimer = null
                        (activity as MainActivity).changeFragment(ProposedItemBillingFragment(), false, false, false)
                    } catch (e: Exception) {

                    }

                }

                override fun onTick(millisUntilFinished: Long) {

                }
            }
            pageTimer!!.start()
        }
    }

    /**
     * The cancel runs on the UI thread. The catch covers the `activity!!` failure when the
     * fragment is detached.
     */
    private fun stopPageTimer() {
        try {
            activity!!.runOnUiThread {
                if (pageTimer != null) {
                    pageTimer!!.cancel()
                    pageTimer = null
                }
            }
        } catch (e: Exception) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels the banner, resend, error and status timers so they cannot touch a destroyed
        // view.
        paymentSuccessTimer?.cancel()
        errorTimer?.cancel()
        if (errorPageTimer != null)
            errorPageTimer!!.cancel()
        if (orderStatusTimer != null)
            orderStatusTimer!!.cancel()
    }

    /**
     * Rebuilt from every status response that reaches `getProductListFromJSON`.
     */
    internal var productList: ArrayList<ProductItem>? = null

    /**
     * A fresh adapter is created on each call, so the list shown is replaced, not appended. A null
     * `productList` throws here; in the status path that exception is caught and polling
     * continues.
     */
    private fun setProductPickList() {
        setUpListAdapter()
        if (adapter != null) {
            adapter!!.addAll(productList!!)
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Each row shows the item name and its quantity with a suffix; for example, quantity 2 shows
     * "2 Qty".
     */
    private fun setUpListAdapter() {
        val mLayoutManager = LinearLayoutManager(context)
        val mRecyclerView = requireView().findViewById<RecyclerView>(R.id.pick_product_list)
        mRecyclerView.layoutManager = mLayoutManager
        adapter = CommonRecyclerAdapter<ProductItem>(context, ArrayList())
        adapter!!.setLayoutTextViews(R.layout.item_list_product_door_page,
                intArrayOf(R.id.list_product_name, R.id.list_product_quantity))
        adapter!!.setPopulationListener(object : PopulationListener<ProductItem> {
            override fun populateFrom(mView: View, position: Int, mItem: ProductItem, views: Array<View?>?) {
                (views!![0] as TextView).text = mItem.name
                (views[1] as TextView).text = mItem.quantity.toString() + " Qty"
            }

            override fun itemClick(position: Int, mView: View) {

            }

            override fun onRowCreate(views: Array<View?>?) {

            }
        })
        mRecyclerView.adapter = adapter
    }

    /**
     * Reads the stored `proposed_item_list`, keeping only SKUs whose `door_id` equals `door_id`. A
     * parse error ends the loop and keeps the items collected so far.
     */
    private fun getProductList() {
        val proposedList = sp.getString("proposed_item_list")
        val jsonObject = JSONObject(proposedList)
        try {
            val skusArray = jsonObject.getJSONArray("skus")
            productList = ArrayList()
            for (i in 0..skusArray.length()) {
                val itemObject = skusArray.optJSONObject(i)
                val product = ProductItem()
                if (itemObject["door_id"].toString().toInt() == door_id) {
                    product.name = itemObject["name"].toString()
                    product.quantity = itemObject["qty"].toString().toInt()
                    productList!!.add(product)
                }
            }
        } catch (e: Exception) {

        }

    }

    /**
     * `res` is the `SectionSKU` object's text, and its `skus` array supplies name and qty. A bad
     * entry stops parsing and keeps earlier items; a missing `skus` array leaves `productList`
     * unchanged.
     */
    private fun getProductListFromJSON(res: String) {
        val jsonObject = JSONObject(res)
        try {
            val skusArray = jsonObject.getJSONArray("skus")
            productList = ArrayList()
            for (i in 0 until skusArray.length()) {
                val itemObject = skusArray.optJSONObject(i)
                val product = ProductItem()

                product.name = itemObject["name"].toString()
                product.quantity = itemObject["qty"].toString().toInt()
                productList!!.add(product)

            }
        } catch (e: Exception) {

        }

    }

    /**
     * Sticky immersive mode hides the status and navigation bars. A swipe only shows them briefly
     * before they hide again.
     */
    fun hideNavigation() {
        if (activity != null) {
            activity!!.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    internal lateinit var doorOpenModel: DoorOpenModel
    internal lateinit var orderModel: OrderModel

    /**
     * Builds the error page message from `door_id`.
     */
    override fun handleNetworkError() {
        if (!openDoorError)
            errorPageTimer("Unable to close door " + door_id)
        else
            errorPageTimer("Unable to open door " + door_id)

    }

    override fun showProgress(isCancelable: Boolean) {}

    override fun removeProgress() {

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }

    override fun updateDoorOpenResponse(res: String) {


    }

    override fun updateDoorCloseResponse(res: String) {

    }

    /**
     * Retry walk: with a count of 5 it becomes 6 and resends, and the next call shows the error
     * page. An exception thrown while sending also shows the error page and stops the watchdog.
     */
    fun retryProcessOrder() {
        try {
            if (processOrderRetryCount <= 5) {
                processOrderRetryCount++
                orderModel.sendProcessOrder()
            } else {
                stopPageTimer()
                errorPageTimer("Error Processing Order")
            }
        } catch (e: Exception) {
            stopPageTimer()
            errorPageTimer("Error Processing Order")
        }

    }

    /**
     * Unparsable text is treated as an empty object, so `rstatus` reads false.
     */
    override fun updateProcessOrderResponse(res: String?) {
        var json: JSONObject?
        json = try {
            JSONObject(res)
        } catch (e: Exception) {
            JSONObject()
        }

        val rstatus = json.optBoolean("rstatus")
        if (rstatus == true) {
            stopPageTimer()
            // `optInt` returns 0 when `delay` is absent or not a number, so polling then starts
            // immediately. A negative value such as -500 is clamped to 0.
            try {
                delay = json.optInt("delay")
            } catch (e: Exception) {
                delay = 3000
            }

            if (delay < 0)
                delay = 0
            orderStatusPoll()
        } else {
            val sectionMain = json.optJSONObject("SectionMain")
            val sectionStatus = json.optJSONObject("SectionStatus")
            val sectionSKU = json.optJSONObject("SectionSKU")
            val voiceNote = json.optString("voiceNote")
            val error: JSONObject
            error = try {
                json.optJSONObject("error")
            } catch (e: Exception) {
                JSONObject()
            }

            // A non-empty error with any code other than 20001 stops the watchdog and shows the
            // server's message. Code 20001, or an empty error, takes the retry path.
            if (error.length() > 0 && error.optInt("code") != 20001) {
                activity!!.runOnUiThread {
                    //Parse error message with code.
                    stopPageTimer()
                    errorPageTimer(error.optString("umessage"))

                }
            } else {
                activity!!.runOnUiThread {
                    try {
                        // Safe calls are used because any section may be absent from the response.
                        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = sectionMain?.optString("Header", "")
                        requireView().findViewById<TextView>(R.id.door_tv).text = sectionStatus?.optString("Header", "")
                        requireView().findViewById<TextView>(R.id.door_tv1).text = sectionStatus?.optString("SubHeader", "")
                        requireView().findViewById<TextView>(R.id.note).text = sectionStatus?.optString("Note", "")
                        requireView().findViewById<TextView>(R.id.pick_product_tv).text = sectionSKU?.optString("Header", "")
                    } catch (e: Exception) {
                    }
                    if (voiceNote.length > 0)
                        speakerbox.play(voiceNote)
                    //code not found. retry again.
                    errorTimer = object : CountDownTimer((5000).toLong(), 1000) {
                        override fun onFinish() {
                            retryProcessOrder()
                        }

                        override fun onTick(millisUntilFinished: Long) {

                        }
                    }.start()
                }
            }

        }

    }

    override fun updateCheckDoorResponse(res: String?) {

    }

    override fun updateInitTransactionResponse(response: String?) {


    }

    override fun updateInvoiceOrder(response: String) {

    }

    override fun updateCompleteOrder(response: String) {

    }

    /**
     * On success, plays the voice note, stops the watchdog and opens billing. Otherwise it updates
     * the screen and keeps polling.
     */
    override fun updateOrderStatusResponse(res: String?) {
        val json = try {
            JSONObject(res)
        } catch (e: Exception) {
            e.printStackTrace()
            JSONObject()
        }
        activity!!.runOnUiThread {
            if (json.optBoolean("rstatus") == true) {
                //move to next page
                val voiceNote = json.optString("voiceNote")
                if (voiceNote.length > 0)
                    speakerbox.play(voiceNote)
                stopPageTimer()
                (activity as MainActivity).changeFragment(ProposedItemBillingFragment(), true, false, false)
            } else {
                try {
                    try {
                        // Unlike the process-order path, a missing or non-numeric delay becomes
                        // 3000 ms here, not 0.
                        delay = json.getInt("delay")
                    } catch (e: Exception) {
                        delay = 3000
                    }

                    if (delay < 0)
                        delay = 0
                    val sectionMain = json.optJSONObject("SectionMain")
                    val sectionStatus = json.optJSONObject("SectionStatus")
                    val sectionSKU = json.optJSONObject("SectionSKU")
                    val voiceNote = json.optString("voiceNote")
                    val error: JSONObject


                    // An error with a code other than 20001 shows the error page. No further poll
                    // is scheduled, so polling ends there.
                    if (json.has("error")) {
                        error = try {
                            json.optJSONObject("error")
                        } catch (e: Exception) {
                            JSONObject()
                        }

                        if (error.optInt("code") != 20001) {
                            //Parse error message with code.
                            stopPageTimer()
                            errorPageTimer(error.optString("umessage"))

                        } else {

                            if (voiceNote.length > 0)
                                speakerbox.play(voiceNote)
                            // These sections are dereferenced without safe calls. A missing
                            // section throws, and the outer catch still schedules the next poll.
                            activity!!.findViewById<TextView>(R.id.toolbar_heading).text = sectionMain.optString("Header", "")
                            requireView().findViewById<TextView>(R.id.door_tv).text = sectionStatus.optString("Header", "")
                            requireView().findViewById<TextView>(R.id.door_tv1).text = sectionStatus.optString("SubHeader", "")
                            requireView().findViewById<TextView>(R.id.note).text = sectionStatus.optString("Note", "")
                            requireView().findViewById<TextView>(R.id.pick_product_tv).text = sectionSKU.optString("Header", "")

                            // Rebuilds and redisplays the SKU list from this response before the
                            // next status request is queued.
                            getProductListFromJSON(sectionSKU.toString())
                            setProductPickList()
                            getOrderStatus()

                        }
                    } else {
                        if (voiceNote.length > 0)
                            speakerbox.play(voiceNote)
                        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = sectionMain.optString("Header", "")
                        requireView().findViewById<TextView>(R.id.door_tv).text = sectionStatus.optString("Header", "")
                        requireView().findViewById<TextView>(R.id.door_tv1).text = sectionStatus.optString("SubHeader", "")
                        requireView().findViewById<TextView>(R.id.note).text = sectionStatus.optString("Note", "")
                        requireView().findViewById<TextView>(R.id.pick_product_tv).text = sectionSKU.optString("Header", "")

                        getProductListFromJSON(sectionSKU.toString())
                        setProductPickList()
                        getOrderStatus()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    Timber.e(Unit.toString())

                    // Any failure still schedules another poll, so the loop ends only on success,
                    // a blocking error, or watchdog expiry.
                    getOrderStatus()
                }

            }
        }
    }

    override fun handleProcessOrderError() {

        // A transport failure shares the same retry counter as the retry-path responses.
        retryProcessOrder()

    }

    override fun handleOrderStatusError() {
        // No limit applies to status retries here; only the 600 s watchdog bounds them.
        getOrderStatus()
    }

    override fun handleCompleteOrderError() {

    }

    override fun handleOpenDoorError() {

    }

    override fun handleInitTransactionError() {

    }

    override fun handleInvoiceOrderError() {

    }

    /**
     * True shows the prompt to close the door; false shows that it is closed. Both texts use
     * `door_id`.
     */
    private fun toggleDoorCloseImageText(status: Boolean = true) {
        try {
            if (status) {
                requireView().findViewById<TextView>(R.id.door_tv).text = "PLEASE CLOSE DOOR " + door_id
            } else {
                requireView().findViewById<TextView>(R.id.door_tv).text = "Door " + door_id + " is closed"
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Hides the toolbar and door layout and shows the timed-out layout with newlines removed from
     * the message. A 5 s countdown then restores the toolbar, cancels any pending status request
     * and moves to billing.
     */
    private fun errorPageTimer(text: String) {
        activity!!.runOnUiThread {
            requireView().findViewById<TextView>(R.id.door_timer).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.pick_product_door_open_layout).visibility = View.GONE
            activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.pick_product_timedout_door_layout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.door_text1).text = text.replace("\n", "")
            if (errorPageTimer != null)
                errorPageTimer!!.cancel()
            errorPageTimer = object : CountDownTimer(5000, 1000) {

                override fun onTick(millisUntilFinished: Long) {
                    val seconds = String.format("%02d", millisUntilFinished / 1000)
                    // Shows the remaining seconds; for example, 3400 ms left gives "00: 03".
                    requireView().findViewById<TextView>(R.id.door_timer).text = "00: $seconds"
                }

                override fun onFinish() {
                    activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.pick_product_door_open_layout).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.pick_product_timedout_door_layout).visibility = View.VISIBLE
                    if (orderStatusTimer != null)
                        orderStatusTimer!!.cancel()

                    if (activity != null) {
                        (activity as MainActivity).changeFragment(ProposedItemBillingFragment(), false, false, false)
                    }
                }
            }.start()
        }
    }

    override fun handleCheckDoorError(s: String) {


    }


}
