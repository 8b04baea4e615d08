/*
 * Runs a refill screen: a refill id is typed in and sent through RefillSlotModel, and the
 * overridden update callbacks parse the JSON strings they receive to pick the next step. A
 * start-refill reply with an empty tray_mismatches array marks the refill successful and goes on
 * to completion, either at once or after a door check. A non-empty array fills a mismatch report
 * list instead. The report's submit button runs the door check, and a closed door sends either an
 * empty array or the collected mismatch items to completeRefill. Three sibling layouts (main
 * input, loader, report) are toggled so one is visible per step, and callback UI work is posted
 * with runOnUiThread.
 */
package com.meltevia.loadcell.Settings.view

import android.annotation.SuppressLint
import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.google.gson.Gson
import com.meltevia.loadcell.Adapter.CommonRecyclerAdapter
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Pojos.ImageUrl
import com.meltevia.loadcell.Pojos.RefillItem
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.model.RefillSlotModel
import com.meltevia.loadcell.Settings.presenter.RefillSlotPresenter
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.AppUtility
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements RefillSlotPresenter itself and passes this to RefillSlotModel, so the presenter
 * overrides below are the fragment's own methods.
 */
class RefillSlotFragment : BaseFragment(), RefillSlotPresenter {
    internal lateinit var refillSlotModel: RefillSlotModel
    private var adapter: CommonRecyclerAdapter<RefillItem>? = null
    /**
     * Rows shown in the mismatch report. Rebuilt on each getObjectFromJson call, it holds only the
     * first item seen for each tray and sku pair.
     */
    internal var items: ArrayList<RefillItem>? = null
    /**
     * Reset to 0 each time setUpAdapter builds a new adapter.
     */
    internal var checkCount: Int = 0
    private lateinit var resultItems: ArrayList<RefillItem>
    /**
     * Starts true and is set false when a failure reply had no usable message; nothing in this
     * class sets it back to true.
     */
    internal var isMessageFound = true
    private lateinit var imageList: ArrayList<ImageUrl>
    @JvmField internal var ErrorTimer: CountDownTimer? = null
    lateinit var imm: InputMethodManager
    private var TAG = this.javaClass.simpleName
    internal var isImageSynced = false
    lateinit var sp:SharedPreferenceHelper
    /**
     * Five second countdown built in initVariables that returns to MachineSettings when it
     * finishes. onDestroyView cancels it with a non-null assertion, so initVariables must have run
     * first.
     */
    internal var errorTimer: CountDownTimer? = null
    /**
     * Refill id last entered, prefilled from the stored refill_id preference and passed to every
     * startRefillCall and completeRefill call.
     */
    internal var refillId: String = ""
    /**
     * True only after a start-refill reply with no tray mismatches. updateCheckDoorResponse reads
     * it to choose between completing with an empty array and sending the mismatch list.
     */
    private var isRefillSucess=false

