package com.meltevia.loadcell.v2UI.view

import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.presenter.CamPresenter
import com.meltevia.loadcell.Settings.view.PiUpdateFragment
import com.meltevia.loadcell.Setup.presenter.SetupPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.order.OrderPresenter
import com.meltevia.loadcell.v2UI.presenter.MobilePresenter
import com.meltevia.nueecore.common.BaseFragment
import java.util.HashMap
import org.json.JSONObject

class MobileFragment : BaseFragment(), MobilePresenter,OtpPresenter,SetupPresenter,OrderPresenter,CamPresenter {

    private var pageTimer:CountDownTimer?=null
    var timerforOrderStatus:Boolean = false

    private var textWatcher: TextWatcher? = null

    private fun setPIUpdateScreen(){
        // Both timers are stopped and the idle check is cleared before swapping fragments, so no
        // countdown fires on the update screen.
        requireActivity().runOnUiThread {
            stopTimer()
            stopDoorTimer()
            sp.addBoolean("pi_idle_check",false)
            (activity as MainActivity).changeFragment(PiUpdateFragment(), addToBackStack = false,addAtFront = false,popExisting = false)
        }
    }

    fun mobileorCodeOpt(){
        requireActivity().findViewById<RelativeLayout>(R.id.code_mobile_opt_wrap).visibility = View.VISIBLE
        requireActivity().findViewById<RelativeLayout>(R.id.tap_start_wrap).visibility = View.GONE
        requireActivity().findViewById<RelativeLayout>(R.id.enter_mobile_wrap).visibility = View.GONE
        requireActivity().findViewById<RelativeLayout>(R.id.enter_access_code_wrap).visibility = View.GONE
        requireActivity().findViewById<RelativeLayout>(R.id.thankyou_wrap).visibility = View.GONE
        requireActivity().findViewById<RelativeLayout>(R.id.link_sent_pg_wrap).visibility = View.GONE
        requireActivity().findViewById<RelativeLayout>(R.id.order_updated_wrap).visibility = View.GONE
        requireActivity().findViewById<RelativeLayout>(R.id.door_open_wrap).visibility = View.GONE
        activity?.findViewById<RelativeLayout>(R.id.error_page)?.visibility = View.GONE


        requireActivity().findViewById<Button>(R.id.enter_access_code_btn).setOnClickListener {
            startTimer(60,true)
            EventLogger.addEvent(requireContext(), Event.ENTER_ACCESS_CODE_SCREEN, HashMap<String,String>())
            showAccessCodeScreen()
        }

        // The choice screen gets 30 seconds; picking access code restarts the countdown with 60.
        startTimer(30,true)

    }




    private fun startTimer(time:Int,reset:Boolean){

        // With reset, the running countdown is cancelled first so its finish cannot fire after the
        // new one starts.
        if(reset && pageTimer != null)
        {
            pageTimer?.cancel()
            pageTimer = null
        }

        // Total length is given in milliseconds with a one-second tick, so startTimer(30, true)
        // runs 30000 ms and ticks 30 times.
        pageTimer = MobilePageTimer(this,time,(time * 1000).toLong(),1000).start()
    }

    fun stopTimer(){

        // Any exception while cancelling is swallowed, so stopTimer never throws.
        try {
            if (timerforOrderStatus){
                timerforOrderStatus = false
            }
            pageTimer?.cancel()
            pageTimer = null
        }
        catch (e:Exception){

        }
    }

