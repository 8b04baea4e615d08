/*
 * Drives the door-selection screen of the refill flow. Setup reads the door count and the
 * active-door string from shared preferences and builds "Door N" labels for a two-column grid.
 * Kiosks whose stored IMEI contains "RM" skip the grid and get an enabled next button instead.
 * Picking a door sets the selection flag and posts an open-door runnable on the UI thread. The
 * door model's success response is parsed here and handed to another runnable, while check-door
 * and network errors go through the same open-door error path. setDefaultButtonView later resets
 * the selection and rebuilds the grid for the next door.
 */
package com.meltevia.loadcell.Settings.view

import android.os.CountDownTimer
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.mapzen.speakerbox.Speakerbox
import com.meltevia.loadcell.Adapter.CommonRecyclerAdapter
import com.meltevia.loadcell.Door.model.DoorOpenModel
import com.meltevia.loadcell.Door.presenter.DoorClosePresenter
import com.meltevia.loadcell.Door.presenter.DoorOpenPresenter
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.model.RefillModel
import com.meltevia.loadcell.Settings.presenter.RefillPresenter
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import org.json.JSONObject

class SettingsDoorFragment : BaseFragment(), RefillPresenter, DoorOpenPresenter, DoorClosePresenter {
/**
 * Id of the door being handled; setDefaultButtonView puts it back to 0 once a door's cycle is
 * finished.
 */
internal var door_id = 0
    var errorTimer: CountDownTimer? = null
    private var isDoorSelected = false
    private var activeDoors = ""
    lateinit var speakerbox: Speakerbox

    private var doorTimer: CountDownTimer? = null
    lateinit var refillModel: RefillModel
    lateinit var doorOpenModel: DoorOpenModel
    private lateinit var doorAdapter: CommonRecyclerAdapter<String>
    var doorTextList: ArrayList<String> = ArrayList()
    lateinit var sp: SharedPreferenceHelper
    private var countDownTimer: CountDownTimer? = null
    private var door_size = 0
    override fun setLayoutId(): Int {
        // Built from the application context, so the speech helper does not hold a reference to
        // the activity.
        speakerbox = Speakerbox(requireActivity().application)
        return R.layout.fragment_settings_door
    }

    override fun setViewPresenter(): BaseViewPresenter? {

        return null
    }

    override fun initVariables(v: View) {
        hideNavigation()

        requireActivity().findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        requireActivity().findViewById<TextView>(R.id.toolbar_heading).text = "Started Refill Process"
        requireActivity().findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        requireActivity().findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        requireActivity().findViewById<ImageView>(R.id.logo).visibility = View.GONE

        (requireActivity() as MainActivity).showBackBtn()
        refillModel = RefillModel(requireContext(), this)
        // The listener gets this fragment and the root view, so back handling can reach both.
        requireActivity().findViewById<Button>(R.id.back_btn).setOnClickListener(BackButtonListener(
            this,
            v
        ))
        // doorSize, activeDoors and imei are all read from the "Load_cell_data" preference file.
        sp = SharedPreferenceHelper("Load_cell_data", context)
        if (sp.getString("doorSize").isNotEmpty()) {
            // Parsed only when the value is non-empty; otherwise door_size stays 0 and no labels
            // are built. A non-numeric value makes toInt throw.
            door_size = sp.getString("doorSize").toInt()
        }
        activeDoors = sp.getString("activeDoors");

        // Only doors listed in the stored active doors are offered
        for (i in 1 until door_size + 1) {
            // This is a substring test on the raw string. For example, door_size 3 and activeDoors
            // "1,3" yield "Door 1" and "Door 3".
            if(activeDoors.contains(i.toString())){
                doorTextList.add("Door $i")
            }

        }
        doorOpenModel = DoorOpenModel(requireContext(), this)
        requireView().findViewById<CircularProgressButton>(R.id.next).setOnClickListener(NextButtonListener(
            this
        ))
        // On these devices the grid is hidden and the next button is enabled and turned green
        // straight away, so no door has to be picked.
        if(sp.getString("imei").contains("RM")){
            requireView().findViewById<RecyclerView>(R.id.doorlist_recycler).visibility =View.GONE
            requireView().findViewById<TextView>(R.id.opendoortv).text =  "Kindly select complete refill"
            requireView().findViewById<CircularProgressButton>(R.id.next).isEnabled = true
            requireView().findViewById<CircularProgressButton>(R.id.next).background = resources.getDrawable(R.drawable.button_border_green, null)
        }else{
            // The adapter is only set up when there is at least one door and the active list is
            // non-empty, so the grid is never bound to nothing.
            if (door_size!=0&&activeDoors.isNotEmpty()){
                setupAdapter()

            }
        }
    }
  fun setupAdapter(){
      val glm = GridLayoutManager(context, 2)
      requireView().findViewById<RecyclerView>(R.id.doorlist_recycler).layoutManager = glm
      // Each call creates a new, empty adapter and replaces the previous one. Because of this,
      // calling it again from setDefaultButtonView rebuilds the grid from doorTextList.
      doorAdapter = CommonRecyclerAdapter<String>(context, java.util.ArrayList())
      doorAdapter.setLayoutTextViews(R.layout.item_door_card, intArrayOf(R.id.door_no))
      // The population listener gets this fragment, so card binding and taps can reach it.
      doorAdapter.setPopulationListener(DoorListPopulationListener(this))
      requireView().findViewById<RecyclerView>(R.id.doorlist_recycler).adapter = doorAdapter
      doorAdapter.addAll(doorTextList)
      doorAdapter.notifyDataSetChanged()
  }
    override fun removeProgress() {
    }

