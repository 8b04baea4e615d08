package com.meltevia.loadcell.v2UI.view

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Handler
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.presenter.CamPresenter
import com.meltevia.loadcell.Setup.presenter.SetupPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.order.OrderModel
import com.meltevia.loadcell.order.OrderPresenter
import com.meltevia.loadcell.v2UI.presenter.MobilePresenter
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import org.json.JSONObject

class MobileFragment : BaseFragment(), MobilePresenter, OtpPresenter, SetupPresenter, OrderPresenter,
    CamPresenter {

    lateinit var sp: SharedPreferenceHelper
    private lateinit var orderModel: OrderModel

    private var imm: InputMethodManager? = null

    /**
     * No view presenter is supplied for this fragment.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun removeProgress() {

    }

    override fun showProgress(isCancelable: Boolean) {

    }

    override fun updateMachineId(res: Any) {

    }

    fun vendInProgressView() {
        activity?.runOnUiThread {
            // Hides the keyboard before the entry panel is hidden; skipped when imm is null.
            imm?.hideSoftInputFromWindow(view!!.windowToken, 0)
            (activity!!.findViewById(R.id.dunzo_order_id_wrap) as RelativeLayout).visibility =
                View.GONE
            (activity!!.findViewById(R.id.vending_in_progress) as RelativeLayout).visibility =
                View.VISIBLE
            (activity!!.findViewById(R.id.vend_success) as RelativeLayout).visibility =
                View.GONE
            (activity!!.findViewById(R.id.vend_fail) as RelativeLayout).visibility =
                View.GONE
            (activity!!.findViewById(R.id.error_view) as RelativeLayout).visibility =
                View.GONE

            // Started on the UI thread after the in-progress panel is shown.
            startTimer(120, true)
        }
        // Runs on the calling thread, outside the runOnUiThread block, so the order request is
        // sent even when activity is null and may go out before the panels switch.
        orderModel.sendProcessOrder()
    }

    fun vendSuccessView() {
        activity?.runOnUiThread(VendSuccessRunnable(this))
    }

    fun vendFailureView() {
        activity?.runOnUiThread(VendFailureRunnable(this))
    }

    private fun OrderIderrorView(message: String) {
        activity?.runOnUiThread(
            OrderIdErrorRunnable(this, message)
        )
    }

    //This function will reload the fragment after showing to error screen for 5 secs
    fun showSpiralError(heading: String) {
        (activity!!.findViewById(R.id.dunzo_order_id_wrap) as RelativeLayout).visibility =
            View.GONE
        (activity!!.findViewById(R.id.vending_in_progress) as RelativeLayout).visibility =
            View.GONE
        (activity!!.findViewById(R.id.vend_success) as RelativeLayout).visibility =
            View.GONE
        (activity!!.findViewById(R.id.vend_fail) as RelativeLayout).visibility =
            View.GONE
        activity?.let {
            it.findViewById<RelativeLayout>(R.id.error_view)?.visibility = View.VISIBLE
        }

        // An empty heading keeps whatever text errorHeading already shows.
        if (heading.isNotEmpty()) {
            activity?.let {
                it.findViewById<TextView>(R.id.errorHeading)?.text = heading
            }
        }

        // Handler() binds to the calling thread's Looper, so this must be called from a Looper
        // thread, normally the main thread since views are changed above. The reload fires 5000 ms
        // (5 s) later.
        Handler().postDelayed({ reloadFragment() }, 5000)
    }

    // Stores a session id for a non-empty access code and disables the OK button
    private fun validateOrderId(txt: String): Boolean {
        if (txt.isNotEmpty()) {
            // The session id is the access code with the current time (colons removed) appended.
            val sessionId = txt + CommonUtil.getCurrentTimeWithoutColon()
            sp.addString("session_id", sessionId)
            // Greying out and disabling the OK button blocks the same code from being submitted
            // again.
            view!!.findViewById<Button>(R.id.dunzo_ok_btn).backgroundTintList =
                ColorStateList.valueOf(Color.GRAY)
            view!!.findViewById<Button>(R.id.dunzo_ok_btn).isEnabled = false
            view!!.findViewById<Button>(R.id.dunzo_ok_btn).isClickable = false
            // The event is logged only for non-empty codes.
            EventLogger.addEvent(context!!, Event.ACCESS_CODE_ENTERED, HashMap())
            return true
        }
        // Empty input stores nothing, leaves the button enabled and logs nothing.
        return false
    }

    /**
     * The presenter interfaces require these callbacks; here they do nothing.
     */
    override fun handleIvrError() {

    }

    override fun showAlertDialog(
        title: String, msg: String,
        jsonResponse: Any, isSuccess: Boolean
    ) {

    }

    override fun handleMPINOtpError() {

    }

    override fun updateRefillOtpResponse(response: JSONObject) {

    }

    override fun handleRefillOtpError() {

    }

    override fun updateIvrOtpResponse(res: JSONObject) {

    }

    override fun updateSubmitMPINResponse(response: JSONObject) {
    }

    override fun handleSubmitMPINError() {

    }

    override fun updateCheckServer(res: String?) {

    }

    override fun handleCheckServer() {

    }

    override fun handleCompleteOrderError() {

    }

    override fun updateCompleteOrder(response: String) {

    }

    override fun updateInitTransactionResponse(res: String?) {

    }

    override fun handleInitTransactionError() {

    }

    override fun handlePiVerCheckError() {

    }

    override fun updateStopCam() {

    }

    override fun handleGetCameraIpError() {

    }

    override fun updateMPINOtpResponse(response: JSONObject) {

    }

    override fun handleVipCardError() {

    }

    override fun handleTabConfigError() {

    }

    override fun updateVipCardResponse(res: String?) {

    }

    override fun handleNetworkError(error: String?) {

    }
}
