/*
 * Lets the user fetch the weight of one tray, or the weights of all trays, and shows the results.
 * GetWeightModel makes the requests and reports back through updateGetWeightResponse,
 * updateGetAllWeightResponse or handleGetWeightError. A single-tray result is saved to shared
 * preferences and the fragment replaces itself with a fresh instance, whose initVariables reads
 * the saved text back into the result fields. The all-trays fetch asks for door ids 1 to 4 one
 * after another, collecting rows in weightList, and then shows them in a list that marks rows off
 * by more than 20. UI work in the callbacks is posted with runOnUiThread.
 */
package com.meltevia.loadcell.Settings.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.meltevia.loadcell.Adapter.CommonRecyclerAdapter
import com.meltevia.loadcell.Adapter.PopulationListener
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.model.GetWeightModel
import com.meltevia.loadcell.Settings.presenter.GetWeightPresenter
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import org.json.JSONArray
import org.json.JSONObject

class SettingsGetWeight : BaseFragment(), GetWeightPresenter {

    /**
     * Assigned in initVariables before anything reads it; the back button listener only reads it
     * when clicked, which is after that assignment.
     */
    lateinit var sp: SharedPreferenceHelper
    internal lateinit var getweightModel: GetWeightModel
    /**
     * The door whose weights are requested next; starts at 1, goes up by one per all-weights
     * response and is never reset in this class.
     */
    internal var door_id: Int = 1
    internal var weightString: String = ""
    /**
     * Collects rows from every door's response, so it holds all four doors' trays by the time the
     * list is shown.
     */
    internal var weightList: MutableList<Weight>? = ArrayList()
    /**
     * Null until setUpAdapter runs, which happens only once all doors have answered.
     */
    private var adapter: CommonRecyclerAdapter<Weight>? = null
    override fun initVariables(view: View) {

        hideNavigation()
        // showing heading in title bar along with Back Button
        activity!!.findViewById<TextView>(R.id.toolbar_heading).setVisibility(View.VISIBLE)
        activity!!.findViewById<TextView>(R.id.toolbar_heading).setText("Check Tray Weight\nEnter tray number and get weight")
        activity!!.findViewById<Button>(R.id.back_btn).setVisibility(View.VISIBLE)
        // Going back clears the saved result, so the next time this screen opens its result fields
        // start empty.
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0)

