package com.meltevia.loadcell.v2UI.view

import android.os.Handler
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Toast
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.presenter.CamPresenter
import com.meltevia.loadcell.Setup.model.SetupModel
import com.meltevia.loadcell.Setup.presenter.SetupPresenter
import com.meltevia.loadcell.Utils.AppUtility
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.order.OrderPresenter
import com.meltevia.loadcell.v2UI.presenter.MobilePresenter
import com.meltevia.nueecore.Utils.services.FileHandler
import com.meltevia.nueecore.common.BaseFragment
import io.sentry.Sentry
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class MobileFragment: BaseFragment(), MobilePresenter, OtpPresenter, SetupPresenter, OrderPresenter, CamPresenter {

    private var isUpdateStarted = false

    lateinit var tab_config: JSONObject
    lateinit var sp: SharedPreferenceHelper
    private var accessCode ="0000"
    private var debugclicks: Int = 0
    private var startMillis: Long = 0
    private lateinit var setupModel: SetupModel
    internal val fh = FileHandler()
    private var imm: InputMethodManager? = null

    fun showThankyouPage() {
        activity!!.findViewById<RelativeLayout>(R.id.code_mobile_opt_wrap).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.tap_start_wrap).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.enter_mobile_wrap).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.gg_keyboard).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.enter_access_code_wrap).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.thankyou_wrap).visibility = View.VISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.link_sent_pg_wrap).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.door_open_wrap).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.order_updated_wrap).visibility = View.GONE
        activity?.findViewById<RelativeLayout>(R.id.error_page)?.visibility = View.GONE
        // The thank-you page stays up for 5000 ms, then the fragment reloads to the start.
        Handler().postDelayed({
            reloadFragment()
        }, 5000)
    }

    fun showBillError(msg: String) {
        activity!!.runOnUiThread {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    }

    override fun handleOrderStatusError() {
        getOrderStatus()
    }

    override fun handleProcessOrderError() {
        retryProcessOrder()
    }

    override fun handleInvoiceOrderError() {
        // The invoice retry is run on the UI thread.
        activity!!.runOnUiThread(){
            orderModel.invoiceOrder()
        }

    }

    override fun handleOtpError() {
        activity?.runOnUiThread {
            reloadFragment()
        }
    }

    override fun updateTabConfig(res: String?) {
        try{
            var json = JSONObject(res)
            // An empty object keeps the previous config instead of wiping it. The field is re-read
            // from preferences so it matches what was stored.
            if(json.keys().hasNext()){
                sp.addString("tab_config",json.toString())
                tab_config = JSONObject(sp.getString("tab_config"))
            }
        }catch (e:Exception){
            Sentry.capture("tab_config_update failing")
        }
    }
    private fun accessCodeFailure(msg:String){
        activity?.runOnUiThread{
            // tab_config must be set before any failure arrives, or this access throws. The flag
            // chooses the order-ID error view over the access-code one.
            when (tab_config.optBoolean("dunzo_spiral")){
                true -> OrderIderrorView(msg)
                else-> showErrorAccessCode(msg)
            }
        }
    }
    override fun initAuthError() {
        activity?.runOnUiThread {
            reloadFragment()
        }
    }

    override fun handleAccessCodeDataError() {
        accessCodeFailure("Unable to verify code. Try again later")
    }

    override fun updateStatusCapture() {
        try{
            fh.appendLogs("STATUS_CAPTURE","IMEI^"+sp.getString("imei")+"|STATUS_CAPTURE_SUCCESS_AT^"+CommonUtil.getTimeStampinString())
            // Upload errors are swallowed so a failed upload cannot disrupt the kiosk after the
            // log line is written.
            doAsync {
                try {
                    AppUtility.uploadFile(context!!)
                }catch (e: Exception){
                }
            }
        }catch (e:Exception){
            // no op
        }
    }

    override fun handleStatusCaptureError() {
        try{
            fh.appendLogs("STATUS_CAPTURE","IMEI^"+sp.getString("imei")+"|STATUS_CAPTURE_FAILED_AT^"+CommonUtil.getTimeStampinString())
        }catch (e:Exception){
            // no op
        }
    }

    override fun updatePiVerCheck(res: String?) {
        try {
            if(sp.getBoolean("pi_idle_check")){
                var json = JSONObject(res)
                // opt returns Any?, so this is true only for a numeric status equal to 1; a string
                // "1" does not match. The flag lets only the first positive result open an update
                // screen.
                if (json.opt("status")==1 && !isUpdateStarted) {
                    isUpdateStarted = true
                    sp.addString("PI_update_msg", json.optString("message"))
                    sp.addString("which_upgrade", "pi_api_update")
                    setPIUpdateScreen()
                }else{
                    if(sp.getString("camera_url").length >1){
                        setupModel.cameraPiUpdateCheck()
                    }else{
                        setupModel.getCameraIpAddress()
                    }
                }
            }
        } catch (e: Exception) {
            // A response that cannot be parsed still moves on to the camera check, so the pi check
            // failing does not skip it.
            if(sp.getBoolean("pi_idle_check")){
                if(sp.getString("camera_url").length >1){
                    setupModel.cameraPiUpdateCheck()
                }else{
                    setupModel.getCameraIpAddress()
                }
            }

            e.printStackTrace()
        }
    }

    override fun updateCameraPiVerCheck(res: String?) {
        try {
            if(sp.getBoolean("pi_idle_check")){
                var json = JSONObject(res)

                if (json.opt("status")==1 && !isUpdateStarted) {
                    isUpdateStarted = true
                    sp.addString("PI_update_msg", json.optString("message"))
                    sp.addString("which_upgrade", "camera_pi_update")
                    setPIUpdateScreen()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun handleCameraPiVerCheckError() {
        // Clearing the URL makes the next idle check look up the camera IP again instead of
        // reusing this one.
        sp.addString("camera_url", "")
    }

    override fun updateGetCameraIp(res: String?) {
        try{
            val json = JSONObject(res)
            // An empty response already throws in the constructor above and ends in the catch.
            if (res!="" && json.getBoolean("success")) {
                if(sp.getBoolean("pi_idle_check")){
                    val ip = json.getString("camera_ip")
                    if(ip.length>1){
                        sp.addString("camera_ip", ip)
                        // The camera URL is the looked-up IP on port 8100.
                        sp.addString("camera_url", "http://${ip}:8100")
                        setupModel.cameraPiUpdateCheck()
                    }
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    private fun setDebugClickListener(isRefilling: Boolean , isCashCollected:Boolean){
        val millis = System.currentTimeMillis()
        // Taps are counted only within 3000 ms of the first tap of a burst; a later tap starts a
        // new burst at zero. Five quick taps give 4 and nine give 8, the only counts that open the
        // refill flow.
        if(startMillis != 0L && (millis - startMillis) <= 3000){
            debugclicks++
        }else{
            startMillis = millis
            debugclicks = 0
        }
        if(debugclicks==4 || debugclicks == 8){
            refillOperatorFlow(debugclicks,isRefilling,isCashCollected)
        }
    }


    private fun enterOrderIdView(){
        imm!!.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
        activity!!.findViewById<RelativeLayout>(R.id.dunzo_order_id_wrap).visibility = View.VISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.vending_in_progress).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.vend_success).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.vend_fail).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.error_view).visibility = View.GONE
        activity?.findViewById<EditText>(R.id.dunzo_id_input)?.requestFocus()

        view!!.findViewById<Button>(R.id.dunzo_ok_btn).setOnClickListener {
            // The typed value replaces accessCode before validation and is sent only if it passes.
            accessCode = view!!.findViewById<EditText>(R.id.dunzo_id_input).text.toString()
            when(validateOrderId(accessCode)){
                true -> otpModel.getAccessCodeOrderData(accessCode)
                else ->  OrderIderrorView("Enter a valid OrderID")
            }

        }
        pingTimer(true)
    }
}
