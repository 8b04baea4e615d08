package com.meltevia.loadcell.v2UI.view

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.CountDownTimer
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.MyApplication
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.presenter.CamPresenter
import com.meltevia.loadcell.Settings.view.RefillPhoneFragment
import com.meltevia.loadcell.Setup.presenter.SetupPresenter
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.order.OrderPresenter
import com.meltevia.loadcell.v2UI.presenter.MobilePresenter
import com.meltevia.nueecore.common.BaseFragment
import org.json.JSONObject

class MobileFragment : BaseFragment(), MobilePresenter, OtpPresenter, SetupPresenter, OrderPresenter,
    CamPresenter {

    private var alert: AlertDialog.Builder? = null
    private var ad: AlertDialog? = null
    private var imm: InputMethodManager? = null
    internal var setupTimerStopped = false
    private var debugclicks = 0
    lateinit var sp : SharedPreferenceHelper
    lateinit var tab_config : JSONObject
    private var exitCountDownTimer: CountDownTimer? = null


    /**
     * Hidden operator gestures keyed on a click count: exactly 4 clicks with refill set opens
     * refill mode, and exactly 8 clicks opens the settings pin dialog; the settings flag is not
     * read here.
     */
    private fun refillOperatorFlow(clicks : Int, refill : Boolean, settings: Boolean){
        if (clicks == 4 && refill){
            // Turns off pi_idle_check before switching to the refill screen. debugclicks is not
            // reset here, so further clicks can still reach 8.
            sp.addBoolean("pi_idle_check", false)
            var toast = Toast.makeText(context, "Agent Refill mode enabled", Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
            toast.show()
            (activity!! as MainActivity).changeFragment(RefillPhoneFragment(), false, false, false)
        }


        if (clicks == 8){
            // Both counters are reset so the next gesture starts again from zero.
            debugclicks = 0
            startMillis = 0

            var passToExit = "1848";

            // An exit_code in tab_config replaces the built-in pin.
            if (tab_config.has("exit_code")){
                passToExit = tab_config.optString("exit_code")
            }

            alert = AlertDialog.Builder(context)
            alert?.setTitle("Enter settings pin")
            var input:EditText = EditText(context);
            // Numeric keypad with masked digits.
            input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            alert?.setView(input);
            // The dialog can't be dismissed by back or an outside tap, so it closes only through a
            // button or the timer.
            alert?.setCancelable(false)
            alert?.setPositiveButton("Ok", object : DialogInterface.OnClickListener{
                override fun onClick(di: DialogInterface?, i: Int) {
                    // Either button stops the timer, so it can't later cancel a dialog stored in
                    // ad afterwards.
                    stopExitPopupTimer()

                    if (input.text.toString() == passToExit)   {
                        // forceClosed is stored before the lock is released.
                        sp.addBoolean("forceClosed", true)
                        try{
                            // stop the lock before opening the system settings
                            MyApplication.getInstance().stopLock(activity as MainActivity)
                        }catch (e : java.lang.Exception){
                            // A failed stopLock is only logged, and the system settings still
                            // open.
                            e.printStackTrace()
                        }
                        startActivity(Intent(Settings.ACTION_SETTINGS))
                    }
                    else{
                        Toast.makeText(context, "Invalid code", Toast.LENGTH_SHORT).show()
                    }
                }

            })
            alert?.setNegativeButton("Cancel", object : DialogInterface.OnClickListener{
                override fun onClick(di: DialogInterface?, i: Int) {
                    stopExitPopupTimer()
                }

            })
            // Kept so the countdown can cancel this dialog.
            ad = alert?.show()

            // The pin dialog closes itself after 15 seconds without input.
            startExitPopUpTimer()

        }
    }

    fun startExitPopUpTimer() {
        // 15000 ms total with 1000 ms ticks; only onFinish acts, and ticks do nothing.
        exitCountDownTimer = object : CountDownTimer(15000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }
            override fun onFinish() {
                ad?.cancel()
            }
        }.start()
    }

     /**
      * Safe to call repeatedly, because the field is nulled after the first cancel.
      */
     fun stopExitPopupTimer(){
        if(exitCountDownTimer != null){
            exitCountDownTimer?.cancel()
            exitCountDownTimer = null
        }
    }

    private var startMillis : Long = 0

    /**
     * Resets the kiosk to the tap-to-start pane, hides every other pane and clears both error
     * texts. Any exception, such as view!! on a detached fragment, is swallowed, leaving the
     * screen partly updated.
     */
    fun showTaptoStart() {

        try {

            setupTimerStopped = false

            if (imm != null) {
                imm?.hideSoftInputFromWindow(view!!.windowToken, 0)
            }
            activity?.findViewById<TextView>(R.id.mobile_error_text)?.visibility = View.GONE
            activity?.findViewById<TextView>(R.id.mobile_error_text)?.setText("")
            activity?.findViewById<TextView>(R.id.access_error_text)?.setText("")
            activity?.findViewById<TextView>(R.id.access_error_text)?.visibility = View.GONE
            activity?.findViewById<RelativeLayout>(R.id.code_mobile_opt_wrap)?.visibility = View.GONE
            activity?.findViewById<RelativeLayout>(R.id.tap_start_wrap)?.visibility = View.VISIBLE
            activity?.findViewById<RelativeLayout>(R.id.enter_mobile_wrap)?.visibility = View.GONE
            activity?.findViewById<RelativeLayout>(R.id.gg_keyboard)?.visibility =
                View.GONE
            activity?.findViewById<RelativeLayout>(R.id.enter_access_code_wrap)?.visibility = View.GONE
            activity?.findViewById<RelativeLayout>(R.id.thankyou_wrap)?.visibility = View.GONE
            activity?.findViewById<RelativeLayout>(R.id.link_sent_pg_wrap)?.visibility = View.GONE
            activity?.findViewById<RelativeLayout>(R.id.order_updated_wrap)?.visibility = View.GONE
            activity?.findViewById<RelativeLayout>(R.id.door_open_wrap)?.visibility = View.GONE
            activity?.findViewById<RelativeLayout>(R.id.error_page)?.visibility = View.GONE
            // Replaces any earlier listener on each call, so repeated calls don't stack handlers.
            activity!!.findViewById<TextView>(R.id.tap2start).setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    // The ping timer is stopped before leaving this screen.
                    stopPingTimer()

                    EventLogger.addEvent(context!!, Event.TAP_TO_START_CLICKED, HashMap<String, String>())
                    showAccessCodeScreen()
                }
            })
            pingTimer(true)
        }
        catch (e : Exception){

        }
    }

    /**
     * Timers are stopped before super so their callbacks don't run against a destroyed fragment.
     */
    override fun onDestroy() {
        stopPingTimer()
        stopTimer()
        stopDoorTimer()
        super.onDestroy()
    }

    /**
     * Routes the on-screen keypad to the given EditText. Each call rebinds every key, so only the
     * last field passed receives input.
     */
    fun bindKeyboard(str : EditText) {
        activity!!.findViewById<TextView>(R.id.t9_key_1).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // The cursor position is read at click time, so typing follows any cursor moves.
                setKeyboardText(str, activity!!.findViewById<TextView>(R.id.t9_key_1), str.selectionStart)
            }
        })
        activity!!.findViewById<TextView>(R.id.t9_key_2).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                setKeyboardText(str, activity!!.findViewById<TextView>(R.id.t9_key_2), str.selectionStart)
            }
        })
        activity!!.findViewById<TextView>(R.id.t9_key_3).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                setKeyboardText(str, activity!!.findViewById<TextView>(R.id.t9_key_3), str.selectionStart)
            }
        })
        activity!!.findViewById<TextView>(R.id.t9_key_4).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                setKeyboardText(str, activity!!.findViewById<TextView>(R.id.t9_key_4), str.selectionStart)
            }
        })
        activity!!.findViewById<TextView>(R.id.t9_key_5).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                setKeyboardText(str, activity!!.findViewById<TextView>(R.id.t9_key_5), str.selectionStart)
            }
        })
        activity!!.findViewById<TextView>(R.id.t9_key_6).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                setKeyboardText(str, activity!!.findViewById<TextView>(R.id.t9_key_6), str.selectionStart)
            }
        })
        activity!!.findViewById<TextView>(R.id.t9_key_7).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                setKeyboardText(str, activity!!.findViewById<TextView>(R.id.t9_key_7), str.selectionStart)
            }
        })
        activity!!.findViewById<TextView>(R.id.t9_key_8).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                setKeyboardText(str, activity!!.findViewById<TextView>(R.id.t9_key_8), str.selectionStart)
            }
        })
        activity!!.findViewById<TextView>(R.id.t9_key_9).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                setKeyboardText(str, activity!!.findViewById<TextView>(R.id.t9_key_9), str.selectionStart)
            }
        })
        activity!!.findViewById<TextView>(R.id.t9_key_0).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                setKeyboardText(str, activity!!.findViewById<TextView>(R.id.t9_key_0), str.selectionStart)
            }
        })
        activity!!.findViewById<TextView>(R.id.t9_key_backspace).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // remove the character before the cursor
                val pos = str.selectionStart
                // Skips deleting at the start of the text and when there is no cursor
                // (selectionStart is -1).
                if (pos > 0) {
                    str.text.delete(pos - 1, pos)
                }
            }
        })
    }

}
