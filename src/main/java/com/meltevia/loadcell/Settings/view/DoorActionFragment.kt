/*
 * Runs a settings screen where the operator types a door number and enables or disables that door.
 * initVariables sets up the toolbar, immersive mode, keyboard and back button, then wires the two
 * buttons. Each button checks the typed number, stores it in door_id and opens a Yes/No dialog.
 * Only Yes calls DoorActionModel. The model answers through the presenter callbacks at the bottom,
 * which post to the UI thread and write the outcome into door_tv, naming the door from the shared
 * door_id.
 */
package com.meltevia.loadcell.Settings.view

import android.content.Context
import android.os.CountDownTimer
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.meltevia.loadcell.Door.model.DoorActionModel
import com.meltevia.loadcell.Door.presenter.DoorActionPresenter
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import org.json.JSONObject

class DoorActionFragment : BaseFragment(), DoorActionPresenter {
    /**
     * Holds the number from the most recent valid click. The callbacks read it when a response
     * arrives, so their messages name the latest door entered.
     */
    internal var door_id : Int = 0
    private lateinit var doorModel: DoorActionModel
    /**
     * Keeps the most recent confirmation dialog so onDestroyView can dismiss it. Each new dialog
     * replaces the previous reference.
     */
    internal var alertCreate: android.app.AlertDialog? = null
    internal var errorTimer: CountDownTimer? = null

    override fun showProgress(isCancelable: Boolean) {

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }

    override fun removeProgress() {

    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_setting_door_action
    }

    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun initVariables(view: View) {
        hideNavigation()
        (activity!! as MainActivity).setToolbarSetting()

        val toolbarWrap: View = activity!!.findViewById(R.id.toolbar_wrap)
        toolbarWrap.visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Door Enable/Disable"
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        activity!!.findViewById<Button>(R.id.back_btn).visibility = View.VISIBLE
        // imm is lateinit and the back-button listener below uses it, so it must be assigned here.
        // onResume assigns it again from the same service.
        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        requireView().findViewById<EditText>(R.id.door_number).requestFocus()
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)

        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Closes the keyboard opened above before switching to MachineSettings.
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                (activity!! as MainActivity).changeFragment(MachineSettings(), false, false, false)
            }

        })

        // Created before any click can occur, so doorModel is always initialized by the time a
        // dialog's Yes button calls it.
        doorModel = DoorActionModel(view.context, this)

        requireView().findViewById<CircularProgressButton>(R.id.enable).setOnClickListener(View.OnClickListener {
            activity!!.runOnUiThread {
                // Clears the previous status so a stale result or error is not left showing.
                requireView().findViewById<TextView>(R.id.door_tv).text = ""

                try {
                    // An empty field does nothing: no message appears and door_id keeps its old
                    // value.
                    if (requireView().findViewById<EditText>(R.id.door_number).text.toString().isNotEmpty()) {
                        // toInt throws for text such as "3a" or a value beyond Int range. The
                        // catch below turns that into the invalid message.
                        door_id = requireView().findViewById<EditText>(R.id.door_number).text.toString().toInt()
                        // Accepts 1 to 4 only. For example, "0", "5" or "-2" parse cleanly but
                        // land in the else branch.
                        if (door_id > 0 && door_id <= 4) {
                            enableDoor(door_id)
                        } else {
                            requireView().findViewById<TextView>(R.id.door_tv).text = "Invalid Door number."
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    requireView().findViewById<TextView>(R.id.door_tv).text = "Invalid Door number."
                }
            }
        })

        // Applies the same checks as the enable button but routes to disableDoor.
        requireView().findViewById<CircularProgressButton>(R.id.disable).setOnClickListener(View.OnClickListener {
            activity!!.runOnUiThread {
                requireView().findViewById<TextView>(R.id.door_tv).text = ""

                try {
                    if (requireView().findViewById<EditText>(R.id.door_number).text.toString().isNotEmpty()) {
                        door_id = requireView().findViewById<EditText>(R.id.door_number).text.toString().toInt()
                        if (door_id > 0 && door_id <= 4) {
                            disableDoor(door_id)
                        } else {
                            requireView().findViewById<TextView>(R.id.door_tv).text = "Invalid Door number."
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    requireView().findViewById<TextView>(R.id.door_tv).text = "Invalid Door number."
                }
            }
        })
    }

    /**
     * Opens a confirmation dialog for the given door. The request is sent only when the user taps
     * Yes; No just closes the dialog.
     */
    internal fun enableDoor(door: Int) {
        activity!!.runOnUiThread {
            val builder = android.app.AlertDialog.Builder(this!!.context)
            builder.setTitle("Are you sure you want to Enable door $door")
            // The dialog is not cancelable, so Back or an outside tap cannot dismiss it and the
            // user must pick Yes or No.
            builder.setCancelable(false)
            builder.setPositiveButton(
                "Yes"
            ) { _, _ ->
                doorModel.sendDoorEnable(door)
            }

            builder.setNegativeButton(
                "No"
            ) { _, _ -> }

            alertCreate = builder.create()
            alertCreate?.show()
        }
    }

    internal fun disableDoor(door: Int) {
        activity!!.runOnUiThread {
            val builder = android.app.AlertDialog.Builder(this!!.context)
            builder.setTitle("Are you sure you want to Disable door $door")
            builder.setCancelable(false)
            builder.setPositiveButton(
                "Yes"
            ) { _, _ ->
                doorModel.sendDoorDisable(door)
            }

            builder.setNegativeButton(
                "No"
            ) { _, _ -> }

            alertCreate = builder.create()
            alertCreate?.show()
        }
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode. A swipe shows them briefly,
     * and they hide again afterwards.
     */
    private fun hideNavigation() {
        val decorView = activity!!.window.decorView
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        decorView.systemUiVisibility = uiOptions
    }

    lateinit var imm: InputMethodManager
    /**
     * Each time the screen resumes, focus returns to the door field and the keyboard is requested
     * again.
     */
    override fun onResume() {
        super.onResume()
        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        requireView().findViewById<EditText>(R.id.door_number).requestFocus()
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        try {
            // If no dialog was ever created, alertCreate!! throws. The empty catch absorbs that,
            // so leaving the screen still completes.
            if(alertCreate!!.isShowing){
                alertCreate?.dismiss()
            }
        }catch (e:Exception){

        }
    }

    /**
     * Parses the reply as JSON. If "success" is true, it reports door_id as disabled. If false, it
     * shows the server's "message", so {"success":false,"message":"Busy"} displays Busy. Malformed
     * JSON or a missing key falls to the generic error.
     */
    override fun updateDoorDisable(response: String) {
        activity?.runOnUiThread {
            try {
                val obj = JSONObject(response)
                if(obj.getBoolean("success")){
                    // view?. makes the update a no-op when the response arrives after the view has
                    // been destroyed.
                    view?.findViewById<TextView>(R.id.door_tv)?.text = "Door $door_id is disabled"
                }
                else{
                    view?.findViewById<TextView>(R.id.door_tv)?.text = obj.getString("message")
                }
            }catch (e:Exception){
                view?.findViewById<TextView>(R.id.door_tv)?.text = "Error disabling door $door_id"
            }
        }
    }

    /**
     * Reads the reply the same way as updateDoorDisable, but for enabling.
     */
    override fun updateDoorEnable(response: String) {
        activity?.runOnUiThread {
            try {
                val obj = JSONObject(response)
                if(obj.getBoolean("success")){
                    view?.findViewById<TextView>(R.id.door_tv)?.text = "Door $door_id is Enabled"
                }
                else{
                    view?.findViewById<TextView>(R.id.door_tv)?.text = obj.getString("message")
                }
            }catch (e:Exception){
                view?.findViewById<TextView>(R.id.door_tv)?.text = "Error enabling door $door_id"
            }
        }
    }

    /**
     * Called when the enable request fails without a parsable reply. It reports the failure for
     * the current door_id.
     */
    override fun handleDoorEnableError() {
        activity?.runOnUiThread {
            view?.findViewById<TextView>(R.id.door_tv)?.text = "Error enabling door $door_id"
        }
    }

    override fun handleDoorDisableError() {
        activity?.runOnUiThread {
            view?.findViewById<TextView>(R.id.door_tv)?.text = "Error disabling door $door_id"
        }
    }

    /**
     * Shows a network-level failure without naming a door.
     */
    override fun handleNetworkError() {
        activity?.runOnUiThread {
            view?.findViewById<TextView>(R.id.door_tv)?.text = "Error connecting to network"
        }
    }
}
