/*
 * Shows the trays of the current refill order so their on-tray quantities can be corrected, then
 * sends the corrected list back. initVariables requests tray data through RefillModel, and
 * updateGetTrayData parses the reply into RefillItem objects kept in map under a "tray_id,sku_id"
 * key. The recycler rows read and edit those same objects, and a checkbox per row gates the submit
 * button. submitData serialises the map's values through RefillSlotModel together with the order
 * id stored from the tray reply. Every outcome, including success, ends in showError, which
 * returns to MachineSettings after five seconds.
 */
package com.meltevia.loadcell.Settings.view

import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager

import com.google.gson.Gson
import com.meltevia.loadcell.Adapter.CommonRecyclerAdapter
import com.meltevia.loadcell.Adapter.PopulationListener
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Pojos.RefillItem
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.model.RefillModel
import com.meltevia.loadcell.Settings.model.RefillSlotModel
import com.meltevia.loadcell.Settings.presenter.RefillPresenter
import com.meltevia.loadcell.Settings.presenter.RefillSlotPresenter
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import com.travijuu.numberpicker.library.Enums.ActionEnum
import com.travijuu.numberpicker.library.Interface.ValueChangedListener
import com.travijuu.numberpicker.library.NumberPicker

import kotlinx.android.synthetic.main.fragment_qty_correction.view.*

import org.json.JSONArray
import org.json.JSONObject

class QtyCorrectionFragment : BaseFragment(), RefillPresenter, RefillSlotPresenter {

    /**
     * Sends the corrected items; its replies arrive through the RefillSlotPresenter callbacks such
     * as updateRefillStatusResponse.
     */
    private lateinit var refillSlotModel: RefillSlotModel
    /**
     * Fetches tray data; its replies arrive in updateGetTrayData, handleTrayDataError or
     * handleNetworkError.
     */
    private lateinit var refillModel: RefillModel
    lateinit var sp: SharedPreferenceHelper
    /**
     * Set only by a successful tray reply in updateGetTrayData, so submitData must not run before
     * that reply.
     */
    private lateinit var orderid: String
    /**
     * Number of rows whose checkbox is ticked; submit is enabled only when it equals items.size.
     */
    internal var checkCount = 0

    override fun setLayoutId(): Int {
        return R.layout.fragment_qty_correction
    }

    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun initVariables(view: View) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        refillSlotModel = RefillSlotModel(view.context, this)
        refillModel = RefillModel(view.context, this)

        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Qty Correction"
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener {
            (activity!! as MainActivity).changeFragment(MachineSettings(),true,false,false)
        }
        // Starts with the loader visible while tray data is fetched; error and report views stay
        // hidden until a reply decides which one to show.
        this.view!!.error_layout.visibility=View.GONE
        this.view!!.qty_correction_loader.visibility = View.VISIBLE
        this.view!!.qty_correction_report.visibility=View.GONE

        this.view!!.submit.setOnClickListener {
            submitData()
        }