    override fun showProgress(isCancelable: Boolean) {
    }

    override fun showAlertDialog(
        title: String,
        msg: String,
        jsonResponse: Any,
        isSuccess: Boolean
    ) {
    }

    override fun updateInitTransaction(res: String?) {
        TODO("not implemented")
    }

    override fun handleInitTxnError(s: String) {
        TODO("not implemented")
    }

    override fun updateProcessOrder(res: String?) {
        TODO("not implemented")
    }

    override fun handleProcessOrderError(s: String) {
        TODO("not implemented")
    }

    /**
     * Marks that a door was chosen before asking for it to be opened.
     */
    fun selectedDoor() {
        isDoorSelected = true
        openDoor()
    }

    private fun openDoor() {
        // OpenDoorRunnable runs on the UI thread, so this can be called from a callback thread.
        requireActivity() .runOnUiThread(OpenDoorRunnable(this))
    }
    override fun updateGetTrayData(res: String) {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    override fun handleTrayDataError(s: String) {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    fun hideNavigation() {
        val decorView =requireActivity(). window.decorView
        // These flags hide both the status bar and the navigation bar. Sticky immersive mode
        // brings them back only briefly after a swipe.
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        decorView.systemUiVisibility = uiOptions
    }

    override fun updateCheckDoorResponse(res: String?) {
    }

    override fun handleCheckDoorError(s: String) {
        // A failed door check is handled the same way as a failed open.
        handleOpenDoorError()
    }

    override fun updateDoorOpenResponse(response: String) {
        // If the response is not valid JSON, an empty object is used, so the opt lookups below
        // give null or an empty string instead of throwing.
        val jsonResponse = try {
            JSONObject(response)
        } catch (e: Exception) {
            e.printStackTrace()
            JSONObject()
        }
        // optJSONObject returns null when the key is missing, which is why these values are
        // nullable.
        val sectionMain: JSONObject? = jsonResponse.optJSONObject("SectionMain")
        val sectionStatus: JSONObject? = jsonResponse.optJSONObject("SectionStatus")
        jsonResponse.optJSONObject("SectionSKU")

        val voiceNote = jsonResponse.optString("voiceNote")

        // The parsed parts are handed to the runnable on the UI thread so it can update the views.
        requireActivity() .runOnUiThread(OpenDoorResponseRunnable(this,jsonResponse,voiceNote,sectionStatus,sectionMain))
    }
    fun setDefaultButtonView() {
        // Everything runs on the UI thread because this touches views and rebuilds the adapter.
        requireActivity() .runOnUiThread {
            requireView().findViewById<CircularProgressButton>(R.id.next).isEnabled = true
            requireView().findViewById<CircularProgressButton>(R.id.next).background = resources.getDrawable(R.drawable.button_border_green, null)
            door_id = 0
            // Clearing the flag lets the next door pick go through selectedDoor again.
            isDoorSelected = false
            requireView().findViewById<TextView>(R.id.opendoortv).text = "Select next door"
            setupAdapter()
        } }

    override fun updateDoorCloseResponse(res: String) {
    }

    override fun handleOpenDoorError() {
        // Error handling goes through OpenDoorErrorRunnable on the UI thread. Both check-door
        // errors and network errors end up here.
        requireActivity() .runOnUiThread(OpenDoorErrorRunnable(this))
    }

    override fun updatePingCapture(res: String) {
        TODO("not implemented")
    }

    override fun handlePingCaptureError(s: String) {
        TODO("not implemented")
    }

    override fun updateRefillResponse(res: String?) {
        TODO("not implemented")
    }

    override fun handleRefillError(s: String) {
        TODO("not implemented")
    }

    override fun updateSkuResponse(s: String) {
        TODO("not implemented")
    }

    override fun handleUpdateSkuError(s: String) {
        TODO("not implemented")
    }

    override fun handleNetworkError() {
      handleOpenDoorError()
    }
}