                sp.addString("result_tray", "")
                sp.addString("result_weight", "")
                (activity!! as MainActivity).changeFragment(MachineSettings(), false, false, false)
            }
        })

        // Must run before the two reads below; they show the last single-tray result, or empty
        // text after back, done or an error.
        sp = SharedPreferenceHelper("Load_cell_data", context)

        getView()!!.findViewById<TextView>(R.id.show_result_tray).setText(sp.getString("result_tray"))
        getView()!!.findViewById<TextView>(R.id.show_result_weight).setText(sp.getString("result_weight"))


        // The model gets this fragment as its GetWeightPresenter, so its responses come back to
        // the update and error methods below.
        getweightModel = GetWeightModel(context!!, this)

        getView()!!.findViewById<CircularProgressButton>(R.id.get_weight_submit_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // An empty tray number sends no request and tints the field red; the text watcher
                // turns it gray again on the next edit.
                if (!getView()!!.findViewById<EditText>(R.id.get_weight_tray_num).getText().toString().equals("")) {
                    hideNavigation()
                    val tray_num = getView()!!.findViewById<EditText>(R.id.get_weight_tray_num).getText().toString()
                    // The spinner is never stopped here; it goes away when a response or an error
                    // replaces this fragment.
                    getView()!!.findViewById<CircularProgressButton>(R.id.get_weight_submit_button).startAnimation()
                    getweightModel.getWeight(tray_num)
                } else {
                    getView()!!.findViewById<EditText>(R.id.get_weight_tray_num).setBackgroundTintList(ColorStateList.valueOf(Color.RED))
                }

            }
        })

        getView()!!.findViewById<CircularProgressButton>(R.id.get_weight_all_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                getView()!!.findViewById<CircularProgressButton>(R.id.get_weight_all_button).startAnimation()
                // Starts the chain at the current door_id; each response then requests the next
                // door itself.
                getweightModel.getAllWeight(door_id)
            }
        })


        // reset the tray number field tint whenever its text changes
        getView()!!.findViewById<EditText>(R.id.get_weight_tray_num).addTextChangedListener(object : TextWatcher {
            // Method call when edit text content change
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                getView()!!.findViewById<EditText>(R.id.get_weight_tray_num).setBackgroundTintList(ColorStateList.valueOf(Color.GRAY))
            }

            // Method call before text changed
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Method call after text changed
            override fun afterTextChanged(s: Editable?) {

            }
        })
    }

    /**
     * Sticky immersive mode hides the status and navigation bars; they reappear briefly on a swipe
     * and hide again.
     */
    private fun hideNavigation() {
        activity!!.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    /**
     * Needs a JSON object with both "address" and "weight". For example,
     * {"address":"3","weight":"250"} saves "Tray number:3" and "Tray weight : 250", then reloads
     * this screen so they show. If either key is missing the error path runs with "Get weight
     * Failed". Any exception, including a parse failure, runs it with the network message instead.
     */
    override fun updateGetWeightResponse(res: String?) {

        try {
            val jsonObject: JSONObject = JSONObject(res)

            if(jsonObject.has("address") && jsonObject.has("weight")){
                var tray_id : String = jsonObject.getString("address")
                var weight : String = jsonObject.getString("weight")
                sp.addString("result_tray", "Tray number:"+tray_id)
                sp.addString("result_weight", "Tray weight : "+weight)

                activity!!.runOnUiThread(Runnable {
                    val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view!!.getWindowToken(), 0)
                    (activity!! as MainActivity).changeFragment(SettingsGetWeight(), false, false, false)
                })
            }else{
                handleGetWeightError("Get weight Failed")
            }

        } catch (e: Exception) {
            e.printStackTrace()
            handleGetWeightError("Network error,try after some time")

        }
    }

    /**
     * Each element must be an object with expected_tray_weight, tray_id and tray_weight; a missing
     * key or a bad element throws and runs the error path.
     */
    override fun updateGetAllWeightResponse(res: String?) {
        try {
            val jsonarray: JSONArray = JSONArray(res)

            //fetching all result in json array object
            for(i in 0 .. jsonarray.length()-1){
                val jsonobject: JSONObject = jsonarray.get(i) as JSONObject
                val weight: Weight = Weight()
                weight.expectedWeight = jsonobject.getString("expected_tray_weight")
                weight.tray = jsonobject.getString("tray_id")
                weight.actualWeight = jsonobject.getString("tray_weight")
                weightList!!.add(weight)

            }


            // Responses for doors 1, 2 and 3 request doors 2, 3 and 4; the response for door 4
            // makes door_id 5 and the list is shown.
            door_id++
            if (door_id <= 4) {
                getweightModel.getAllWeight(door_id)
            } else {
                // showing fetched list in recycler view

                activity!!.runOnUiThread(Runnable {

                    // Swaps the input layout for the results layout on a white background and
                    // hides the toolbar so the list has the full screen.
                    view!!.findViewById<RelativeLayout>(R.id.settings_weight_layout).setBackground(resources.getDrawable(R.color.white,null))
                    activity!!.findViewById<View>(R.id.toolbar_wrap).setVisibility(View.GONE)
                    view!!.findViewById<RelativeLayout>(R.id.weight_layout).setVisibility(View.INVISIBLE)
                    view!!.findViewById<RelativeLayout>(R.id.get_all_weight_display).setVisibility(View.VISIBLE)
                    // The done button clears the saved single-tray result before it returns to
                    // MachineSettings.
                    view!!.findViewById<CircularProgressButton>(R.id.scroll_view_submit_button).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {

                            sp.addString("result_tray", "")
                            sp.addString("result_weight", "")
                            (activity!! as MainActivity).changeFragment(MachineSettings(), false, false, false)

                        }

                    })

                    // The adapter is built here with an empty list, so it has to be filled and
                    // refreshed afterwards.
                    setUpAdapter()
                    adapter!!.addAll(weightList!!)
                    adapter!!.notifyDataSetChanged()
                })

            }

        } catch (e: Exception) {
            e.printStackTrace()
            handleGetWeightError("Network error,try after some time")
        }
    }

    /**
     * Every failure path ends here: it shows a toast, clears the saved result and leaves for
     * MachineSettings. The outer try catches exceptions thrown while posting, such as when the
     * fragment has no activity.
     */
    override fun handleGetWeightError(s: String) {
        try {
            activity!!.runOnUiThread(Runnable {
                val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view!!.getWindowToken(), 0)
                Toast.makeText(context!!, s, Toast.LENGTH_LONG).show()
                sp.addString("result_tray", "")
                sp.addString("result_weight", "")
                (activity!! as MainActivity).changeFragment(MachineSettings(), false, false, false)

            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /*
    * view initialization for tray listing
     */
    fun setUpAdapter() {
        try {
            val layoutManager = LinearLayoutManager(context)
            view!!.findViewById<RecyclerView>(R.id.weight_list_view).setLayoutManager(layoutManager)
            // The divider takes the layout manager's orientation, vertical by default, so a line
            // is drawn between rows.
            val dividerItemDecoration = DividerItemDecoration(view!!.findViewById<RecyclerView>(R.id.weight_list_view)!!.getContext(),
                    layoutManager.getOrientation())
            dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.line_divider,null))

            view!!.findViewById<RecyclerView>(R.id.weight_list_view).addItemDecoration(dividerItemDecoration)

            adapter = CommonRecyclerAdapter<Weight>(getContext(), ArrayList<Weight>())
            val viewList =
                    intArrayOf(R.id.tray, R.id.expected_weight, R.id.actual_weight)
            adapter!!.setLayoutTextViews(R.layout.weight_result_list, viewList)
            adapter!!.setPopulationListener(object : PopulationListener<SettingsGetWeight.Weight> {
                override fun populateFrom(itemView: View, position: Int, weight: Weight, views: Array<View?>?) {

                    try {
                        (views!!.get(0) as TextView).setText(weight.tray)
                        (views.get(1) as TextView).setText(weight.expectedWeight)
                        (views.get(2) as TextView).setText(weight.actualWeight)

                        // Delta is expected minus actual. For example, 500 and 485 give 15, which
                        // is inside ±20, so the row is white with black text; 500 and 530 give
                        // -30, so the row is red with white text. Non-numeric weights throw here,
                        // after the texts are set, and the colors are left unchanged.
                        var DeltaWeight: Int = Integer.parseInt(weight.expectedWeight) - Integer.parseInt(weight.actualWeight)
                        if (DeltaWeight <= 20 && DeltaWeight >= -20) {
                            //weight is within 20 grams of the expected weight
                            (views.get(0) as TextView).getParent().let { (it as View).setBackground(resources.getDrawable(R.color.white,null)) }

                            (views.get(0) as TextView).setTextColor(resources.getColor(R.color.black))
                            (views.get(1) as TextView).setTextColor(resources.getColor(R.color.black))
                            (views.get(2) as TextView).setTextColor(resources.getColor(R.color.black))
                        } else {
                            (views.get(0) as TextView).getParent().let { (it as View).setBackground(resources.getDrawable(R.color.red,null)) }

                            (views.get(0) as TextView).setTextColor(resources.getColor(R.color.white))
                            (views.get(1) as TextView).setTextColor(resources.getColor(R.color.white))
                            (views.get(2) as TextView).setTextColor(resources.getColor(R.color.white))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                // Nothing is needed per row on creation or on click; all binding is done in
                // populateFrom.
                override fun onRowCreate(views: Array<View>?) {}

                override fun itemClick(position: Int, mView: View) {

                }

            })
            view!!.findViewById<RecyclerView>(R.id.weight_list_view)!!.setAdapter(adapter)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * This fragment has no view presenter; its results come through the GetWeightPresenter
     * callbacks.
     */
    override fun setViewPresenter(): BaseViewPresenter? {

        return null
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_settings_get_weight
    }

    //holder for a tray's weight details
    class Weight {
        /**
         * Values are kept as the strings received; expectedWeight defaults to "0", but each row
         * built from a response sets all three fields.
         */
        var tray: String = ""
        var expectedWeight: String = "0"
        var actualWeight: String = ""

    }

    /**
     * Progress and alerts are not used; the buttons' own animations and toasts stand in for them.
     */
    override fun showProgress(isCancelable: Boolean) {
    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
    }

    override fun removeProgress() {
    }
}