        // Uses the refill agent phone saved in shared preferences to ask for the trays of the
        // current order.
        refillModel.getTrayData(sp.getString("refill_agent_phone"))
    }

    private fun submitData() {
        (activity!! as MainActivity).hideBackBtn()
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility=View.VISIBLE
        (activity!! as MainActivity).setToolbarSetting()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Processing correction data please wait."
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility=View.GONE
        view!!.qty_correction_loader.visibility = View.VISIBLE
        view!!.qty_correction_report.visibility = View.GONE

        // Rebuilt from the map's values, so it carries every quantity and checkbox edit made in
        // the rows. HashMap iteration gives no fixed order, so the list order can differ from the
        // order of the rows on screen.
        resultItems = ArrayList<RefillItem>()
        for ((_, value) in map) {
            resultItems!!.add(value)
        }
        val gson = Gson()
        val itemsJson = gson.toJson(resultItems)

        // Gson produces a JSON array string, and it is parsed again because completeRefill takes
        // an org.json JSONArray.
        val jsonArray = JSONArray(itemsJson)
        refillSlotModel.completeRefill(jsonArray,orderid)
    }

    override fun updateRefillResponse(res: String?) {
        TODO("Not yet implemented")
    }

    /**
     * Rows shown in the list, holding one entry per distinct "tray_id,sku_id" key in the order the
     * server sent them.
     */
    internal var items: ArrayList<RefillItem>? = null
    override fun updateGetTrayData(res: String) {

        // A body that is not valid JSON becomes an empty object, so optBoolean returns false and
        // the error path below is taken.
        val jsonObject: JSONObject = try {
            JSONObject(res)
        }catch(e:Exception){
            JSONObject()
        }

        if(jsonObject.optBoolean("success")){

            orderid = jsonObject.optString("order_id")
            // Saved so that other screens can read the current refill order id from shared
            // preferences.
            sp.addString("refill_order_id",orderid)


            // The body is parsed a second time here, and the views are filled on the UI thread.
            activity!!.runOnUiThread{
                getObjectFromJson(res)
            }

        }else{
            showError("Error fetching tray details")
        }
    }

    private fun getObjectFromJson(res:String) {
        val jsonObject = JSONObject(res)

        try {
            val traydata = jsonObject.getJSONArray("tray_data")

            items  = ArrayList<RefillItem>()
            resultItems = ArrayList<RefillItem>()

            // A row with a missing or non-numeric field throws inside the inner try and is
            // skipped, while the other rows are still read.
            for (i in 0..traydata.length()-1) {
                try {
                    val obj = traydata.optJSONObject(i)
                    val refillItem = RefillItem()
                    refillItem.tray_id = Integer.parseInt(obj.get("tray_id").toString())
                    refillItem.sku_name = obj.get("sku_name").toString()
                    refillItem.quantity_in_db = Integer.parseInt(obj.get("quantity_in_db").toString())
                    refillItem.quantity_on_tray = Integer.parseInt(obj.get("quantity_on_tray").toString())
                    refillItem.sku_id = Integer.parseInt(obj.get("sku_id").toString())

                    // For example, tray 4 holding sku 12 gives the key "4,12".
                    val mapKey = "${refillItem.tray_id},${refillItem.sku_id}"
                    if(!map.containsKey(mapKey)){
                        items!!.add(refillItem)
                    }else{
                        //we found duplicate values from above api. hence ignoring duplicate values
                        //this shuddn be happening. just ensuring no duplicates come in our map
                    }

                    // On a duplicate key, the later object replaces the earlier one in map, but
                    // items keeps only the first. The row is then shown and submitted with the
                    // later values.
                    map.put(mapKey,refillItem)

                }catch (e:Exception){
                }
            }

            // An empty list, whether from an empty tray_data or from every row failing to parse,
            // is reported as an error and not as an empty report.
            if(items == null || items!!.isEmpty()){
                showError("Error parsing tray json. Try again later")
            }else{
                fillReportView()
            }

        } catch (e: Exception) {
            // This catch is reached when tray_data is missing or is not an array, and the server's
            // message field is shown instead.
            e.printStackTrace()
            val msg = jsonObject.getString("message")
            showError(msg)
        }
    }

    /**
     * Holds the editable RefillItem objects shared by the row listeners and submitData.
     */
    private var map = HashMap<String,RefillItem>()
    private var resultItems:ArrayList<RefillItem>? = null

    /**
     * Used for success messages as well as errors. It always swaps to the message view and
     * schedules a return to MachineSettings.
     */
    private fun showError(txt:String){
        activity!!.runOnUiThread {

            view!!.error_layout.visibility = View.VISIBLE
            view!!.error_txt.text = txt
            view!!.qty_correction_loader.visibility = View.GONE
            view!!.qty_correction_report.visibility = View.GONE

            // Return to the machine settings after the message has been shown for a while
            Handler().postDelayed(Runnable {
                (activity as MainActivity?)?.changeFragment(MachineSettings(),true,false,false)
            },5000)
        }
    }

    /**
     * setUpAdapter must run before items are added, because it creates a new empty adapter each
     * time.
     */
    private fun fillReportView(){
        setQuantityPage()
        setUpAdapter()

        if(adapter!=null){
            adapter!!.addAll(items!!)
            adapter!!.notifyDataSetChanged()
        }
    }
    private fun setQuantityPage(){
        // Resets the back button so that it goes to MachineSettings while the report is shown.
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener {
            (activity!! as MainActivity).changeFragment(MachineSettings(),true,false,false)
        }

        view!!.error_layout.visibility=View.GONE
        view!!.qty_correction_loader.visibility=View.GONE
        view!!.qty_correction_report.visibility=View.VISIBLE

    }
    private var adapter: CommonRecyclerAdapter<RefillItem>? = null
    private fun setUpAdapter(){
        val mLayoutManager = LinearLayoutManager(context)
        view!!.refillRecyclerView!!.layoutManager=mLayoutManager
        view!!.refillRecyclerView!!.addItemDecoration(DividerItemDecoration(view!!.refillRecyclerView!!.context,
                mLayoutManager.orientation))

        adapter = CommonRecyclerAdapter(context, ArrayList<RefillItem>())
        // The order of these ids sets the indexes used in populateFrom: 0 tray id, 1 sku name, 2
        // db quantity, 3 number picker, 4 sku id and 5 checkbox.
        val viewIds = intArrayOf(com.meltevia.loadcell.prod.R.id.tray_id, R.id.sku_name,R.id.quantity_in_db,R.id.quantity_on_tray,R.id.sku_id,R.id.item_check)
        // Reset together with the new adapter, so ticks counted for an earlier list do not carry
        // over.
        checkCount=0
        adapter!!.setLayoutTextViews(R.layout.item_list_refill, viewIds)
        adapter!!.setPopulationListener(object : PopulationListener<RefillItem> {
            override fun onRowCreate(rowViews: Array<View?>?) {

            }

            override fun populateFrom(rowView: View, position: Int, rowItem: RefillItem, rowViews: Array<View?>?) {
                val mapKey = "${rowItem.tray_id},${rowItem.sku_id}"
                // getValue is safe for every row, because each entry in items had its key put into
                // map during parsing. The map object is used and not rowItem, so that a duplicate
                // key shows the stored object.
                val mapItem= map.getValue(mapKey)

                (rowViews!![0] as TextView).text = mapItem.tray_id.toString()
                (rowViews[1] as TextView).text = mapItem.sku_name
                (rowViews[2] as TextView).text = mapItem.quantity_in_db.toString()

                (rowViews[3] as NumberPicker).value = mapItem.quantity_on_tray
                (rowViews[3] as NumberPicker).setValueChangedListener(object : ValueChangedListener {
                    // Each new value replaces the value shown by the picker and is also stored in
                    // the shared RefillItem.
                    override fun valueChanged(value: Int, action: ActionEnum) {
                        (rowViews[3] as NumberPicker).value = value;

                        // Writing into mapItem changes the object held in the map, so the new
                        // quantity is included on submit.
                        mapItem.quantity_on_tray=value
                        map.put(mapKey,mapItem)
                    }
                })
                (rowViews[4] as TextView).text = mapItem.sku_id.toString()

                (rowViews[5] as CheckBox).setOnCheckedChangeListener(null)
                (rowViews[5] as CheckBox).isChecked = mapItem.check_enabled
                (rowViews[5] as CheckBox).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                        // The ticked state is stored on the item so that a row scrolled back into
                        // view shows it correctly.
                        mapItem.check_enabled = isChecked
                        map.put(mapKey,mapItem)

                        // For example, with three rows, ticking all three brings checkCount to 3,
                        // which enables submit. Unticking one brings it to 2, which greys the
                        // button again.
                        if(isChecked){
                            checkCount++
                        }else{
                            checkCount--
                        }

                        // Submitting is only allowed once every row has been checked
                        if(checkCount==items!!.size){
                            view!!.submit.isEnabled = true
                            view!!.submit.background = resources.getDrawable(R.drawable.button_border_green, null)
                            view!!.submit.setTextColor(resources.getColor(R.color.black))
                        }else{
                            view!!.submit.isEnabled = false
                            view!!.submit.background = resources.getDrawable(R.drawable.button_border_grey, null)
                        }
                    }
                })
            }

            override fun itemClick(position: Int, mView: View) {
            }


        })
        view!!.refillRecyclerView!!.adapter = adapter
    }

    /**
     * A reply with success true shows the success text. Any other reply shows the server's
     * message, and a body that cannot be parsed shows a generic failure. All three paths go
     * through showError and so return to MachineSettings.
     */
    override fun updateRefillStatusResponse(res: String?) {
        try{
            val jsonObject = JSONObject(res)
            if(jsonObject.getBoolean("success")){
                activity!!.runOnUiThread {
                    showError("Qty Corrected Successfully.")
                }
            }else{
                activity!!.runOnUiThread {
                    val msg = jsonObject.getString("message")
                    showError(msg)
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
            activity!!.runOnUiThread {
                showError("Qty Correction failed \n Please try again later.")
            }
        }
    }

    /**
     * Tray fetch failures reuse the same timed error screen as parse failures.
     */
    override fun handleTrayDataError(s: String) {
        showError(s)
    }

    override fun updatePingCapture(res: String) {
        TODO("Not yet implemented")
    }

    override fun handlePingCaptureError(s: String) {
        TODO("Not yet implemented")
    }

    override fun handleRefillError(s: String) {
        TODO("Not yet implemented")
    }

    override fun updateSkuResponse(s: String) {
        TODO("Not yet implemented")
    }

    override fun handleUpdateSkuError(s: String) {
        TODO("Not yet implemented")
    }

    override fun handleCheckDoorError(s: String) {
        TODO("Not yet implemented")
    }

    override fun handleStartRefillError(s: String) {
        TODO("Not yet implemented")
    }

    override fun handleRefillStatusError(s: String) {
        TODO("Not yet implemented")
    }

    override fun handleGetImageUrlListError() {
        TODO("Not yet implemented")
    }

    override fun updateGetImageUrlListResponse(res: String?) {
        TODO("Not yet implemented")
    }

    override fun updateStartRefillResponse(res: String?) {
        TODO("Not yet implemented")
    }

    override fun updateCheckDoorResponse(res: String?) {
        TODO("Not yet implemented")
    }

    /**
     * Network failures from either model end here and show a generic message before the timed
     * return.
     */
    override fun handleNetworkError() {
        activity!!.runOnUiThread {
            showError("Error!!. Try later")
        }
    }

    override fun updateInitTransaction(res: String?) {
        TODO("Not yet implemented")
    }

    override fun handleInitTxnError(s: String) {
        TODO("Not yet implemented")
    }

    override fun updateProcessOrder(res: String?) {
        TODO("Not yet implemented")
    }

    override fun handleProcessOrderError(s: String) {
        TODO("Not yet implemented")
    }

    override fun showProgress(isCancelable: Boolean) {
        TODO("Not yet implemented")
    }

    override fun removeProgress() {
        TODO("Not yet implemented")
    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
        TODO("Not yet implemented")
    }

}