    override fun setLayoutId(): Int {
       return R.layout.fragment_refill_slot
    }

    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }


    override fun removeProgress() {
        //Not implemented

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
        //Not implemented
    }

    override fun showProgress(isCancelable: Boolean) {
        //Not implemented
    }


    /**
     * Sets up the toolbar, shows the input layout while hiding loader and report, creates the
     * model and timer, and wires both buttons. It must run before any other method here, because
     * lateinit fields imm, sp and refillSlotModel are first set in it.
     */
    override fun initVariables(view: View) {
      hideNavigation()
        activity!!.findViewById<View>(R.id.toolbar_wrap).setVisibility(View.VISIBLE)
        (activity!! as MainActivity).showBackBtn()
        (activity!! as MainActivity).setToolbarSetting()
        // Back from the input step goes to MachineSettings; setQuantityPage later replaces this
        // listener with one that goes to SetupFragment.
        activity?.findViewById<Button>(R.id.back_btn)?.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    (activity!! as MainActivity).changeFragment(MachineSettings(), true, false, false)
            }
    })
        activity!!.findViewById<TextView>(R.id.toolbar_heading).setVisibility(View.VISIBLE)
        activity!!.findViewById<TextView>(R.id.toolbar_heading).setText(getString(R.string.enter_refill_id))
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).setVisibility(View.GONE)
        activity!!.findViewById<ImageView>(R.id.logo).setVisibility(View.GONE)


        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Opens the preference file that refill_id and imei are read from later in this class.
        sp = SharedPreferenceHelper("Load_cell_data", context)
        EventLogger.addEvent(getContext()!!, Event.REFILL_SLOT_PAGE_LOADED, HashMap<Any, Any>())
        requireView().findViewById<RelativeLayout>(R.id.refill_slot_main_layout).setVisibility(View.VISIBLE)
        requireView().findViewById<RelativeLayout>(R.id.refill_slot_report).setVisibility(View.GONE)
        requireView().findViewById<LinearLayout>(R.id.refill_slot_loader).setVisibility(View.GONE)

        refillSlotModel = RefillSlotModel(view.context, this)

        isImageSynced = false


        errorTimer = object :
            CountDownTimer((5 * 1000).toLong(), 1000) { // adjust the milli seconds here
            override fun onTick(millisUntilFinished: Long) {

                // Whole seconds left, zero padded to two digits: with 3400 ms remaining, 3400 /
                // 1000 is 3 and the label reads 00:03 sec left.
                val text = java.lang.String.format(
                    "%02d",
                    millisUntilFinished / 1000
                )
                // Skips the update when the fragment is detached or the activity has no
                // error_timer view, either of which would throw on the next line.
                if (activity != null && activity!!.findViewById<TextView>(R.id.error_timer) != null)
                    activity!!.findViewById<TextView>(R.id.error_timer).text = "00:$text sec left"
            }

            override fun onFinish() {
                (activity!! as MainActivity).changeFragment(MachineSettings(), true, false, false)
            }
        }

        refillId = sp.getString("refill_id")
        // A non-empty stored id is put back into the field; an empty one leaves the field as the
        // layout has it.
        if (refillId.length > 0){
        requireView().findViewById<EditText>(R.id.refill_id)
            .setText(refillId)
        }
        //show keyboard
        requireView().findViewById<EditText>(R.id.refill_id).requestFocus()
        // The keyboard toggle is posted 100 ms later on the current thread's looper, after the
        // field above has requested focus.
        val handler = Handler()
        handler.postDelayed(object : Runnable {
            override fun run() {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
            }
        }, 100)



        // Start button: a non-empty id starts the refill, while empty input only clears refillId
        // and shows a toast, so no model call is made.
        requireView().findViewById<CircularProgressButton>(R.id.submit_button)
        .setOnClickListener( object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val refillIdText =
                        requireView().findViewById<EditText>(R.id.refill_id)
                    refillId = refillIdText.text.toString()
                    if (refillId.length > 0) {
                        callStartRefill()
                    } else {
                        refillId=""
                        Toast.makeText(
                            context!!,
                            "Please enter the refill id.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                }

            })
        // Submit on the mismatch report begins the door check, whose reply drives completion in
        // updateCheckDoorResponse.
        requireView().findViewById<CircularProgressButton>(R.id.submit)
         .setOnClickListener( object : View.OnClickListener {
                override fun onClick(v: View?) {
                    submitData()
                }

            })
    }

     /**
      * Sets immersive sticky flags so the navigation and status bars stay hidden; it is called
      * again after a successful start reply.
      */
     internal fun hideNavigation() {
        val decorView = activity!!.getWindow().getDecorView()
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        decorView.systemUiVisibility = uiOptions
    }

    /**
     * Switches to the loader, sets the toolbar heading, clears any error shown by MainActivity and
     * asks the model to start the refill with refillId.
     */
    private fun callStartRefill() {
        (activity!! as MainActivity).hideBackBtn()
        activity!!.findViewById<View>(R.id.toolbar_wrap).setVisibility(View.VISIBLE)
        (activity!! as MainActivity).setToolbarSetting()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).setVisibility(View.VISIBLE)
        activity!!.findViewById<TextView>(R.id.toolbar_heading).setText("Getting refill status")
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).setVisibility(View.GONE)
        activity!!.findViewById<ImageView>(R.id.logo).setVisibility(View.GONE)

        requireView().findViewById<LinearLayout>(R.id.refill_slot_loader).setVisibility(View.VISIBLE)
        (activity!! as MainActivity).hideError()
        requireView().findViewById<RelativeLayout>(R.id.refill_slot_main_layout).setVisibility(View.GONE)
        requireView().findViewById<RelativeLayout>(R.id.refill_slot_report).setVisibility(View.GONE)

        refillSlotModel.startRefillCall(refillId)

    }

    /**
     * Same loader switch as callStartRefill, but it begins the door check instead of a start call.
     */
    private fun submitData(){
        (activity!! as MainActivity).hideBackBtn()
        activity!!.findViewById<View>(R.id.toolbar_wrap).setVisibility(View.VISIBLE)
        (activity!! as MainActivity).setToolbarSetting()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).setVisibility(View.VISIBLE)
        activity!!.findViewById<TextView>(R.id.toolbar_heading).setText("Processing refill data " +
                "please wait.")
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).setVisibility(View.GONE)
        activity!!.findViewById<ImageView>(R.id.logo).setVisibility(View.GONE)

        requireView().findViewById<LinearLayout>(R.id.refill_slot_loader).setVisibility(View.VISIBLE)
        requireView().findViewById<RelativeLayout>(R.id.refill_slot_main_layout).setVisibility(View.GONE)
        requireView().findViewById<RelativeLayout>(R.id.refill_slot_report).setVisibility(View.GONE)

        refillSlotModel.checkDoorOpen()

    }

    /**
     * Expects a JSON object with a boolean door_close. A closed door completes with an empty array
     * after a clean start, or with the list from getListData otherwise. An open door names door_id
     * in the error. A null or unparsable reply, or a missing key, lands in the catch with the
     * generic message.
     */
    override fun updateCheckDoorResponse(res: String?) {
        try{
            val jsonObject = JSONObject(res!!)
            val boolSuccess = jsonObject.getBoolean("door_close")
            if (boolSuccess){
                // Completion is posted to the UI thread, so it runs after this callback returns
                // rather than inside it.
                activity!!.runOnUiThread(Runnable { if(isRefillSucess){
                        refillSlotModel.completeRefill(JSONArray(),refillId)

                }  else  getListData()                 })

            }else{
                val doorID: String = jsonObject.getString("door_id")
                handleCheckDoorError("Doors are not locked properly." +
                        "Please close door " +
                        doorID);
            }
        }catch ( e:Exception){
            e.printStackTrace()
            handleCheckDoorError("We are facing some technical issues " +
                    "Please try again later.");
        }

    }
    /**
     * A success reply must carry tray_mismatches. A null reply, bad JSON or a missing key falls
     * into the catch and reports a generic refill failure.
     */
    override fun updateStartRefillResponse(res: String?) {
        try{
            val jsonObject = JSONObject(res!!)
            val boolSuccess = jsonObject.getBoolean("success")
            if (boolSuccess){
                val trayMismatches = jsonObject.getJSONArray("tray_mismatches")
                activity!!.runOnUiThread(Runnable {
                    hideNavigation();
                    imm.hideSoftInputFromWindow(requireView().getWindowToken(), 0)
                    // Compares the array's JSON text with [] to detect an empty list; any entry
                    // makes it a mismatch.
                    if(trayMismatches.toString().equals("[]")){

                        isRefillSucess=true;
                        // When the stored imei string contains RM, the door check is skipped and
                        // the refill is completed at once with an empty array.
                        if(sp.getString("imei").contains("RM")){
                            refillSlotModel.completeRefill(JSONArray(),refillId)
                        }
                       else{
                           refillSlotModel.checkDoorOpen()
                        }

                    }else{
                        isRefillSucess=false
                        // Parses the raw reply again in getObjectFromJson to build the report
                        // rows.
                        getObjectFromJson(res) }
                })

            }else{
                isRefillSucess=false
                // Uses the server message when present; otherwise the generic text is shown and
                // isMessageFound is cleared.
                if (jsonObject.has("message")){
                    val refillMsg: String = jsonObject.getString("message")
                    handleStartRefillError(refillMsg)
                }else{
                    isMessageFound = false
                        handleStartRefillError("We are facing some technical issues " +
                                    "Please try again later.");
                }

            }
        }catch ( e:Exception){
            e.printStackTrace()
            isMessageFound = false
                handleStartRefillError("Refill failed, We are facing some technical issues" +
                        " Please try again later.");

        }

    }

    @SuppressLint("MissingSuperCall")
    override fun onDestroyView() {
        super.onDestroyView()
        // Throws if initVariables never created the timer, because of the non-null assertion.
        errorTimer!!.cancel();

    }

    /**
     * A success reply shows the success page; a failure shows the reply's message. A missing
     * message, null input or bad JSON lands in the catch with the generic text.
     */
    override fun updateRefillStatusResponse(res: String?) {
        try{
            val jsonObject = JSONObject(res!!)
            val boolSuccess = jsonObject.getBoolean("success")
            if (boolSuccess){
                activity!!.runOnUiThread(Runnable {
                    handleSuccessPage("Refill Success.\n" +
                            "Syncing product images please wait.")
                })

            }else{
                val refillMsg: String = jsonObject.getString("message")
                handleRefillStatusError(refillMsg)
            }
        }catch ( e:Exception){
            e.printStackTrace()

            isMessageFound = false
                handleRefillStatusError("Refill failed, We are facing some technical issues" +
                        " Please try again later.")

        }


    }
    /**
     * Set when no usable mismatch row could be parsed; nothing in this class resets it.
     */
    internal var errorFound=false
    /**
     * Keyed by tray_id and sku_id joined with a comma, so tray 4 with sku 17 gives 4,17. It is
     * never cleared here, so keys from earlier parses still count as already seen.
     */
    internal var map=HashMap<String,RefillItem>()
    /**
     * Turns tray_mismatches into RefillItem rows. Each entry needs integer-like tray_id,
     * quantity_in_db, quantity_on_tray and sku_id, plus sku_name; the inner catch silently skips a
     * bad entry. A duplicate key keeps the first item in items but replaces the map entry with the
     * later one, so the report and the submitted list can differ for that key.
     */
    private fun getObjectFromJson(res:String?) {
        val jsonObject = JSONObject(res!!)
        try {
            val trayMismatchArray = jsonObject.getJSONArray("tray_mismatches")
            items = ArrayList()
            resultItems = ArrayList()

            //Convert json array into array list
            for (i in 0 until trayMismatchArray.length()) {
                try {
                    val objectItem = trayMismatchArray.optJSONObject(i)
                    val productData = RefillItem()
                    productData.tray_id = objectItem.get("tray_id").toString().toInt()
                    productData.sku_name = objectItem.get("sku_name").toString()
                    productData.quantity_in_db = objectItem.get("quantity_in_db").toString().toInt()
                    productData.quantity_on_tray = objectItem.get("quantity_on_tray").toString().toInt()
                    productData.sku_id = objectItem.get("sku_id").toString().toInt()
                    val key:String=productData.tray_id.toString()+","+productData.sku_id.toString()
                    if(!map.contains(key)) {
                        items!!.add(productData)
                    }
                    map.put(key,productData)
                } catch (ex: Exception) {

                }
            }

            // Show the mismatch report once the list is filled
            if (items == null || items!!.isEmpty()) {
                errorFound=true
                handleStartRefillError("Error parsing refill json. Try again later")
            } else {
                fillReportView()
            }


        } catch (ex: Exception) {
            // Reached when tray_mismatches is absent or not an array; the reply's message is then
            // shown as the error.
            ex.printStackTrace()
            val refillMsg = jsonObject.getString("message")
            handleStartRefillError(refillMsg)
        }

    }

    /**
     * Shows the report first, then builds a fresh adapter and fills it with items. setUpAdapter
     * always assigns a new adapter, so the null check passes here.
     */
    private fun fillReportView() {
        setQuantityPage()
        setUpAdapter()
        //Check if the adapter is null or not
        if (adapter != null) {
            adapter!!.addAll(items!!)
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Shows the report layout and points the toolbar back button at SetupFragment for this step.
     */
    internal fun setQuantityPage() {
        //hide Back Button
        (activity!! as MainActivity).hideBackBtn()
        activity!!.findViewById<View>(R.id.toolbar_wrap).setVisibility(View.VISIBLE)
        (activity!! as MainActivity).setToolbarSetting()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).setVisibility(View.VISIBLE)
        activity!!.findViewById<TextView>(R.id.toolbar_heading).setText("Quantity Mismatch\n" +
                "Please enter the actual quantity as per refill entry")
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).setVisibility(View.GONE)
        activity!!.findViewById<ImageView>(R.id.logo).setVisibility(View.GONE)

        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View?) {
            (activity!! as MainActivity).changeFragment(SetupFragment(), true, false, false)
        }

        })

        requireView().findViewById<RelativeLayout>(R.id.refill_slot_main_layout).setVisibility(View.GONE)
        requireView().findViewById<LinearLayout>(R.id.refill_slot_loader).setVisibility(View.GONE)
        requireView().findViewById<RelativeLayout>(R.id.refill_slot_report).setVisibility(View.VISIBLE)

    }

    /**
     * Builds a new adapter over an empty list on each call and binds it to the RecyclerView. Each
     * call also adds another divider decoration to the same RecyclerView.
     */
    private fun setUpAdapter() {
        //Declaring new linear layout
        val linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.refillRecyclerView).setLayoutManager(linearLayoutManager)
        val itemDecor = DividerItemDecoration(requireView().findViewById<RecyclerView>(R.id.refillRecyclerView).getContext(), linearLayoutManager.orientation)
        requireView().findViewById<RecyclerView>(R.id.refillRecyclerView).addItemDecoration(itemDecor)
        adapter = CommonRecyclerAdapter(context, ArrayList())
        //Declare all view ids
        val ids = intArrayOf(R.id.tray_id,R.id.sku_name,R.id.quantity_in_db,R.id.quantity_on_tray,R.id.sku_id,R.id.item_check)
        checkCount=0;
        adapter!!.setLayoutTextViews(R.layout.item_list_refill, ids)
        adapter!!.setPopulationListener(RefillPopulationListener(this))
        requireView().findViewById<RecyclerView>(R.id.refillRecyclerView).setAdapter(adapter)

    }
    /**
     * Serializes every RefillItem held in map with Gson and parses the text back into a JSONArray
     * for completeRefill, so the values sent are whatever the objects' fields hold at submit time.
     * Iteration follows HashMap order, which need not match the report order.
     */
    private fun getListData() {

        val gson = Gson()
        resultItems = ArrayList()

        for (key in this.map.keys) {
            val value = map[key]
            resultItems.add(value!!)
        }

        val updateJson:String = gson.toJson(resultItems);
        refillSlotModel.completeRefill(JSONArray(updateJson),refillId)

    }
    /**
     * Posts the error task to the UI thread. If activity is null, the non-null assertion throws
     * inside the try, the exception is printed and nothing is shown; the other handlers below
     * follow the same pattern.
     */
    override fun handleCheckDoorError(s: String){
        try {
            activity!!.runOnUiThread(
                HandleCheckDoorErrorTask(this,
                    s
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts HandleNetworkErrorTask with this fragment, under the same null-activity handling as
     * the handler above.
     */
    override fun handleNetworkError() {
        try {
            activity!!.runOnUiThread(
                HandleNetworkErrorTask(
                    this
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * An image list failure shows Image Sync failed; no other path here does.
     */
    override fun handleGetImageUrlListError() {
        handleSuccessPage("Image Sync failed")
    }

    /**
     * Reads success as a raw value and compares it with the strings true and false. For true, each
     * data entry becomes an ImageUrl via optString, which gives an empty string for a missing key.
     * A non-empty list goes to AppUtility.addProducts. Each branch, including the catch, shows
     * Image Sync success whatever addProducts returns. A success value equal to neither string
     * shows nothing.
     */
    override fun updateGetImageUrlListResponse(res: String?) {
        try {
            val jsonObject = JSONObject(res!!)
            val success = jsonObject.get("success")
            if (success =="true"){
                val jsonArrayProduct = jsonObject.getJSONArray("data")
                imageList = ArrayList<ImageUrl>()
                for (i in 0 until jsonArrayProduct.length()) {
                    val iObj = jsonArrayProduct.optJSONObject(i)
                    val imgUrl = ImageUrl()
                    imgUrl.skuId = iObj.optString("sku_id")
                    imgUrl.imageUrl = iObj.optString("image")
                    imageList.add(imgUrl)
                }
                if (imageList.size != 0) {
                    if ( AppUtility.addProducts(context!!,imageList)){
                        handleSuccessPage("Image Sync success")
                    }else{
                        handleSuccessPage("Image Sync success")
                    }
                }else{
                    handleSuccessPage("Image Sync success")
                }

            }else if (success =="false"){
                handleSuccessPage("Image Sync success")
            }

        } catch (e: Exception) {
            e.printStackTrace()
            handleSuccessPage("Image Sync success")
        }

    }

    /**
     * Posts HandleRefillStatusErrorTask with the message, under the same null-activity handling as
     * handleCheckDoorError.
     */
    override fun handleRefillStatusError(s: String) {
        try {
            activity!!.runOnUiThread(
                HandleRefillStatusErrorTask(this,
                    s
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts HandleStartRefillErrorTask with the message. It is used for start replies without
     * success and for mismatch lists that yield no rows.
     */
    override fun handleStartRefillError(s: String) {
        try {
            activity!!.runOnUiThread(
                HandleStartRefillErrorTask(this,
                    s
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts HandleSuccessPageTask with the given text. It is called after a successful refill
     * status and after each image sync outcome.
     */
    fun handleSuccessPage(s:String){
        try {
            activity!!.runOnUiThread(
                HandleSuccessPageTask(this,
                    s
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }



}