    fun showEnterMobileScreen(){
        // The system keyboard stays hidden on focus; input comes from the keyboard bound below.
        requireView().findViewById<EditText>(R.id.mobile_input).showSoftInputOnFocus=false
        requireActivity().findViewById<EditText>(R.id.mobile_input).setText("")
        requireActivity().findViewById<TextView>(R.id.mobile_error_text).visibility = View.GONE
        requireActivity().findViewById<TextView>(R.id.mobile_error_text).text = ""
        requireActivity().findViewById<RelativeLayout>(R.id.code_mobile_opt_wrap).visibility = View.GONE
        requireActivity().findViewById<RelativeLayout>(R.id.tap_start_wrap).visibility = View.GONE
        requireActivity().findViewById<RelativeLayout>(R.id.enter_mobile_wrap).visibility = View.VISIBLE
        requireActivity().findViewById<RelativeLayout>(R.id.gg_keyboard).visibility = View.VISIBLE

        requireActivity().findViewById<RelativeLayout>(R.id.enter_access_code_wrap).visibility = View.GONE
        requireActivity().findViewById<RelativeLayout>(R.id.thankyou_wrap).visibility = View.GONE
        requireActivity().findViewById<RelativeLayout>(R.id.link_sent_pg_wrap).visibility = View.GONE
        requireActivity().findViewById<RelativeLayout>(R.id.order_updated_wrap).visibility = View.GONE
        requireActivity().findViewById<RelativeLayout>(R.id.door_open_wrap).visibility = View.GONE

        activity?.findViewById<RelativeLayout>(R.id.error_page)?.visibility = View.GONE

        requireActivity().findViewById<TextView>(R.id.mobile_back).setOnClickListener {
            MobileorCodeBack()
        }

        bindKeyboard(requireActivity().findViewById<EditText>(R.id.mobile_input))
        CommonUtil.disableCopyPaste(requireView().findViewById<EditText>(R.id.mobile_input))


        requireActivity().findViewById<Button>(R.id.submitBtnMobile).setOnClickListener {
            // The countdown is stopped before submitting so it cannot end the page while the link
            // request runs.
            stopTimer()
            onMobileValid()
        }

        textWatcher = object:TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke restarts a 60-second countdown, so the page stays open while the
                // user is typing.
                startTimer(60,true)
            }

            override fun afterTextChanged(s: Editable?) {

                // The watcher stays attached after this screen is hidden, so the error text and
                // button look only change while mobile entry is showing.
                if(requireActivity().findViewById<RelativeLayout>(R.id.enter_mobile_wrap).visibility == View.VISIBLE){
                    requireView().findViewById<TextView>(R.id.mobile_error_text).text = ""

                    // Ten characters is the same length onMobileValid accepts, so the button looks
                    // enabled exactly when a submit would pass.
                    if (s.toString().length == 10){
                        requireView().findViewById<Button>(R.id.submitBtnMobile).setBackgroundResource(R.drawable.tm_ok_circle)
                    }else{
                        requireView().findViewById<Button>(R.id.submitBtnMobile).setBackgroundResource(R.drawable.tm_ok_circle_disabled)
                    }
                }
            }
        }

        requireActivity().findViewById<EditText>(R.id.mobile_input).addTextChangedListener(textWatcher)
    }

    private fun onMobileValid(){

      activity?.runOnUiThread {
          phone = requireView().findViewById<EditText>(R.id.mobile_input).text.toString()

            // Only the length is checked here, not whether every character is a digit.
            if(phone.length == 10){
              // The button is shown as disabled and the keyboard is hidden once a number is sent.
              requireView().findViewById<Button>(R.id.submitBtnMobile).setBackgroundResource(R.drawable.tm_ok_circle_disabled)
              requireView().findViewById<View>(R.id.key_board).visibility = View.GONE
                // session id is the phone number followed by the current time
                val sessionId = phone + CommonUtil.getCurrentTimeWithoutColon()
                sp.addString("session_id",sessionId)
                EventLogger.addEvent(requireContext(), Event.MOBILE_NUMBER_ENTERED, HashMap<String,String>())
                mobileModel.appLinkRequest(phone)
                (activity as MainActivity).hideBackBtn()

            }
            else{

                showErrorMobile("Enter a valid 10 digit mobile number")
            }

      }


    }



    override fun updateAppLinkResponse(response: JSONObject) {
        // A missing "rstatus" reads as false and takes the error path.
        if(response.optBoolean("rstatus")){
            requireActivity().runOnUiThread {

               showLinkSuccessScreen()
            }


        }else{
            // optJSONObject gives null when "error" is missing or is not an object, which leads to
            // the generic message.
            var error:JSONObject? = try {
                response.optJSONObject("error")
            }catch (e:Exception){
                JSONObject()
            }

            if(error != null && error.has("umessage"))
                showErrorMobile("${error.optString("umessage")}")
            else
                showErrorMobile("Unable to send sms.Try again later")
        }
    }


}
