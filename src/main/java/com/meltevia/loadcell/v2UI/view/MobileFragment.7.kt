package com.meltevia.loadcell.v2UI.view

import android.os.CountDownTimer
import android.widget.RelativeLayout
import android.widget.TextView
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.Pojos.Product.ProductDetails
import com.meltevia.loadcell.Pojos.Product.Skus
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.presenter.CamPresenter
import com.meltevia.loadcell.Setup.presenter.SetupPresenter
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.order.OrderModel
import com.meltevia.loadcell.order.OrderPresenter
import com.meltevia.loadcell.v2UI.presenter.MobilePresenter
import com.meltevia.nueecore.common.BaseFragment
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject

class MobileFragment : BaseFragment(), MobilePresenter, OtpPresenter, SetupPresenter, OrderPresenter, CamPresenter


{
    lateinit var orderModel: OrderModel
    lateinit var tab_config: JSONObject
    private var accessCode = "0000"
    lateinit var sp: SharedPreferenceHelper
    private var doorPageTimer: CountDownTimer? = null

    override fun updateGetAccessCodeData(response: JSONObject) {

        try {

            val rstatus=response.optBoolean("rstatus")

            val dataJson=response.optJSONObject("data")
            val errorJson=response.optJSONObject("error")

            // A response counts only when rstatus is true and its access_code equals accessCode. A
            // missing data object throws here and ends in the parse-error branch.
            if(rstatus && dataJson.optString("access_code")==accessCode) {

                val proposed_sku_json=dataJson.optString("proposed_sku_json")

                val jsonArray = JSONArray(proposed_sku_json)
                var productItems=ProductDetails()
                val skuList = arrayListOf<Skus>()
                if (jsonArray.length() != 0) {
                    var doors = arrayListOf<Int>()
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.optJSONObject(i)
                        val skus = Skus()
                        skus.name = jsonObject.optString("name")
                        skus.skuid = jsonObject.optInt("skuid")
                        skus.door_id = jsonObject.optInt("door_id")
                        skus.qty = jsonObject.optInt("qty")
                        skus.unit_price = jsonObject.optDouble("unit_price", 0.0)
                        // A missing unit_price counts as 0.0, so for example qty 3 at 2.5 gives
                        // 7.5, and qty 3 with no price gives 0.0.
                        skus.sku_total = skus.qty * skus.unit_price
                        // Doors are collected only from SKUs with a positive qty, each door once.
                        // A SKU with qty 0 is still listed but opens nothing.
                        if (skus.qty > 0 && !doors.contains(skus.door_id)) {
                            doors.add(skus.door_id)
                        }
                        skuList.add(skus)
                    }
                    // getString and getDouble throw when a key is absent, which lands in the catch
                    // as "Server response parse error".
                    productItems.orderId=dataJson.getString("order_id")
                    productItems.res =true
                    productItems.skus = skuList
                    productItems.total_amount = dataJson.getDouble("invoice_bill")
                    doors.sort()

                    // These values are saved before the door and order_id check, so they persist
                    // even when that check fails below.
                    sp.addString("proposed_item_list",productItems.toString())
                    sp.addString("access_code",dataJson.getString("access_code"))
                    sp.addString("order_id",dataJson.getString("order_id"))
                    sp.addString("user_phone",dataJson.getString("mobile"))
                    sp.addString("calculated_price",dataJson.getString("invoice_bill"))
                    sp.addString("total_bill_amount",dataJson.getString("bill_amount"))

                    // Dispensing needs at least one door with stock and a non-empty order_id.
                    if(doors.size> 0 && (dataJson.getString("order_id").isNotEmpty())){

                        val sessionId :String = sp.getString("session_id")
                        // Start the camera only once per session
                        if (sessionId.length > 1) {
                            // start_cam is written before startCamera runs, so a repeated response
                            // in the same session does not start the camera again. Session ids of
                            // one character or less never start it.
                            if (sp.getString("start_cam") != sessionId) {
                                doAsync {
                                    try {
                                        sp.addString("start_cam", sessionId)
                                        setupModel.startCamera()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                        sp.addBoolean("access_code_entry", true)
                        EventLogger.addEvent(context!!, Event.ACCESS_CODE_VERIFIED,HashMap())
                        // dunzo_spiral selects the vend-in-progress and order-id error views
                        // instead of the door and access-code views, on every path.
                        if (!tab_config.optBoolean("dunzo_spiral")) {
                            // View changes must run on the UI thread.
                            activity?.runOnUiThread {
                                showDoorScreen()
                            }
                        }
                        else
                        {
                            activity?.runOnUiThread {
                            vendInProgressView()
                            }
                        }
                    }else
                    {
                        if (!tab_config.optBoolean("dunzo_spiral")) {
                            accessCodeFailure("Door configuration error")
                        }
                        else
                        {
                            OrderIderrorView("Door configuration error")
                        }
                    }

                } else {

                    if (!tab_config.optBoolean("dunzo_spiral")) {
                        accessCodeFailure("Invalid product details in order")
                    }
                    else
                    {
                        OrderIderrorView("Invalid product details in order")
                    }
                }

            }
            else {

                if (!tab_config.optBoolean("dunzo_spiral")) {
                    accessCodeFailure(errorJson.optString("umessage"))
                }
                else
                {
                    OrderIderrorView("Invalid Order ID")
                }
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
            if (!tab_config.optBoolean("dunzo_spiral")) {
                accessCodeFailure("Server response parse error")
            }else
            {
                OrderIderrorView("Server response parse error")
            }
        }

    }

    // The existing timer is cancelled only when n is true. t is in seconds with one-second ticks,
    // so 120 gives 120000 ms.
    private fun startDoorTimer(t: Int, n: Boolean)
    {
        if (n && doorPageTimer != null) {
            doorPageTimer!!.cancel()
            doorPageTimer = null
        }
        doorPageTimer = DoorTimer(this,t,t * 1000L,1000).start()
        return
    }


    internal fun stopDoorTimer()
    {
        // Cancelling on the UI thread orders this after any pending showDoorScreen, which starts
        // the timer there.
        activity!!.runOnUiThread {
            if (doorPageTimer != null) {
                doorPageTimer!!.cancel()
                doorPageTimer = null
            }
        }
    }

    private fun showDoorScreen() {
        stopTimer()

        activity!!.findViewById<RelativeLayout>(R.id.code_mobile_opt_wrap).visibility = RelativeLayout.GONE
        activity!!.findViewById<RelativeLayout>(R.id.tap_start_wrap).visibility = RelativeLayout.GONE
        activity!!.findViewById<RelativeLayout>(R.id.enter_mobile_wrap).visibility = RelativeLayout.GONE
        activity!!.findViewById<RelativeLayout>(R.id.gg_keyboard).visibility = RelativeLayout.GONE
        activity!!.findViewById<RelativeLayout>(R.id.enter_access_code_wrap).visibility = RelativeLayout.GONE
        activity!!.findViewById<RelativeLayout>(R.id.thankyou_wrap).visibility = RelativeLayout.GONE
        activity!!.findViewById<RelativeLayout>(R.id.link_sent_pg_wrap).visibility = RelativeLayout.GONE
        activity!!.findViewById<RelativeLayout>(R.id.order_updated_wrap).visibility = RelativeLayout.GONE
        activity!!.findViewById<RelativeLayout>(R.id.door_open_wrap).visibility = RelativeLayout.VISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.tick_wrap).visibility = RelativeLayout.VISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.door_txt_wrap).visibility = RelativeLayout.VISIBLE
        activity!!.findViewById<TextView>(R.id.door_error_text).visibility = RelativeLayout.GONE
        activity?.findViewById<RelativeLayout>(R.id.error_page)?.visibility = RelativeLayout.GONE

        // The door text spans four lines, so single-line mode is turned off first.
        view!!.findViewById<TextView>(R.id.door_open_txt).setSingleLine(false)

             activity!!.findViewById<TextView>(R.id.door_open_txt).text= "DOORS\nWILL\nOPEN\nNOW"

        // The order is sent only after the door screen is visible, and the 120 s timer starts
        // after that.
        processOrder()

        startDoorTimer(120, true)
    }

    internal fun showDoorError(msg: String) {
        activity!!.runOnUiThread(ShowDoorErrorRunnable(this,msg))
    }


    private fun processOrder() {
        orderModel.sendProcessOrder()
    }

    override fun updateProcessOrderResponse(res: String?) {
        // The response may arrive off the UI thread, so handling is posted to it.
        activity!!.runOnUiThread(UpdateProcessOrderRunnable(this,res))
    }

}
