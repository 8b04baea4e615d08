/*
 * Lets the user tare one tray by number or all trays at once, handing each request to TareModel
 * and taking the results back through the TarePresenter callbacks on this fragment. initVariables
 * sets up the toolbar, the back button, both submit buttons and the input's tint reset, while the
 * tray and singleTare fields record which request is pending so the result handler can choose its
 * message and next screen. Every result path posts its UI work through runOnUiThread, so it runs
 * on the main thread whichever thread calls it. Failures all funnel into handleTareError, which
 * returns to MachineSettings.
 */
package com.meltevia.loadcell.Settings.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.model.TareModel
import com.meltevia.loadcell.Settings.presenter.TarePresenter
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import org.json.JSONObject

class TareFragment : BaseFragment(), TarePresenter {
    /**
     * Uses both the passed view, for the keyboard token, and the fragment's own view through !!,
     * so that view must already be set when this runs.
     */
    override fun initVariables(view: View) {
        hideNavigation()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Tare Process\nEnter Tray number and tare"
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<Button>(R.id.back_btn).visibility = View.VISIBLE
        // Hides the soft keyboard before leaving so it does not stay open over MachineSettings.
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                ((activity!!) as MainActivity).changeFragment(MachineSettings(), false, false, false)
            }
        })

        // Created before the listeners below are registered, since reading the lateinit field
        // before it is assigned throws.
        tareModel=TareModel(context!!,this)
        this@TareFragment.view!!.findViewById<CircularProgressButton>(R.id.tare_submit_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Only an exactly empty field is rejected: "" tints the input red and sends
                // nothing, while a string of spaces still goes through as the tray.
                if (this@TareFragment.view!!.findViewById<EditText>(R.id.tare_tray_num).text.toString() != "") {
                    hideNavigation()
                    tray= this@TareFragment.view!!.findViewById<EditText>(R.id.tare_tray_num).text.toString()
                    this@TareFragment.view!!.findViewById<CircularProgressButton>(R.id.tare_submit_button).startAnimation()
                    // Set before the request so that updateTareResponse takes the single-tray
                    // branch.
                    singleTare=true
                    tareModel.tareSingleTray(tray)
                } else
                    this@TareFragment.view!!.findViewById<EditText>(R.id.tare_tray_num).backgroundTintList = ColorStateList.valueOf(Color.RED)
            }

        })
        this@TareFragment.view!!.findViewById<CircularProgressButton>(R.id.tare_all_submit_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Marks a tare-all request so a "true" reply to updateTareResponse stops this
                // button's animation and returns to MachineSettings.
                singleTare=false
                this@TareFragment.view!!.findViewById<CircularProgressButton>(R.id.tare_all_submit_button).startAnimation()
                tareModel.tareAllTray()
            }

        })

        this@TareFragment.view!!.findViewById<EditText>(R.id.tare_tray_num).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Any edit resets the red empty-field tint to gray.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                this@TareFragment.view!!.findViewById<EditText>(R.id.tare_tray_num).backgroundTintList = ColorStateList.valueOf(Color.GRAY)
            }

        })

    }
    internal lateinit  var tareModel: TareModel
    /**
     * Text of the last submitted tray number, shown in the success toast.
     */
    internal var tray:String= ""

    // Sticky immersive mode: hides the status and navigation bars
    private fun hideNavigation() {
        activity!!.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /**
     * No BaseViewPresenter is supplied; TareModel reports back through this fragment's
     * TarePresenter methods instead.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_tare
    }

    /**
     * Success is any reply whose text contains "true" in any case, anywhere: {"ok":TRUE} passes,
     * and a null reply becomes "null" and fails. Exceptions inside the try, including a detached
     * activity, show the network message.
     */
    override fun updateTareResponse(res: String?) {
        try {

            if((res.toString()).contains("true", ignoreCase = true)) {
                if(singleTare) {
                    activity!!.runOnUiThread(object: java.lang.Runnable {
                        override fun run() {
                            Toast.makeText(context!!, "Tare succes in tray "+tray, Toast.LENGTH_LONG).show()
                            val imm =
                                activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(view!!.windowToken, 0)
                            ((activity!!) as MainActivity).changeFragment(TareFragment(), false, false, false)

                        }

                    })
                } else {
                    activity!!.runOnUiThread(object: java.lang.Runnable {
                        override fun run() {
                            // The view is looked up when the Runnable runs, so the fragment must
                            // still be attached then.
                            view!!.findViewById<CircularProgressButton>(R.id.tare_all_submit_button).stopAnimation()
                            Toast.makeText(context!!, "tare all tray success", Toast.LENGTH_LONG).show()
                            val imm =
                                activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(view!!.windowToken, 0)
                            ((activity!!) as MainActivity).changeFragment(MachineSettings(), false, false, false)

                        }

                    })
                }

            } else
                handleTareError("Tare Failed")
        } catch (e: Exception) {
            e.printStackTrace()
            handleTareError("Network error,try after some time")
        }
    }

    /**
     * The reply is parsed as a JSON object first; a non-object reply makes the constructor throw
     * and ends in the network-error path. The "true" test then runs on the re-serialized JSON
     * text.
     */
    override fun updateTareAllResponse(res: String?) {
        try {
            val res = JSONObject(res).toString()
            if ((res).contains("true", ignoreCase = true)) {
                activity!!.runOnUiThread(object: java.lang.Runnable {
                    override fun run() {
                        Toast.makeText(context!!, "tare all tray success", Toast.LENGTH_LONG).show()
                                                ((activity!!) as MainActivity).changeFragment(TareFragment(), false, false, false)

                    }

                })
            } else
                handleTareError("Tare Failed")
        } catch (e: Exception) {
            e.printStackTrace()
            handleTareError("Network error,try after some time")
        }

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }

    override fun showProgress(isCancelable: Boolean) {

    }

    override fun removeProgress() {

    }

    /**
     * Hides the keyboard, shows the message and returns to MachineSettings. The try only covers
     * posting the Runnable, for instance activity being null; exceptions inside run() happen later
     * on the UI thread and are not caught here.
     */
    override fun handleTareError(s: String) {
        try {
        activity!!.runOnUiThread(object: java.lang.Runnable {
            override fun run() {
                val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view!!.windowToken, 0)
                Toast.makeText(context!!, s, Toast.LENGTH_LONG).show()
                ((activity!!) as MainActivity).changeFragment(MachineSettings(), false, false, false)

            }

        })
    } catch (e: Exception) {
        e.printStackTrace()
    }
    }
    /**
     * True while a single-tray request is pending and false for tare-all; it starts false.
     */
    internal var singleTare=false
}
