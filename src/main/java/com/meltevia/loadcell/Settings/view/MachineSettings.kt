/*
 * Runs the machine settings screen. It sets up the activity toolbar, shows device details from
 * shared preferences, and wires menu buttons that each cancel a one-minute idle timer before
 * switching screens through MainActivity. The refill button starts a chain of model calls whose
 * results come back through the presenter callbacks: the app-upgrade check, then transaction
 * creation, then order processing, which ends on the refill slot screen or a toast. Every button
 * listener dereferences the idle timer, which is created at the end of initVariables and cancelled
 * in onDestroyView. The refill order id, door size and active doors go into the "Load_cell_data"
 * preferences.
 */
package com.meltevia.loadcell.Settings.view

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.model.AppCheckModel
import com.meltevia.loadcell.Settings.model.RefillModel
import com.meltevia.loadcell.Settings.presenter.AppCheckPresenter
import com.meltevia.loadcell.Settings.presenter.RefillPresenter
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.AppUtility
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import java.util.HashMap

import org.jetbrains.anko.doAsync
import org.json.JSONObject

class MachineSettings : BaseFragment(), RefillPresenter, AppCheckPresenter {
    /**
     * Preference store opened in initVariables; the listeners and callbacks use it to read device
     * details and to write the refill order data.
     */
    lateinit var sp:SharedPreferenceHelper
    private lateinit var refillModel: RefillModel
    private lateinit var appCheckModel: AppCheckModel
    /**
     * Holds only the network-issue dialog, so onDestroyView can dismiss it if it is still on
     * screen.
     */
    private var alertCreate: AlertDialog? = null

    /**
     * Rebuilt on each successful transaction start by joining the door entries with no separator,
     * for example ["1","3"] gives "13".
     */
    private var activeDoors = ""

    /**
     * Stays null until the end of initVariables; the listeners read it only when clicked, and by
     * then it has been assigned.
     */
    internal var countDownTimer: CountDownTimer? = null
    override fun setLayoutId(): Int {
        return R.layout.fragment_settings
    }

