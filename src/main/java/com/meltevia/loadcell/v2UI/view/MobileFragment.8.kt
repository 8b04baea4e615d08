package com.meltevia.loadcell.v2UI.view

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.Settings.presenter.CamPresenter
import com.meltevia.loadcell.Setup.presenter.SetupPresenter
import com.meltevia.loadcell.order.OrderModel
import com.meltevia.loadcell.order.OrderPresenter
import com.meltevia.loadcell.v2UI.presenter.MobilePresenter
import com.meltevia.nueecore.common.BaseFragment
import org.json.JSONObject
import timber.log.Timber

class MobileFragment : BaseFragment(), MobilePresenter, OtpPresenter, SetupPresenter, OrderPresenter, CamPresenter {

    private var processOrderRetryCount: Int = 0
    private var delay: Int = 3000
    private lateinit var orderModel: OrderModel
    private var timerforOrderStatus: Boolean = false

    override fun updateOrderStatusResponse(res: String?) {
        // An unparseable response becomes an empty object, so rstatus reads false and the status
        // check below runs again instead of failing.
        val json: JSONObject = try {
            JSONObject(res)
        } catch (e: Exception) {
            e.printStackTrace()
            JSONObject()
        }
        activity!!.runOnUiThread {
            val rstatus = json.optBoolean("rstatus")
            if (rstatus) {
                var voiceNote: String? = json.optString("voiceNote")
                if (voiceNote!!.length > 0) {
                    speakerbox.play(voiceNote)
                }

                // Both modes stop the timer. Only the door mode switches to the bill page, and
                // both then request the invoice.
                if (tab_config.optBoolean("dunzo_spiral")) {
                    stopTimer()
                } else{
                    stopTimer()
                    showBillPage()
                }

                getInvoice()
            } else {
                try {
                    // A missing or non-integer "delay" falls back to 3000, and a negative value is
                    // clamped to 0.
                    delay = try { json.getInt("delay") }catch (ex: Exception) { 3000 }
                    if (delay < 0) {
                        delay = 0
                    }
                    val sectionMain = json.optJSONObject("SectionMain")
                    var sectionStatus = json.optJSONObject("SectionStatus")
                    var voiceNote: String? = json.optString("voiceNote")
                    if (json.has("error")){
                        val error = try {json.optJSONObject("error")}catch (ex: Exception){ JSONObject() }
                        // Error code 20001 means the order is not finished yet and polling
                        // continues. Any other code ends the flow with an error screen.
                        if (error.optInt("code") != 20001) {
                            if (tab_config.optBoolean("dunzo_spiral")) {
                                showSpiralError(error.optString("umessage"))
                            }else{
                                showDoorError(error.optString("umessage"))
                            }
                            return@runOnUiThread
                        } else {
                            if (voiceNote!!.length > 0) { speakerbox.play(voiceNote) }
                            if (!tab_config.optBoolean("dunzo_spiral")) {
                                if (sectionStatus!!.has("UI_Header") && sectionStatus!!.optString("UI_Header") != ""){
                                    var UI_Header = sectionStatus.optString("UI_Header")
                                    updateDoorStatusTxt(UI_Header)
                                }
                            }

                            getOrderStatus()
                        }
                        return@runOnUiThread
                    } else {

                        if (voiceNote!!.length > 0) { speakerbox.play(voiceNote) }

                        if (!tab_config.optBoolean("dunzo_spiral")) {
                            if (sectionStatus!!.has("UI_Header") && sectionStatus!!.optString("UI_Header") != "") {
                                var UI_Header = sectionStatus.optString("UI_Header")
                                updateDoorStatusTxt(UI_Header)
                            }
                        }

                        getOrderStatus()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Timber.e(Unit.toString())
                    getOrderStatus()
                }
            }
        }
    }

    private fun updateDoorStatusTxt(msg: String) {
        activity!!.runOnUiThread {
            val door_status_txt = view!!.findViewById<TextView>(R.id.door_open_txt)
            if (door_status_txt != null)
                door_status_txt.text = msg


            // The arrow blinks without end until the header text contains "closed". Then blink(0)
            // plays the fade once with no repeat, which leaves the arrow still.
            if (!msg.contains("closed", ignoreCase = true)) {
                activity?.findViewById<ImageView>(R.id.door_status_arrow)?.blink()
            } else {
                activity?.findViewById<ImageView>(R.id.door_status_arrow)?.blink(0)
            }
        }
    }

    /**
     * With the defaults, alpha goes from 0 to 1 in 80 ms after a 20 ms offset and reverses
     * forever. A times value of 0 gives a single pass.
     */
    private fun View.blink(
        times: Int = Animation.INFINITE,
        duration: Long = 80L,
        offset: Long = 20L,
        minAlpha: Float = 0.0f,
        maxAlpha: Float = 1.0f,
        repeatMode: Int = Animation.REVERSE
    ) {
        startAnimation(AlphaAnimation(minAlpha, maxAlpha).also {
            try {
                it.duration = duration
                it.startOffset = offset
                it.repeatMode = repeatMode
                it.repeatCount = times
            } catch (e: Exception) {
            }
        })
    }

    internal fun orderStatusPoll() {
        activity!!.runOnUiThread {
            // The timer starts before the first status request, so a request that never answers
            // still ends when the timer runs out.
            startTimer(600, true)
            timerforOrderStatus = true
            getOrderStatus()
        }
    }

    private fun getOrderStatus() {
        activity!!.runOnUiThread(Runnable {
            if (activity == null) {
                return@Runnable
            }

            // With no order id there is nothing to poll, so the mobile-entry section is shown
            // again instead.
            if (orderModel!!.orderid != "") {
                orderModel!!.getOrderStatus()
            } else {
                try {
                    activity!!.runOnUiThread {
                        activity?.findViewById<View>(R.id.enter_mobile_wrap)?.visibility = View.VISIBLE
                        activity?.findViewById<View>(R.id.update_order_wrap)?.visibility = View.GONE
                    }
                } catch (e: Exception) {
                }
            }
        })
    }

    internal fun retryProcessOrder() {
        try{
            // The check runs before the increment, so counts 0 through 5 give six resends before
            // the error is shown.
            if (processOrderRetryCount <= 5) {
                processOrderRetryCount++
                orderModel!!.sendProcessOrder()
            } else {
                activity?.runOnUiThread {
                    if (tab_config.optBoolean("dunzo_spiral")) {
                        stopTimer()
                        showSpiralError("")
                    }else{
                        stopDoorTimer()
                        showDoorError("Sorry unable to open doors \nTry again later")
                    }
                }
            }

        }catch (ex: Exception){
            // If the resend throws, the active timer is stopped and the fragment reloaded rather
            // than showing an error.
            activity?.runOnUiThread {
                if (tab_config.optBoolean("dunzo_spiral")) {
                    stopTimer()
                }else{
                    stopDoorTimer()
                }
                reloadFragment()
            }
        }
    }

    //Invoice Response

    private fun getInvoice() {
        activity!!.runOnUiThread {
            startTimer(150, true)
            orderModel!!.invoiceOrder()
        }
    }

    /**
     * When there is no error object or its code is 20001, the invoice is requested again at once
     * with no delay.
     */
    override fun updateInvoiceOrder(response: String) {
        var json: JSONObject = try { JSONObject(response) } catch (e: Exception) { JSONObject() }
        val error = try { json.optJSONObject("error") } catch (ex: Exception) { JSONObject() }
        if (json.optBoolean("rstatus")) { activity!!.runOnUiThread(InvoiceOrderRunnable(this, json)) }
        else if (error != null && error.optInt("code") != 20001) {
            activity!!.runOnUiThread {
                stopTimer()
                if (error.has("umessage")) {
                    showBillError(error.optString("umessage"))
                } else { showBillError("") }
            }
        } else { activity!!.runOnUiThread { orderModel!!.invoiceOrder() } }
    }

    /**
     * Hides every other section and shows the order-updated section in its loading state, with the
     * failure text hidden until the invoice answers.
     */
    private fun showBillPage(){
        activity!!.findViewById<RelativeLayout>(R.id.code_mobile_opt_wrap).setVisibility(View.GONE)
        activity!!.findViewById<RelativeLayout>(R.id.tap_start_wrap).setVisibility(View.GONE)
        activity!!.findViewById<RelativeLayout>(R.id.enter_mobile_wrap).setVisibility(View.GONE)
        activity!!.findViewById<RelativeLayout>(R.id.gg_keyboard).setVisibility(View.GONE)
        activity!!.findViewById<RelativeLayout>(R.id.enter_access_code_wrap).setVisibility(View.GONE)
        activity!!.findViewById<RelativeLayout>(R.id.thankyou_wrap).setVisibility(View.GONE)
        activity!!.findViewById<RelativeLayout>(R.id.link_sent_pg_wrap).setVisibility(View.GONE)
        activity!!.findViewById<RelativeLayout>(R.id.door_open_wrap).setVisibility(View.GONE)
        activity!!.findViewById<RelativeLayout>(R.id.order_updated_wrap).setVisibility(View.VISIBLE)
        activity!!.findViewById<RelativeLayout>(R.id.bill_wrap).setVisibility(View.GONE)
        activity!!.findViewById<RelativeLayout>(R.id.invoice_error).setVisibility(View.VISIBLE)
        activity!!.findViewById<TextView>(R.id.invoice_loading).setVisibility(View.VISIBLE)
        activity!!.findViewById<TextView>(R.id.invoice_failed_error_txt).setVisibility(View.GONE)
        activity?.findViewById<RelativeLayout>(R.id.error_page)?.visibility = View.GONE
    }
}
