package com.meltevia.loadcell.v2UI.view

import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.presenter.CamPresenter
import com.meltevia.loadcell.Setup.presenter.SetupPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.order.OrderPresenter
import com.meltevia.loadcell.v2UI.presenter.MobilePresenter
import com.meltevia.nueecore.common.BaseFragment
import java.util.HashMap

class MobileFragment() : BaseFragment(),MobilePresenter,OtpPresenter,SetupPresenter,OrderPresenter,
    CamPresenter {


    private var imm: InputMethodManager? = null


    private var accessTextWatcher: TextWatcher?=null
    private var accessCode="0000"



    /**
     * Shows only the access-code panel, hides every other panel, and resets the input, error text
     * and OK button so each visit starts clean.
     */
    fun showAccessCodeScreen(){
        (view!!.findViewById<EditText>(R.id.access_input)).setShowSoftInputOnFocus(true)
        (view!!.findViewById<EditText>(R.id.access_input)).requestFocus()
        (view!!.findViewById<EditText>(R.id.access_input)).backgroundTintList = ColorStateList.valueOf(Color.WHITE)
        (view!!.findViewById<EditText>(R.id.access_input)).let { CommonUtil.disableCopyPaste(it) }
        (activity!!.findViewById<Button>(R.id.access_circle_ok_view)).isEnabled =true
        (view!!.findViewById<Button>(R.id.access_circle_ok_view)).setBackgroundResource(R.drawable.tm_ok_circle)
        (activity!!.findViewById<EditText>(R.id.access_input)).setText("")


        (activity!!.findViewById<TextView>(R.id.access_error_text)).visibility =View.GONE
        (activity!!.findViewById<TextView>(R.id.access_error_text)).text=""

        (activity!!.findViewById<RelativeLayout>(R.id.code_mobile_opt_wrap)).visibility=View.GONE
        (activity!!.findViewById<RelativeLayout>(R.id.tap_start_wrap)).visibility = View.GONE
        (activity!!.findViewById<RelativeLayout>(R.id.enter_mobile_wrap)).visibility = View.GONE
        (activity!!.findViewById<RelativeLayout>(R.id.enter_access_code_wrap)).visibility = View.VISIBLE
        (activity!!.findViewById<RelativeLayout>(R.id.thankyou_wrap)).visibility = View.GONE
        (activity!!.findViewById<RelativeLayout>(R.id.link_sent_pg_wrap)).visibility = View.GONE
        (activity!!.findViewById<RelativeLayout>(R.id.order_updated_wrap)).visibility = View.GONE
        (activity!!.findViewById<RelativeLayout>(R.id.door_open_wrap)).visibility = View.GONE
        // Uses safe calls, so a layout without error_page is skipped instead of throwing.
        activity?.findViewById<RelativeLayout?>(R.id.error_page)?.visibility = View.GONE


        (activity!!.findViewById<TextView>(R.id.access_back)!!).setOnClickListener {

            showTaptoStart()
        }

        // Forces the soft keyboard open, since the input alone may not raise it.
        imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

        accessTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                // Clears the error only while the access-code panel is visible, so text changes
                // made while another panel is shown leave it as it is.
                if ((activity!!.findViewById<RelativeLayout>(R.id.enter_access_code_wrap)).visibility == View.VISIBLE) {
                    (view!!.findViewById<TextView>(R.id.access_error_text)!!).text = ""
                }
            }
        }

        (activity!!.findViewById<EditText>(R.id.access_input)).addTextChangedListener(accessTextWatcher)

         (activity!!.findViewById<Button>(R.id.access_circle_ok_view))!!.setOnClickListener {

                validateAccessCode()
        }

    }

    fun MobileorCodeBack(){
        (activity!!.findViewById<RelativeLayout>(R.id.gg_keyboard)).visibility = View.GONE
        mobileorCodeOpt()
    }

    fun showErrorAccessCode(msg:String)
    {
        // Posted to the UI thread so this can be called from a background callback.
        activity!!.runOnUiThread(Runnable {



            (view!!.findViewById<EditText>(R.id.access_input)!!).backgroundTintList = ColorStateList.valueOf(Color.WHITE)
            (view!!.findViewById<Button>(R.id.access_circle_ok_view)!!).setBackgroundResource(R.drawable.tm_ok_circle)
            (view!!.findViewById<TextView>(R.id.access_error_text)!!).visibility = View.VISIBLE
            (view!!.findViewById<TextView>(R.id.access_error_text)!!).text = msg



            (activity!!.findViewById<Button>(R.id.access_circle_ok_view)).isEnabled =true
            // Hides the keyboard so the error message is not covered.
            imm?.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0)


        })
    }


    private fun validateAccessCode(){
        // The OK button stays disabled until showErrorAccessCode enables it again, so a pending
        // check cannot be submitted twice.
        activity!!.runOnUiThread(Runnable {



            (view!!.findViewById<EditText>(R.id.access_input)!!).backgroundTintList = ColorStateList.valueOf(Color.GRAY)
            (activity!!.findViewById<Button>(R.id.access_circle_ok_view)).isEnabled =false
            // Replaces the "0000" default with whatever was typed, even if it is empty.
            this.accessCode=(view!!.findViewById<EditText>(R.id.access_input)!!).text.toString()
            (view!!.findViewById<TextView>(R.id.access_error_text)!!).text = "Checking code.. Please wait"
            // Session id is the code followed by the time string, for example code "4821" gives
            // "4821" plus that string.
            var sessionId=this.accessCode+ CommonUtil.getCurrentTimeWithoutColon()
            sp.addString("session_id",sessionId)
            EventLogger.addEvent(context!!, Event.ACCESS_CODE_ENTERED, HashMap<String,String>())
            otpModel.getAccessCodeOrderData(accessCode)
            (activity!! as MainActivity).hideBackBtn()
            imm?.hideSoftInputFromWindow(view!!.windowToken,0)
        })
    }



}