    /**
     * No view presenter is used; the two models report back through this fragment's
     * RefillPresenter and AppCheckPresenter callbacks.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun initVariables(view: View) {
        sp = SharedPreferenceHelper("Load_cell_data", context)

        // Both models get this fragment as their callback target, so their results arrive in the
        // update and handle methods below.
        refillModel = RefillModel(view.context, this)
        appCheckModel = AppCheckModel(view.context, this)
        // Shows the toolbar, heading and back button, and hides the cart card and logo for the
        // settings screen.
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility =
            View.VISIBLE

        (activity!! as MainActivity).showBackBtn()

        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility =
            View.VISIBLE

        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility =
            View.GONE

        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE


        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Settings"

        // Logs the page load with an empty parameter map.
        EventLogger.addEvent(
            context!!, Event.MACHINE_SETTING_PAGE_LOADED, HashMap()
        )


        // The back button stops the idle timer, clears the refill agent phone, and calls
        // exitSettings on a background thread with errors ignored. It then goes to setup without
        // waiting for that call to finish.
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                countDownTimer!!.cancel()
                sp.addString("refill_agent_phone", "")
                this@MachineSettings.doAsync {
                    try {
                        refillModel.exitSettings()
                    } catch (e: Exception) {
                    }
                }
                (activity!! as MainActivity).changeFragment(SetupFragment(), false, false, false)
            }
        })
        hideNavigation()


        // Device details appear only when PI_URL is set. The text reads "PI-IP :<ip>\nIMEI:
        // <imei>", with a last order line added only when a last transacted order id is stored.
        if(!sp.getString("PI_URL").equals("")) {
            var displayModeInfo = "PI-IP :" + sp.getString("pi_ip_address") + "\nIMEI: " + sp.getString("imei")
            if(sp.getString("last_transacted_order_id").length >0) {
                displayModeInfo += "\nlast_order_id - " + sp.getString("last_transacted_order_id")
            }
            requireView().findViewById<TextView>(R.id.ip_text).setText(displayModeInfo)
        }

        requireView().findViewById<CircularProgressButton>(R.id.start_refill)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The screen stays while the refill chain runs, so the idle timer restarts
                    // rather than stops; a failed start still returns to setup when idle.
                    countDownTimer!!.cancel()
                    countDownTimer!!.start()
                    // The upgrade check result arrives in updateAppUpgrade, or in handleAppUpgrade
                    // when the request fails; either one continues the refill chain.
                    appCheckModel.getAppUpgradeStatus(sp.getString("imei"))

                }
            })
        // Each navigation button below cancels the idle timer first, so onFinish cannot replace
        // the new screen with setup a minute later.
        requireView().findViewById<Button>(R.id.qty_correction)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    countDownTimer!!.cancel()
                    (activity!! as MainActivity).changeFragment(
                        QtyCorrectionFragment(),
                        false,
                        false,
                        false
                    )
                }
            })

        requireView().findViewById<Button>(R.id.change_imei)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    countDownTimer!!.cancel()
                    // Sets the start_imei_timer flag in preferences before the IMEI screen opens.
                    sp.addBoolean("start_imei_timer", true)
                    (activity!! as MainActivity).changeFragment(
                        ConfigureImeiFragment(),
                        false,
                        false,
                        false
                    )
                }
            })

        requireView().findViewById<Button>(R.id.tare_settings)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    countDownTimer!!.cancel()
                    (activity!! as MainActivity).changeFragment(
                        TareFragment(),
                        false,
                        false,
                        false
                    )
                }
            })

        requireView().findViewById<Button>(R.id.door_action)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    countDownTimer!!.cancel()
                    (activity!! as MainActivity).changeFragment(
                        DoorActionFragment(),
                        false,
                        false,
                        false
                    )
                }
            })

        requireView().findViewById<Button>(R.id.system_settings)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Opens the screen through MainActivity.openSetting rather than
                    // changeFragment.
                    countDownTimer!!.cancel()

                    (activity!! as MainActivity).openSetting()
                }
            })



        requireView().findViewById<Button>(R.id.get_weight_settings)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    countDownTimer!!.cancel()

                    (activity!! as MainActivity).changeFragment(
                        SettingsGetWeight(),
                        false,
                        false,
                        false
                    )
                }
            })

        requireView().findViewById<Button>(R.id.app_info)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    countDownTimer!!.cancel()

                    (activity!! as MainActivity).changeFragment(
                        AppCheckFragment(),
                        false,
                        false,
                        false
                    )
                }
            })




        // Return to the setup screen after one minute without any action
        countDownTimer = object : CountDownTimer(60000,1000){
            // Ticks are ignored; only the end of the 60000 ms countdown matters, and the 1000 ms
            // interval has no effect.
            override fun onTick(millisUntilFinished: Long) {

            }
            override fun onFinish() {
                // Clears the refill agent phone the same way the back button does, then returns to
                // setup; unlike the other transitions it passes true as the second argument.
                sp.addString("refill_agent_phone", "")
                (activity!! as MainActivity).changeFragment(
                        SetupFragment(),
                        true,
                        false,
                        false
                    )
            }
        }
        countDownTimer!!.start()
    }

    private fun hideNavigation(){
        // The immersive sticky flags hide the status and navigation bars, and the layout flags
        // keep the content laid out as if those bars were absent, so the view does not jump when
        // they reappear.
        val decorView = activity!!.window.decorView
        val uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                .or(View.SYSTEM_UI_FLAG_FULLSCREEN)
                .or(View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
                .or(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
                .or(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                .or(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        decorView.systemUiVisibility = uiOptions
    }

    override fun showProgress(isCancelable: Boolean) {

    }

    override fun removeProgress() {
    }
    override fun showAlertDialog(
        title: String,
        msg: String,
        jsonResponse: Any,
        isSuccess: Boolean
    ) {

    }

    override fun updateSkuResponse(res: String) {
        try {
            // A plain substring test: any response containing "updated" shows the toast and
            // reloads a fresh settings screen, and any other response does nothing.
            if (res.contains("updated")){
                activity!!.runOnUiThread(object : Runnable {
                    override fun run() {
                        Toast.makeText(context, "Sku update successfully", Toast.LENGTH_LONG).show()
                        (activity!! as MainActivity).changeFragment(
                            MachineSettings(),
                            false,
                            false,
                            false
                        )
                    }
                })
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Shows the error text, then reloads a fresh settings screen as the success path does.
     */
    override fun handleUpdateSkuError(s: String) {
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                Toast.makeText(context, s, Toast.LENGTH_LONG).show()
                (activity!! as MainActivity).changeFragment(
                    MachineSettings(),
                    false,
                    false,
                    false
                )
            }
        })
    }

    override fun updatePingCapture(res: String) {
        // The match is exact and case-sensitive, so "True" opens the door settings screen while
        // "true" or any other value shows the network dialog.
        if (res == "True") {
            (activity!! as MainActivity).changeFragment(
                SettingsDoorFragment(),
                false,
                false,
                false
            )
        } else {
            handlePingCaptureError("Cannot reach server. No internet found")
        }
    }

    override fun handlePingCaptureError(s: String) {
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                // The dialog shows fixed text whatever message is passed in. It cannot be
                // cancelled, so the user must press Ok, and Ok only closes it.
                val alertBuilder = AlertDialog.Builder(context)
                alertBuilder.setTitle("Network Issue")
                val messageText = TextView(context)
                messageText.text = "No internet connection."
                messageText.textSize = 20.0f
                messageText.setTextColor(resources.getColor(R.color.black))
                messageText.setPadding(20, 20, 0, 0)
                alertBuilder.setView(messageText)
                alertBuilder.setCancelable(false)
                alertBuilder.setPositiveButton("Ok") { dialog, which -> }

                // Kept in alertCreate so onDestroyView can dismiss it.
                alertCreate = alertBuilder.create()
                alertCreate?.show()
            }
        })
    }

    override fun updateAppUpgrade(response: String?) {
        try {
            val jsonResponse = JSONObject(response)
            // getString throws when "success" is missing, and toBoolean is true only for "true" in
            // any letter case; a thrown error falls to the catch, which calls getStatusCapture.
            val success = jsonResponse.getString("success")
            if (success.toBoolean()) {
                // When "data" is absent this is null, the has call below throws, and the catch
                // falls back to getStatusCapture.
                val data = jsonResponse.optJSONObject("data")

                if (data.has("update_version") && data.has("upgrade_link")){
                    // Compares the installed version code with update_version as an integer. With
                    // 12 installed, "13" shows the update dialog and "12" starts the transaction.
                    // A non-numeric value throws and ends in getStatusCapture.
                    if (AppUtility.getApplicationVersion(context!!) < data.getString("update_version").toInt()) {
                        activity!!.runOnUiThread(object : Runnable {
                            override fun run() {

                                try {
                                    val alertBuilder = AlertDialog.Builder(context)
                                    alertBuilder.setTitle("App update available")
                                    val messageText = TextView(context)
                                    messageText.text = "Please click 'OK' and select App update"
                                    messageText.textSize = 20.0f
                                    messageText.setTextColor(resources.getColor(R.color.black, null))
                                    messageText.setPadding(20, 20, 0, 0)
                                    alertBuilder.setView(messageText)
                                    alertBuilder.setCancelable(false)
                                    // Pressing Ok sends the user to the app check screen; the
                                    // refill transaction is not started on this path.
                                    alertBuilder.setPositiveButton("Ok") { dialog, which ->
                                        try {
                                            (activity!! as MainActivity).changeFragment(
                                                AppCheckFragment(),
                                                false,
                                                false,
                                                false
                                            )
                                        } catch (e: Exception) {
                                        }
                                    }

                                    alertBuilder.show()
                                } catch (e: Exception) {

                                }
                            }
                        })
                    }
                    else {
                        // In every case where no update dialog is shown, the chain goes on to
                        // transaction creation, and its result arrives in updateInitTransaction.
                        refillModel.initTransaction()
                    }
                }
                else {
                    refillModel.initTransaction()
                }
            }
            else {
                refillModel.initTransaction()
            }
        }catch (e:Exception){
            e.printStackTrace()
            refillModel.getStatusCapture()
        }
    }


    /**
     * A failed upgrade request takes the same fallback as an unreadable upgrade response.
     */
    override fun handleAppUpgrade(s: String) {
        refillModel.getStatusCapture()
    }


    override fun updateInitTransaction(response: String?) {
        var jsonResponse: JSONObject?
        try {
            // Unparsable or null text becomes an empty object, so optString below returns "" and
            // the error toast is shown.
            jsonResponse = JSONObject(response)
        } catch (e: Exception) {
            jsonResponse = JSONObject()
        }

        // The status check ignores case, so "TRUE" and "true" both continue.
        if (jsonResponse.optString("status").equals("true", ignoreCase = true)) {
            val doorSize = jsonResponse.optString("door_size")
            val orderId = jsonResponse.optString("order_id")
            // Stores the door size and order id in preferences before processing begins.
            sp.addString("doorSize", doorSize)
            sp.addString("refill_order_id", orderId)

            val jsonArray = jsonResponse.getJSONArray("active_doors")

            // Reset first, so a second refill from the same screen does not append to the previous
            // run's door list.
            activeDoors = ""
            if (jsonArray.length() > 0){
                for (i in 0 until jsonArray.length()) {
                    activeDoors += jsonArray.getString(i)
                }
            }
            sp.addString("activeDoors", activeDoors)

            // Passes the new order id to the processing step, whose result arrives in
            // updateProcessOrder.
            refillModel.sendProcessOrder(orderId)
        } else {
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    Toast.makeText(context, "Error creating transaction", Toast.LENGTH_LONG)
                        .show()
                }
            })
        }
    }

    override fun handleInitTxnError(s: String) {
        // The safe call shows nothing when the fragment is no longer attached to an activity.
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                Toast.makeText(context, "Error creating transaction", Toast.LENGTH_LONG).show()
            }
        })
    }

    override fun updateProcessOrder(response: String?) {
        var jsonResponse: JSONObject?
        try {
            // A parse failure becomes an empty object and takes the error toast path.
            jsonResponse = JSONObject(response)
        } catch (e: Exception) {
            jsonResponse = JSONObject()
        }
        if (jsonResponse.optString("status").equals("true", ignoreCase = true)) {
            // Only a true status, in any letter case, opens the refill slot screen, which ends the
            // chain started by the refill button.
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    (activity!! as MainActivity).changeFragment(
                        RefillSlotFragment(),
                        false,
                        false,
                        false
                    )
                }
            })
        } else {
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    Toast.makeText(context, "Error processing transaction", Toast.LENGTH_LONG)
                        .show()
                }
            })
        }
    }


    override fun handleProcessOrderError(s: String) {
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                // Shows the model's own error text, unlike the fixed transaction messages above.
                Toast.makeText(context, s, Toast.LENGTH_LONG).show()
            }
        })
    }


    override fun updateCheckDoorResponse(response: String?) {

    }

    override fun handleCheckDoorError(s: String) {

    }


    override fun updateGetTrayData(res: String) {
        var jsonResponse: JSONObject?
        try {
            jsonResponse = JSONObject(res)
        } catch (e: Exception) {
            jsonResponse = JSONObject()
        }
        jsonResponse.optBoolean("success")
    }

    override fun handleTrayDataError(s: String) {
        TODO("Not yet implemented")
    }


    override fun updateGetImageUrlListResponse(response: String?) {

    }
    override fun handleGetImageUrlListError() {


    }



    override fun updateRefillResponse(response: String?) {

    }

    override fun handleRefillError(s: String) {

    }



    override fun updateSetAppVersion(response: String?) {

    }

    override fun handleSetAppVersion(s: String) {

    }



    @SuppressLint("MissingSuperCall")
    override fun onDestroyView() {
        try{
            // Cancelling the timer stops onFinish from navigating after this view is gone. If no
            // network dialog was ever created, the alertCreate!! check throws and the empty catch
            // skips the dismiss, so super.onDestroyView still runs.
            countDownTimer!!.cancel()
            if (alertCreate!!.isShowing)
                alertCreate?.dismiss()
        }
        catch (e:Exception){}
        super.onDestroyView()
    }
}
