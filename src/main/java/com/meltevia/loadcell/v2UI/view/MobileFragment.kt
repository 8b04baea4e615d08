/*
 * Runs the kiosk's customer screen as one fragment that swaps RelativeLayout panels for each step:
 * tap to start, access code or mobile number entry, door opening, invoice and thank-you, or a
 * separate order ID and vend layout when the spiral flag in tab_config is on. User input goes to
 * the mobile, OTP, order, setup and camera models, and their answers return through the presenter
 * callbacks overridden below, which switch panels on the UI thread. State is shared through the
 * SharedPreferenceHelper store, which resetPreferences trims down to device settings at each new
 * session, and through page, door and ping countdown timers that are cancelled before screens
 * change. An order runs access code data, then process order with retries, then status polling
 * until rstatus is true, then the invoice. Many failure paths end in reloadFragment, which swaps
 * in a fresh instance. Hidden fast tap sequences on any panel open agent refill mode or a settings
 * pin dialog.
 */
package com.meltevia.loadcell.v2UI.view

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.CountDownTimer
import android.os.Handler
import android.provider.Settings
import android.support.v4.app.FragmentActivity
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.mapzen.speakerbox.Speakerbox
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.MyApplication
import com.meltevia.loadcell.Otp.model.OtpModel
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.Otp.view.MpinFragment
import com.meltevia.loadcell.Otp.view.OtpFragment
import com.meltevia.loadcell.Pojos.Product.ProductDetails
import com.meltevia.loadcell.Pojos.Product.Skus
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.model.CamModel
import com.meltevia.loadcell.Settings.presenter.CamPresenter
import com.meltevia.loadcell.Settings.view.PiUpdateFragment
import com.meltevia.loadcell.Settings.view.RefillPhoneFragment
import com.meltevia.loadcell.Setup.model.SetupModel
import com.meltevia.loadcell.Setup.presenter.SetupPresenter
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.AppUtility
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.order.OrderModel
import com.meltevia.loadcell.order.OrderPresenter
import com.meltevia.loadcell.v2UI.model.MobileModel
import com.meltevia.loadcell.v2UI.presenter.MobilePresenter
import com.meltevia.nueecore.Utils.services.FileHandler
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import io.sentry.Sentry
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.HashMap
import kotlin.math.pow
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber


/**
 * Serves as the view for MobileModel and as the presenter for the OTP, setup, order and camera
 * models at once, so every model reports back into this one instance. View work in the callbacks
 * is posted with runOnUiThread, which lets models call them from any thread.
 */
class MobileFragment : BaseFragment(), MobilePresenter, OtpPresenter, SetupPresenter,OrderPresenter,CamPresenter {


    /**=====================================================================================
     * @MODELS - BACKEND DECLARATION STARTS
     *=====================================================================================**/
    private lateinit var mobileModel: MobileModel
    /**
     * Created in initVariables with this fragment as presenter; each reports results through the
     * matching update and handle overrides, so none may be used before initVariables has run.
     */
    lateinit var otpModel: OtpModel
    internal lateinit var setupModel: SetupModel
    internal lateinit var orderModel: OrderModel
    internal lateinit var camModel: CamModel
    /**=====================================================================================
     *@MODELS - BACKEND DECLARATION END
     *=====================================================================================**/

    /**=====================================================================================
     *@VARIABLES
     *=====================================================================================**/
    lateinit var sp: SharedPreferenceHelper  //SharedPreference helper
    /**
     * Builder and shown dialog for the settings pin prompt; ad is kept so the exit timer and
     * resetPreferences can cancel an open prompt.
     */
    private var alert: AlertDialog.Builder? = null //Used to show popup
    private var ad: AlertDialog? = null
    /**
     * Set once a Pi or camera update is triggered, so a later version answer cannot open the
     * update screen a second time from this instance.
     */
    private var isUpdateStarted = false
    /**
     * Holds the PingTimer from pingTimer; stopPingTimer cancels it and sets setupTimerStopped,
     * which showTaptoStart sets back to false.
     */
    private var setupTimer: CountDownTimer? = null
    /**
     * Closes the settings pin dialog 15 s after it opens unless Ok or Cancel stops it first.
     */
    private var exitCountDownTimer: CountDownTimer? = null
    /**
     * Set only by onMobileValid; the link text, updateInitAuthResponse and updateOtpResponse read
     * it, so they rely on a mobile number having been submitted first.
     */
    lateinit var phone : String
    internal var orderStatusTimer : CountDownTimer? = null
    /**
     * Page timeout for the current panel, replaced by startTimer and cancelled by stopTimer; each
     * panel starts it with its own number of seconds.
     */
    internal var pageTimer: CountDownTimer? = null
    /**
     * Separate timeout for the door panel; showDoorScreen stops the page timer and starts this
     * one, so only one of the two runs there.
     */
    private var doorPageTimer: CountDownTimer? = null
    /**
     * startMillis and debugclicks track hidden taps in handleDebugClick; startMillis is 0 while no
     * tap sequence is running.
     */
    private var startMillis: Long = 0
    /**
     * True while the 600 s polling window from orderStatusPoll is open; stopTimer clears it.
     */
    var timerforOrderStatus: Boolean = false
    internal var setupTimerStopped = false
    /**
     * Last code typed on the access code or order ID panel; updateGetAccessCodeData accepts a
     * reply only if its access_code equals this value.
     */
    private var accessCode = "0000"
    private var debugclicks = 0
    internal var accessTextWatcher: TextWatcher? = null
    internal var textWatcher: TextWatcher? = null
    private var imm: InputMethodManager? = null
    /**
     * Wait in milliseconds taken from the last order status reply: 3000 when the reply has none, 0
     * for any negative value.
     */
    internal var delay : Int = 3000
    lateinit var speakerbox: Speakerbox
    internal var dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
    internal var hourFormat: SimpleDateFormat = SimpleDateFormat("HH")
    /**
     * Counts process order retries for this instance only; reloadFragment builds a new fragment,
     * so the count starts at 0 again.
     */
    private var processOrderRetryCount = 0
    internal var retryTimer: CountDownTimer? = null
    internal val onlyDateFormat = SimpleDateFormat("yyyy-MM-dd")
    internal val fh = FileHandler()
    /**
     * Parsed copy of the stored config, set in setLayoutId and replaced by updateTabConfig; its
     * spiral flag picks the layout and routes every error message in this class.
     */
    lateinit var tab_config :JSONObject
    lateinit var wifiManager: WifiManager
    /**=====================================================================================
     *@VARIABLES END
     *=====================================================================================**/



    //Override methods - starts
    override public fun setLayoutId(): Int {
        // Builds speakerbox, sp and tab_config, which initVariables and later callbacks read, so
        // this must run before them. A missing or malformed stored config parses to an empty
        // object, the spiral flag then reads false and the tap-to-start layout is used.
        speakerbox = Speakerbox(activity!!.application)
        sp = SharedPreferenceHelper("Load_cell_data",context)
        tab_config = try{JSONObject(sp.getString("tab_config"))}catch (e:Exception){JSONObject()}
        if(tab_config.optBoolean("dunzo_spiral")){
            return R.layout.fragment_dunzo_spiral
        }
        return R.layout.fragment_v2_tap2start
    }

    override public fun initVariables(view: View) {
        // Any exception during setup is swallowed, so a missing view leaves the screen partly
        // wired instead of crashing.
        try{
            activity!!.findViewById<View>(R.id.toolbar_wrap).visibility= View.GONE
            sp = SharedPreferenceHelper("Load_cell_data",context)
            mobileModel = MobileModel(view.context, this)
            otpModel = OtpModel(view.context,this)
            setupModel = SetupModel(view.context,this)
            orderModel = OrderModel(view.context,this)
            camModel = CamModel(view.context,this)
            // Clears the previous session's keys before any new input; it does nothing unless the
            // activity's visible fragment is already a MobileFragment.
            resetPreferences()
            debugclicks = 0
            imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Each panel gets a hidden tap target for handleDebugClick. Only the entry panel
            // (order ID here, tap to start in the other layout) passes true, so only there can
            // five quick taps open refill mode, while nine quick taps on any panel open the
            // settings pin.
            if(tab_config.optBoolean("dunzo_spiral")){
                enterOrderIdView()
                activity!!.findViewById<RelativeLayout>(R.id.dunzo_order_id_wrap).setOnClickListener{
                    handleDebugClick(true, true)
                }
                activity!!.findViewById<RelativeLayout>(R.id.vending_in_progress).setOnClickListener{
                    handleDebugClick(false,true)
                }
                activity!!.findViewById<RelativeLayout>(R.id.vend_success).setOnClickListener{
                    handleDebugClick(false,true)
                }
                activity!!.findViewById<RelativeLayout>(R.id.vend_fail).setOnClickListener{
                    handleDebugClick(false,true)
                }
                activity!!.findViewById<RelativeLayout>(R.id.error_view).setOnClickListener{
                    handleDebugClick(false,true)
                }

            }else {
                showTaptoStart()
                activity!!.findViewById<RelativeLayout>(R.id.code_mobile_opt_wrap).setOnClickListener{
                    handleDebugClick(false,true)
                }
                activity!!.findViewById<RelativeLayout>(R.id.tap_start_wrap).setOnClickListener{
                    handleDebugClick(true, true)
                }
                activity!!.findViewById<RelativeLayout>(R.id.thankyou_wrap).setOnClickListener{
                    handleDebugClick(false,true)
                }
                activity!!.findViewById<RelativeLayout>(R.id.link_sent_pg_wrap).setOnClickListener{
                    handleDebugClick(false,true)
                }
                activity!!.findViewById<RelativeLayout>(R.id.order_updated_wrap).setOnClickListener{
                    handleDebugClick(false,true)
                }
                activity!!.findViewById<RelativeLayout>(R.id.door_open_wrap).setOnClickListener{
                    handleDebugClick(false,true)
                }
                activity!!.findViewById<RelativeLayout>(R.id.error_page).setOnClickListener{
                    handleDebugClick(false,true)
                }
            }
            // Log upload and camera stop run on background threads, so the first panel appears
            // without waiting for either.
            doAsync {
                AppUtility.uploadFile(context!!)
            }

            doAsync {
                setupModel.stopCamera()
            }
        }catch (e:Exception){

        }
    }

    internal fun reloadFragment(){
        try{
            // Does nothing once detached, also when that happens before the posted change runs; the
            // change is posted to the UI thread so callers on background threads can use it.
            if(activity!=null) {
                activity!!.runOnUiThread {
                    (activity as MainActivity?)?.changeFragment(MobileFragment(), false,false,false)
                }
            }

        }catch (e:Exception){
            activity?.runOnUiThread {
                (activity as MainActivity?)?.changeFragment(SetupFragment(), false, false, false)
            }

        }
    }


    /**
     * handleDebugClick calls this only with 4 or 8. Four taps switch to refill mode only when the
     * tapped panel allows it; eight taps open the pin dialog from any panel.
     */
    private fun refillOperatorFlow(clicks : Int, refill : Boolean, settings: Boolean){
        if (clicks == 4 && refill){
            // Turns off the idle check, so Pi version answers cannot switch to the update screen
            // during the refill; updatePiVerCheck tests this flag first.
            sp.addBoolean("pi_idle_check", false)
            var toast = Toast.makeText(context, "Agent Refill mode enabled", Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
            toast.show()
            (activity!! as MainActivity).changeFragment(RefillPhoneFragment(), false, false, false)
        }


        if (clicks == 8){
            // Resets the tap sequence so the next tap starts a new count from zero.
            debugclicks = 0
            startMillis = 0

            // Default pin, replaced when tab_config has an exit_code entry; the typed text must
            // match it exactly, character for character.
            var passToExit = "1848";

            if (tab_config.has("exit_code")){
                passToExit = tab_config.optString("exit_code")
            }

            alert = AlertDialog.Builder(context)
            alert?.setTitle("Enter settings pin")
            var input:EditText = EditText(context);
            // Number input with the password variation, so the typed digits are masked on screen.
            input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            alert?.setView(input);
            alert?.setCancelable(false)
            alert?.setPositiveButton("Ok", object : DialogInterface.OnClickListener{
                override fun onClick(di: DialogInterface?, i: Int) {
                    // Both buttons stop the 15 s timer, so it does not run on after the dialog has
                    // been answered.
                    stopExitPopupTimer()

                    if (input.text.toString() == passToExit)   {
                        // forceClosed is stored as true before the lock is stopped and the system
                        // settings screen is started; a wrong pin only shows a toast.
                        sp.addBoolean("forceClosed", true)
                        try{
                            // stop the lock before opening the system settings
                            MyApplication.getInstance().stopLock(activity as MainActivity)
                        }catch (e : java.lang.Exception){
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
            ad = alert?.show()

            // Started after show, so the 15 s count begins once the dialog is on screen.
            startExitPopUpTimer()

        }
    }

    fun startExitPopUpTimer() {
        // 15000 ms with 1000 ms ticks; onTick does nothing because only the end matters, where
        // ad?.cancel closes the dialog if still open.
        exitCountDownTimer = object : CountDownTimer(15000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }
            override fun onFinish() {
                ad?.cancel()
            }
        }.start()
    }

     fun stopExitPopupTimer(){
        // Does nothing when no timer exists; otherwise cancels it and drops the reference so a new
        // one can be started later.
        if(exitCountDownTimer != null){
            exitCountDownTimer?.cancel()
            exitCountDownTimer = null
        }
    }


    fun showTaptoStart() {

        try {

            // Returning to idle marks the ping timer as running again before pingTimer restarts it
            // below.
            setupTimerStopped = false

            if (imm != null) {
                imm?.hideSoftInputFromWindow(view!!.windowToken, 0)
            }
            // Clears both error texts and hides every other panel, so nothing from the previous
            // session stays visible on the idle screen.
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
            // Tapping start stops the idle pings, logs the event and goes straight to access code
            // entry, not to the code-or-mobile choice.
            activity!!.findViewById<TextView>(R.id.tap2start).setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    stopPingTimer()

                    EventLogger.addEvent(context!!, Event.TAP_TO_START_CLICKED, HashMap<String, String>())
                    showAccessCodeScreen()
                }
            })
            // Each return to this panel starts a fresh ping timer; startNew cancels any one still
            // running.
            pingTimer(true)
        }
        catch (e : Exception){

        }
    }

    override fun onDestroy() {
        // Cancels the ping, page, door, order status and retry timers before the fragment goes
        // away, so their callbacks cannot run against a destroyed view.
        stopPingTimer()
        stopTimer()
        stopDoorTimer()
        orderStatusTimer?.cancel()
        retryTimer?.cancel()
        super.onDestroy()
    }

    fun bindKeyboard(str : EditText) {
        // Points the ten digit keys of the on-screen keypad at the given field; calling it again
        // rebinds every key to the new field. Digits go in at the field's cursor through
        // setKeyboardText.
        activity!!.findViewById<TextView>(R.id.t9_key_1).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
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
                if (pos > 0) {
                    str.text.delete(pos - 1, pos)
                }
            }
        })
    }


    private fun setKeyboardText(str: EditText, txt: TextView, pos: Int) {
        // Rebuilds the text as prefix + key text + suffix, then moves the cursor past the inserted
        // key because setText resets it. Example: "98|76" at pos 2 with key 5 gives "98576", pos 2
        // < 5, cursor to 3; "987" at pos 3 with key 6 gives "9876", cursor to 4.
        str.text.toString().substring(0, pos).plus(txt.text).plus(
            str.text.toString().substring(pos, str.text.toString().length)
        ).also { str.setText(it) }
        // setText also fires the field's TextWatcher, so on the mobile panel each key press
        // restarts the 60 s page timeout.
        if (pos < str.text.length)
            str.setSelection(pos + 1)
        else
            str.setSelection(str.text.length)
    }


    private fun pingTimer(startNew: Boolean) {
        // With startNew false the old timer is not cancelled first; both callers in this class
        // pass true.
        if (startNew) {
            setupTimer?.cancel()
            setupTimer = null
        }
        // Writes a STARTING_TIMER line with the stored IMEI to the STATUS_CAPTURE log each time a
        // new ping timer starts.
        fh.appendLogs(
            "STATUS_CAPTURE",
            "IMEI^${sp.getString("imei")}|STARTING_TIMER^${CommonUtil.getTimeStampinString()}"
        )
        // 310 one-second ticks (5 min 10 s); PingTimer runs the reboot, update, status, config and
        // camera checks on its ticks.
        setupTimer = PingTimer(this, 310000L, 1000L).start()
    }

    fun stopPingTimer() {
        // Also sets setupTimerStopped to true; showTaptoStart sets it back to false when the idle
        // panel returns.
        setupTimer?.cancel()
        setupTimer = null
        setupTimerStopped = true
    }

    internal fun resetPreferences() {
        // Runs only while the activity's visible fragment is a MobileFragment, so calls from other
        // screens leave the stored session alone. Kept keys are read first, the whole store is
        // cleared, they are written back, and session keys are then set to empty, 0 or false
        // defaults.
        if (getActivity() != null &&
            (getActivity() as MainActivity).getObsoleteVisibleFragment() is MobileFragment) {
            // Closes a settings pin dialog left open from the last session.
            ad?.cancel()
            EventLogger.addEvent(context!!, Event.RESET_PREFERENCES, hashMapOf())
            val piIp = sp.getString("pi_ip_address")
            val piUrl = sp.getString("PI_URL")
            val domain = sp.getString("domain")
            val camIp = sp.getString("camera_ip")
            val camUrl = sp.getString("camera_url")
            val tabConfig = sp.getString("tab_config")
            val env = sp.getString("ENV")
            val dateReset = sp.getString("date_restarted")
            val imei = sp.getString("imei")
            val bannerJson = sp.getString("bannerJson")
            val bannerTimer = sp.getString("banner_timer")
            val bannerImages = sp.getString("BannerImageList")
            val piTimer = sp.getString("pi_timer")
            val flowCheckTimer = sp.getString("flow_check_timer")
            val bnrTimer = sp.getString("banner_timer")
            val tabStatusTimer = sp.getString("tab_status_timer")
            val camPingTimer = sp.getString("cam_ping_timer")
            val lastMdnsThreadTs = sp.getString("last_mdns_thread_ts")
            val lastMdnsPiTs = sp.getString("last_mdns_pi_ts")
            // A failing clear is only logged; the saved keys are still written back and the
            // defaults still set afterwards.
            try {
                sp.clear(context!!)
            } catch (ex: Exception) {
                ex.printStackTrace()
                Timber.e("${Unit}")
            }
            sp.addString("pi_ip_address", piIp)
            sp.addString("PI_URL", piUrl)
            sp.addString("domain", domain)
            sp.addString("camera_ip", camIp)
            sp.addString("camera_url", camUrl)
            sp.addString("tab_config", tabConfig)
            sp.addString("ENV", env)
            sp.addString("date_restarted", dateReset)
            sp.addString("imei", imei)
            sp.addString("bannerJson", bannerJson)
            sp.addString("banner_timer", bannerTimer)
            sp.addString("BannerImageList", bannerImages)
            sp.addString("pi_timer", piTimer)
            sp.addString("banner_timer", bnrTimer)
            sp.addString("tab_status_timer", tabStatusTimer)
            sp.addString("flow_check_timer", flowCheckTimer)
            sp.addString("cam_ping_timer", camPingTimer)
            sp.addString("last_mdns_thread_ts", lastMdnsThreadTs)
            sp.addString("last_mdns_pi_ts", lastMdnsPiTs)
            // From here on each session key gets its new-session value; pi_idle_check turns back
            // on, so version checks may act while idle.
            sp.addInt("reconnect_count", 0)
            sp.addString("user_phone", "")
            sp.addString("session_id", "")
            if (sp.getString("order_id").isNotEmpty()) {
                sp.addString("last_transacted_order_id", sp.getString("order_id"))
            }
            sp.addString("order_id", "")
            sp.addBoolean("access_code_entry", false)
            sp.addString("refill_agent_phone", "")
            sp.addString("proposed_item_list", "")
            sp.addString("selected_product_list", "")
            sp.addInt("total_count", 0)
            sp.addString("doors_to_open", "")
            sp.addString("calculated_price", "0")
            sp.addString("total_bill_amount", "0")
            sp.addBoolean("pi_idle_check", true)
            sp.addString("amount_to_debit", "0")
            sp.addBoolean("start_imei_timer", false)
            sp.addBoolean("service_started", false)
            sp.addString("wallet_balance", "")
            sp.addString("post_paid_threshold", "")
            sp.addBoolean("dooropenloaded", false)

        }

    }


    fun getBatteryStatus(): JSONObject {
        // Builds a device status object: charging state, battery level, temperature, RAM size and
        // percent available, plus the stored location when present. Any exception yields an empty
        // object.
        return try {
            // Read the sticky battery broadcast
            val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // With batteryStatus null every reading stays unset: temperature is left out, charging
            // is false and battery_level becomes the string "null".
            val batteryStatus = context?.registerReceiver(null, ifilter)
            val df = DecimalFormat("#.##")
            // Rounds up at two decimals, e.g. 33.331 is formatted as "33.34" and 4.0 as "4".
            df.roundingMode = RoundingMode.CEILING

            // Get tablet temperature
            val tempInCelc = batteryStatus?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
            val level: String = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, 0).toString()
            val status = batteryStatus?.getIntExtra(
                BatteryManager.EXTRA_STATUS,
                -1
            )
            // charging is true when the status is charging or full, or when the plug is USB or AC;
            // the -1 defaults match none of these.
            val isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL)
            //check charging is AC or USB mode
            val chargePlug = batteryStatus?.getIntExtra(
                BatteryManager.EXTRA_PLUGGED,
                -1
            )
            val usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB
            val acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC
            // Read memory info
            val memoryInfo =
                ActivityManager.MemoryInfo()
            val activityManager =
                context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager.getMemoryInfo(memoryInfo)
            // Bytes to GiB: 4294967296 / 1024^3 = 4.0, stored as "4 GB".
            val totalRAM = memoryInfo.totalMem / 1024.0.pow(3.0)
            // Available memory as a share of total, e.g. 1.5 GB free of 4 GB gives 37.5, stored as
            // ram_available "37.5 %".
            val memoryUse = memoryInfo.availMem.toDouble() / memoryInfo.totalMem * 100.0

            // Create json object to send
            val json = JSONObject()
            json.put("charging", (isCharging || usbCharge || acCharge))
            json.put("battery_level", level)
            if (tempInCelc != null) {
                if (tempInCelc != 0) json.put("temp_in_celc", (tempInCelc / 10).toFloat())
            }
            json.put("ram_size", "${df.format(totalRAM)} GB")
            json.put("ram_available", "${df.format(memoryUse)} %")
            // Location keys are added only when a non-empty value is stored.
            if(sp.getString("latitude").isNotEmpty()) json.put("latitude", sp.getString("latitude"))
            if(sp.getString("longitude").isNotEmpty()) json.put("longitude", sp.getString("longitude"))
            json
        } catch (ex: Exception) {

            ex.printStackTrace()
            Timber.e("getBatteryStatus error : %s", "${Unit}")
            JSONObject()
        }
    }

    internal fun checkforPiUpdate() {
        // Runs the Pi version check off the UI thread; its answer arrives in updatePiVerCheck, and
        // an exception while starting it is only printed.
        doAsync {
            try {
                setupModel.piUpdateCheck()
            } catch(ex: Exception) {
                ex.printStackTrace()
            }
        }

    }


    private fun setPIUpdateScreen(){
        // Stops the page and door timers before leaving so they cannot fire on the replaced
        // screen, and turns off pi_idle_check so further version answers are ignored.
        requireActivity().runOnUiThread {
            stopTimer()
            stopDoorTimer()
            sp.addBoolean("pi_idle_check",false)
            (activity as MainActivity).changeFragment(PiUpdateFragment(), false, false, false)
        }
    }

    fun mobileorCodeOpt(){
        // Shows only the code-or-mobile choice with a 30 s timeout; choosing the access code
        // restarts the timeout at 60 s before that panel opens.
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

        startTimer(30,true)

    }


    private fun startTimer(time:Int,reset:Boolean){

        // Creates a MobilePageTimer of time seconds ticking each second, e.g. 30 gives 30000 ms;
        // every caller here passes reset true, so the previous page timer is always cancelled
        // first.
        if(reset && pageTimer != null)
        {
            pageTimer?.cancel()
            pageTimer = null
        }

        pageTimer = MobilePageTimer(this,time,(time * 1000).toLong(),1000).start()
    }

    fun stopTimer(){

        try {
            // Also clears the flag set by orderStatusPoll, so stopping the page timer closes the
            // polling window as well.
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
        // Uses the on-screen keypad instead of the system keyboard, clears the field and error,
        // and shows only the mobile panel and keypad.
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

        // Back hides the keypad and returns to the code-or-mobile choice, which restarts a 30 s
        // timeout.
        requireActivity().findViewById<TextView>(R.id.mobile_back).setOnClickListener {
            MobileorCodeBack()
        }

        bindKeyboard(requireActivity().findViewById<EditText>(R.id.mobile_input))
        CommonUtil.disableCopyPaste(requireView().findViewById<EditText>(R.id.mobile_input))


        // Submit stops the page timeout before validation; a failed check or reply restarts it
        // through showErrorMobile.
        requireActivity().findViewById<Button>(R.id.submitBtnMobile).setOnClickListener {
            stopTimer()
            onMobileValid()
        }

        textWatcher = object:TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Any change restarts a 60 s timeout, so the panel stays open as long as the user
                // keeps typing.
                startTimer(60,true)
            }

            override fun afterTextChanged(s: Editable?) {

                // Reacts only while the mobile panel is visible; the submit button shows the
                // enabled art only at exactly 10 characters.
                if(requireActivity().findViewById<RelativeLayout>(R.id.enter_mobile_wrap).visibility == View.VISIBLE){
                    requireView().findViewById<TextView>(R.id.mobile_error_text).text = ""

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

      // Only the length is checked: 10 characters store a session id and send the app link
      // request, while 9 or 11 show the length error. The keypad stays hidden while the request is
      // out; showErrorMobile shows it again.
      activity?.runOnUiThread {
          phone = requireView().findViewById<EditText>(R.id.mobile_input).text.toString()

            if(phone.length == 10){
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
        // A true rstatus shows the link-sent panel; otherwise the server's umessage is shown if
        // present, else a fixed retry message. A missing error object gives null, which the check
        // below covers.
        if(response.optBoolean("rstatus")){
            requireActivity().runOnUiThread {

               showLinkSuccessScreen()
            }


        }else{
            var error:JSONObject? = try {
                response.optJSONObject("error")
            }catch (e:Exception){
                JSONObject()
            }

            if(error != null && error.has("umessage"))
                showErrorMobile(error.optString("umessage"))
            else
                showErrorMobile("Unable to send sms.Try again later")
        }
    }


    private fun showLinkSuccessScreen() {
        // Shows the link-sent panel with a 30 s timeout and the entered number; OK stops the
        // timer, resets the session and loads a fresh fragment.
        activity!!.findViewById<RelativeLayout>(R.id.code_mobile_opt_wrap).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.tap_start_wrap).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.enter_mobile_wrap).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.gg_keyboard).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.enter_access_code_wrap).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.thankyou_wrap).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.link_sent_pg_wrap).visibility = View.VISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.order_updated_wrap).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.door_open_wrap).visibility = View.GONE
        activity?.findViewById<RelativeLayout>(R.id.error_page)?.visibility = View.GONE
        startTimer(30, true)

        activity!!.findViewById<TextView>(R.id.mobile_link_text).text = "yay! open the link we sent to mobile# $phone and"
        activity!!.findViewById<Button>(R.id.ok_bk_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                stopTimer()
                resetPreferences()
                (activity!! as MainActivity).changeFragment(MobileFragment(), false, false, false);
            }
        });
        // With disable_shop_on_kiosk set the shop-now panel is hidden; otherwise continueShopping
        // sets it up on the UI thread.
        if (tab_config.optBoolean("disable_shop_on_kiosk")) {
            activity!!.findViewById<RelativeLayout>(R.id.shop_now_wrap).visibility = View.GONE;
        } else {
            continueShopping()
        }
    }


    fun continueShopping() {
        activity!!.runOnUiThread(ContinueShoppingRunnable(this))
    }

    override fun updateAppLinkError() {
        showErrorMobile("Unable to send sms.Try again later")
    }

    @Throws(JSONException::class)
    override fun updateInitAuthResponse(response: JSONObject) {
        // SUCCESS in any letter case completes auth for the stored phone in order mode; any other
        // status reloads the screen.
        if (response.optString("status").equals("SUCCESS", true)) {
            otpModel.completeAuth(phone, "order")
        } else {
            activity?.runOnUiThread(object : Runnable {
                override fun run() {
                    reloadFragment()
                }

            })

        }

    }

    fun showErrorMobile(msg: String) {
        // Re-enables the submit look, shows the message and keypad again and gives the user a
        // fresh 60 s timeout; posted to the UI thread so model callbacks can call it.
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                view!!.findViewById<Button>(R.id.submitBtnMobile).setBackgroundResource(R.drawable.tm_ok_circle)
                view!!.findViewById<TextView>(R.id.mobile_error_text).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.mobile_error_text).setText(msg)
                activity!!.findViewById<View>(R.id.key_board).visibility = View.VISIBLE
                startTimer(60, true);
            }

        });

    }

    override fun updateOtpResponse(response: JSONObject) {
        // Stores the user profile from data: mpin and its flag, offers, type, auto OTP, VIP flag
        // and threshold (200 when absent), and the post-paid threshold and balance from
        // pendingAmount. It moves on only when type and mpin are non-empty and the user is not
        // disabled; otherwise, or on a non-SUCCESS status, it shows an error toast and reloads.
        if (response.optString("status").equals("SUCCESS", true)) {
            var data = response.optJSONObject("data")
            var mpin = data.optString("mpin")
            var mpinEnabled = data.optBoolean("isMpinEnabled",false)
            var userType = data.optString("type")
            sp.addString("mpin",mpin)
            sp.addBoolean("mpinEnabled",mpinEnabled)
            // A missing offers array is stored as the string "null".
            var offersList = data.optJSONArray("offers").toString();


            sp.addString("offers_list", offersList)
            sp.addString("type",userType)
            var enableAutoOtp=data.optString("enableAutoOtp")
            sp.addString("enableAutoOtp",enableAutoOtp)
            sp.addBoolean("isVipEnabled", data.optBoolean("isVipEnabled"))
            sp.addString("post_paid_threshold",data.optJSONObject("pendingAmount").optInt("post_paid_threshold").toString())
            sp.addString("wallet_balance",data.optJSONObject("pendingAmount").optInt("total_balance").toString())
            var isUserDisabled = data.optBoolean("isUserDisabled", false);
            sp.addBoolean("isUserDisabled", isUserDisabled)
            sp.addInt(
                "vipThreshold", data.optInt("vipThreshold", 200)
            )      //store vipThreshold in prefs

            if (!userType.equals("") && !mpin.equals("") && !isUserDisabled) {
                // user_phone is stored only here, after the checks above have passed.
                sp.addString("user_phone", phone);

                activity!!.runOnUiThread(object : Runnable{
                    override fun run() {
                        stopTimer()
                        this@MobileFragment.setOTPScreen()

                    }
                })
            } else {
                activity!!.runOnUiThread(object : Runnable {
                    override fun run() {
                        Toast.makeText(getContext(), "Error fetching details", Toast.LENGTH_SHORT).show()
                        reloadFragment()

                    }

                })


            }
        } else {
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    Toast.makeText(getContext(), "Error fetching details", Toast.LENGTH_SHORT).show()
                    reloadFragment()

                }

            })

        }

    }

    private fun setOTPScreen() {

        (activity!! as MainActivity).getStoredCards()
        if (sp.getBoolean("mpinEnabled")) {
            (activity!! as MainActivity).changeFragment(MpinFragment(), false, false, false);

        } else {
            (activity!! as MainActivity).changeFragment(OtpFragment(), false, false, false);
        }

    }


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
        activity?.findViewById<RelativeLayout?>(R.id.error_page)?.visibility = View.GONE


        (activity!!.findViewById<TextView>(R.id.access_back)!!).setOnClickListener {

            // Back returns to idle, which also restarts the ping timer.
            showTaptoStart()
        }

        imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

        // Clears the error text as soon as the code is edited, but only while the access code
        // panel is visible.
        accessTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if ((activity!!.findViewById<RelativeLayout>(R.id.enter_access_code_wrap)).visibility == View.VISIBLE) {
                    (view!!.findViewById<TextView>(R.id.access_error_text)!!).text = ""
                }
            }
        }

        (activity!!.findViewById<EditText>(R.id.access_input)).addTextChangedListener(accessTextWatcher)

         (activity!!.findViewById<Button>(R.id.access_circle_ok_view))!!.setOnClickListener {

                // OK sends the code; the reply arrives in updateGetAccessCodeData or
                // handleAccessCodeDataError.
                validateAccessCode()
        }

    }

    fun MobileorCodeBack(){
        (activity!!.findViewById<RelativeLayout>(R.id.gg_keyboard)).visibility = View.GONE
        mobileorCodeOpt()
    }

    fun showErrorAccessCode(msg:String)
    {
        // Undoes the waiting state set by validateAccessCode, white tint and enabled OK button,
        // then shows msg and hides the keyboard so the message is visible.
        activity!!.runOnUiThread(Runnable {



            (view!!.findViewById<EditText>(R.id.access_input)!!).backgroundTintList = ColorStateList.valueOf(Color.WHITE)
            (view!!.findViewById<Button>(R.id.access_circle_ok_view)!!).setBackgroundResource(R.drawable.tm_ok_circle)
            (view!!.findViewById<TextView>(R.id.access_error_text)!!).visibility = View.VISIBLE
            (view!!.findViewById<TextView>(R.id.access_error_text)!!).text = msg



            (activity!!.findViewById<Button>(R.id.access_circle_ok_view)).isEnabled =true
            imm?.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0)


        })
    }


    private fun validateAccessCode(){
        // Greys the field and disables OK until a reply arrives, so the same code cannot be sent
        // again while one is out. The typed code is kept in accessCode for matching the reply; the
        // session id is the code plus the current time.
        activity!!.runOnUiThread(Runnable {



            (view!!.findViewById<EditText>(R.id.access_input)!!).backgroundTintList = ColorStateList.valueOf(Color.GRAY)
            (activity!!.findViewById<Button>(R.id.access_circle_ok_view)).isEnabled =false
            this.accessCode=(view!!.findViewById<EditText>(R.id.access_input)!!).text.toString()
            (view!!.findViewById<TextView>(R.id.access_error_text)!!).text = "Checking code.. Please wait"
            var sessionId=this.accessCode+ CommonUtil.getCurrentTimeWithoutColon()
            sp.addString("session_id",sessionId)
            EventLogger.addEvent(context!!, Event.ACCESS_CODE_ENTERED, HashMap<String,String>())
            otpModel.getAccessCodeOrderData(accessCode)
            (activity!! as MainActivity).hideBackBtn()
            imm?.hideSoftInputFromWindow(view!!.windowToken,0)
        })
    }


    /**
     * Accepts the reply only when rstatus is true and its access_code equals the code typed here.
     * The proposed_sku_json string becomes Skus, the doors holding items are collected, and order,
     * code, phone and amounts are stored before the camera starts and the door or vend panel
     * opens. A key missing for a get* call throws and ends in the parse error message.
     */
    override fun updateGetAccessCodeData(response: JSONObject) {

        try {

            val rstatus=response.optBoolean("rstatus")

            val dataJson=response.optJSONObject("data")
            val errorJson=response.optJSONObject("error")

            if(rstatus && dataJson.optString("access_code")==accessCode) {

                val proposed_sku_json=dataJson.optString("proposed_sku_json")

                val jsonArray = JSONArray(proposed_sku_json)
                var productItems=ProductDetails()
                val skuList = arrayListOf<Skus>()
                // An empty SKU list is reported as invalid product details.
                if (jsonArray.length() != 0) {
                    var doors = arrayListOf<Int>()
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.optJSONObject(i)
                        val skus = Skus()
                        skus.name = jsonObject.optString("name")
                        skus.skuid = jsonObject.optInt("skuid")
                        skus.door_id = jsonObject.optInt("door_id")
                        skus.qty = jsonObject.optInt("qty")
                        skus.unit_price = jsonObject.optDouble("unit_price", 0.0)
                        // Line total, e.g. qty 3 at 20.0 gives 60.0.
                        skus.sku_total = skus.qty * skus.unit_price
                        // Each door is listed once and only for SKUs with qty above 0, so an order
                        // whose items all have qty 0 ends in the door configuration error below.
                        if (skus.qty > 0 && !doors.contains(skus.door_id)) {
                            doors.add(skus.door_id)
                        }
                        skuList.add(skus)
                    }
                    productItems.orderId=dataJson.getString("order_id")
                    productItems.res =true
                    productItems.skus = skuList
                    productItems.total_amount = dataJson.getDouble("invoice_bill")
                    doors.sort()

                    sp.addString("proposed_item_list",productItems.toString())
                    sp.addString("access_code",dataJson.getString("access_code"))
                    sp.addString("order_id",dataJson.getString("order_id"))
                    sp.addString("user_phone",dataJson.getString("mobile"))
                    sp.addString("calculated_price",dataJson.getString("invoice_bill"))
                    sp.addString("total_bill_amount",dataJson.getString("bill_amount"))

                    if(doors.size> 0 && (dataJson.getString("order_id").isNotEmpty())){

                        val sessionId :String = sp.getString("session_id")
                        // Start the camera only once per session
                        if (sessionId.length > 1) {
                            // start_cam holds the session id the camera was last started for; it
                            // is written inside the background task, just before startCamera.
                            if (sp.getString("start_cam") != sessionId) {
                                doAsync {
                                    try {
                                        sp.addString("start_cam", sessionId)
                                        setupModel.startCamera()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                        // Marks this session as entered by access code; resetPreferences sets it
                        // back to false.
                        sp.addBoolean("access_code_entry", true)
                        EventLogger.addEvent(context!!, Event.ACCESS_CODE_VERIFIED,HashMap())
                        // Both paths send the process order request: the normal layout through
                        // showDoorScreen, spiral mode through vendInProgressView.
                        if (!tab_config.optBoolean("dunzo_spiral")) {
                            activity?.runOnUiThread {
                                showDoorScreen()
                            }
                        }
                        else
                        {
                            activity?.runOnUiThread {
                            vendInProgressView()
                            }
                        }
                    }else
                    {
                        if (!tab_config.optBoolean("dunzo_spiral")) {
                            accessCodeFailure("Door configuration error")
                        }
                        else
                        {
                            OrderIderrorView("Door configuration error")
                        }
                    }

                } else {

                    if (!tab_config.optBoolean("dunzo_spiral")) {
                        accessCodeFailure("Invalid product details in order")
                    }
                    else
                    {
                        OrderIderrorView("Invalid product details in order")
                    }
                }

            }
            else {

                // On a rejected code the normal layout shows the server's umessage, while spiral
                // mode always shows "Invalid Order ID".
                if (!tab_config.optBoolean("dunzo_spiral")) {
                    accessCodeFailure(errorJson.optString("umessage"))
                }
                else
                {
                    OrderIderrorView("Invalid Order ID")
                }
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
            if (!tab_config.optBoolean("dunzo_spiral")) {
                accessCodeFailure("Server response parse error")
            }else
            {
                OrderIderrorView("Server response parse error")
            }
        }

    }

    // The existing timer is cancelled only when reset is true. time is in seconds with one-second
    // ticks, so 120 gives 120000 ms.
    private fun startDoorTimer(time: Int, reset: Boolean)
    {
        if (reset && doorPageTimer != null) {
            doorPageTimer!!.cancel()
            doorPageTimer = null
        }
        doorPageTimer = DoorTimer(this,time,time * 1000L,1000).start()
        return
    }


    internal fun stopDoorTimer()
    {
        // The cancel runs inside a posted block, so a call from another thread takes effect once
        // that block runs on the UI thread.
        activity!!.runOnUiThread {
            if (doorPageTimer != null) {
                doorPageTimer!!.cancel()
                doorPageTimer = null
            }
        }
    }

    private fun showDoorScreen() {
        // Stops the page timeout, shows the door panel with the fixed multi-line open message,
        // sends the process order request and starts the 120 s door timeout.
        stopTimer()

        activity!!.findViewById<RelativeLayout>(R.id.code_mobile_opt_wrap).visibility = RelativeLayout.GONE
        activity!!.findViewById<RelativeLayout>(R.id.tap_start_wrap).visibility = RelativeLayout.GONE
        activity!!.findViewById<RelativeLayout>(R.id.enter_mobile_wrap).visibility = RelativeLayout.GONE
        activity!!.findViewById<RelativeLayout>(R.id.gg_keyboard).visibility = RelativeLayout.GONE
        activity!!.findViewById<RelativeLayout>(R.id.enter_access_code_wrap).visibility = RelativeLayout.GONE
        activity!!.findViewById<RelativeLayout>(R.id.thankyou_wrap).visibility = RelativeLayout.GONE
        activity!!.findViewById<RelativeLayout>(R.id.link_sent_pg_wrap).visibility = RelativeLayout.GONE
        activity!!.findViewById<RelativeLayout>(R.id.order_updated_wrap).visibility = RelativeLayout.GONE
        activity!!.findViewById<RelativeLayout>(R.id.door_open_wrap).visibility = RelativeLayout.VISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.tick_wrap).visibility = RelativeLayout.VISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.door_txt_wrap).visibility = RelativeLayout.VISIBLE
        activity!!.findViewById<TextView>(R.id.door_error_text).visibility = RelativeLayout.GONE
        activity?.findViewById<RelativeLayout>(R.id.error_page)?.visibility = RelativeLayout.GONE

        view!!.findViewById<TextView>(R.id.door_open_txt).setSingleLine(false)

             activity!!.findViewById<TextView>(R.id.door_open_txt).text= "DOORS\nWILL\nOPEN\nNOW"

        processOrder()

        startDoorTimer(120, true)
    }

    internal fun showDoorError(msg: String) {
        // Posts ShowDoorErrorRunnable with the message onto the UI thread.
        activity!!.runOnUiThread(ShowDoorErrorRunnable(this,msg))
    }


    private fun processOrder() {
        orderModel.sendProcessOrder()
    }

    override fun updateProcessOrderResponse(res: String?) {
        // The raw reply is handed to UpdateProcessOrderRunnable on the UI thread.
        activity!!.runOnUiThread(UpdateProcessOrderRunnable(this,res))
    }



    override fun updateOrderStatusResponse(res: String?) {
        // Invalid or null text becomes an empty object, which reads as rstatus false with no
        // error, so another status request follows.
        val json: JSONObject = try {
            JSONObject(res)
        } catch (e: Exception) {
            e.printStackTrace()
            JSONObject()
        }
        activity!!.runOnUiThread {
            val rstatus = json.optBoolean("rstatus")
            // On success: play any voice note, stop the page timeout, show the invoice-loading
            // panel in the normal layout only, then request the invoice.
            if (rstatus) {
                var voiceNote: String? = json.optString("voiceNote")
                if (voiceNote!!.length > 0) {
                    speakerbox.play(voiceNote)
                }

                if (tab_config.optBoolean("dunzo_spiral")) {
                    stopTimer()
                } else{
                    stopTimer()
                    showBillPage()
                }

                getInvoice()
            } else {
                try {
                    // Kept for the next request, e.g. -500 becomes 0 and a missing delay becomes
                    // 3000.
                    delay = try { json.getInt("delay") }catch (ex: Exception) { 3000 }
                    if (delay < 0) {
                        delay = 0
                    }
                    val sectionMain = json.optJSONObject("SectionMain")
                    var sectionStatus = json.optJSONObject("SectionStatus")
                    var voiceNote: String? = json.optString("voiceNote")
                    if (json.has("error")){
                        val error = try {json.optJSONObject("error")}catch (ex: Exception){ JSONObject() }
                        // Any error code other than 20001 ends polling with an error panel; 20001
                        // is handled like a pending status and polling goes on.
                        if (error.optInt("code") != 20001) {
                            if (tab_config.optBoolean("dunzo_spiral")) {
                                showSpiralError(error.optString("umessage"))
                            }else{
                                showDoorError(error.optString("umessage"))
                            }
                            return@runOnUiThread
                        } else {
                            if (voiceNote!!.length > 0) { speakerbox.play(voiceNote) }
                            if (!tab_config.optBoolean("dunzo_spiral")) {
                                // The door text follows the server's UI_Header whenever it is
                                // non-empty.
                                if (sectionStatus!!.has("UI_Header") && sectionStatus!!.optString("UI_Header") != ""){
                                    var UI_Header = sectionStatus.optString("UI_Header")
                                    updateDoorStatusTxt(UI_Header)
                                }
                            }

                            getOrderStatus()
                        }
                        return@runOnUiThread
                    } else {

                        if (voiceNote!!.length > 0) { speakerbox.play(voiceNote) }

                        if (!tab_config.optBoolean("dunzo_spiral")) {
                            if (sectionStatus!!.has("UI_Header") && sectionStatus!!.optString("UI_Header") != "") {
                                var UI_Header = sectionStatus.optString("UI_Header")
                                updateDoorStatusTxt(UI_Header)
                            }
                        }

                        getOrderStatus()
                    }
                } catch (e: Exception) {
                    // Any exception in this branch still leads to another status request, so
                    // polling does not stop on a malformed reply.
                    e.printStackTrace()
                    Timber.e(Unit.toString())
                    getOrderStatus()
                }
            }
        }
    }

    private fun updateDoorStatusTxt(msg: String) {
        // Sets the door text and blinks the arrow without end unless the text contains "closed" in
        // any case; then blink(0) plays a single fade, e.g. for "Door Closed".
        activity!!.runOnUiThread {
            val door_status_txt = view!!.findViewById<TextView>(R.id.door_open_txt)
            if (door_status_txt != null)
                door_status_txt.text = msg


            if (!msg.contains("closed", ignoreCase = true)) {
                activity?.findViewById<ImageView>(R.id.door_status_arrow)?.blink()
            } else {
                activity?.findViewById<ImageView>(R.id.door_status_arrow)?.blink(0)
            }
        }
    }

    /**
     * Fades between minAlpha and maxAlpha for 80 ms per pass after a 20 ms offset, reversing on
     * each repeat; times is the repeat count, so INFINITE keeps blinking and 0 plays once.
     */
    private fun View.blink(
        times: Int = Animation.INFINITE,
        duration: Long = 80L,
        offset: Long = 20L,
        minAlpha: Float = 0.0f,
        maxAlpha: Float = 1.0f,
        repeatMode: Int = Animation.REVERSE
    ) {
        startAnimation(AlphaAnimation(minAlpha, maxAlpha).also {
            try {
                it.duration = duration
                it.startOffset = offset
                it.repeatMode = repeatMode
                it.repeatCount = times
            } catch (e: Exception) {
            }
        })
    }

    internal fun orderStatusPoll() {
        // Opens a 600 s (10 min) page timeout for the whole polling run, sets the flag that
        // stopTimer clears and sends the first status request.
        activity!!.runOnUiThread {
            startTimer(600, true)
            timerforOrderStatus = true
            getOrderStatus()
        }
    }

    private fun getOrderStatus() {
        activity!!.runOnUiThread(Runnable {
            // Checked again inside the posted block, since the fragment may detach between posting
            // and running.
            if (activity == null) {
                return@Runnable
            }

            // OrderStatusTask sends the status request after the server's delay.
            OrderStatusTask(this).run()
        })
    }

    internal fun retryProcessOrder() {
        try{
            // Retries while the count is 0 to 5, so six retries go out; the seventh failure shows
            // the unable-to-open error, or the spiral error with its default heading. If a retry
            // throws, the timers stop and the screen reloads.
            if (processOrderRetryCount <= 5) {
                processOrderRetryCount++
                orderModel!!.sendProcessOrder()
            } else {
                activity?.runOnUiThread {
                    if (tab_config.optBoolean("dunzo_spiral")) {
                        stopTimer()
                        showSpiralError("")
                    }else{
                        stopDoorTimer()
                        showDoorError("Sorry unable to open doors \nTry again later")
                    }
                }
            }

        }catch (ex: Exception){
            activity?.runOnUiThread {
                if (tab_config.optBoolean("dunzo_spiral")) {
                    stopTimer()
                }else{
                    stopDoorTimer()
                }
                reloadFragment()
            }
        }
    }

    //Invoice Response

    private fun getInvoice() {
        activity!!.runOnUiThread {
            // Gives the invoice step a 150 s page timeout before sending the request.
            startTimer(150, true)
            orderModel!!.invoiceOrder()
        }
    }

    override fun updateInvoiceOrder(response: String) {
        // rstatus true hands the invoice to InvoiceOrderRunnable; an error with a code other than
        // 20001 stops the timer and shows the bill error; no error object, or code 20001, requests
        // the invoice again at once with no wait.
        var json: JSONObject = try { JSONObject(response) } catch (e: Exception) { JSONObject() }
        val error = try { json.optJSONObject("error") } catch (ex: Exception) { JSONObject() }
        if (json.optBoolean("rstatus")) { activity!!.runOnUiThread(InvoiceOrderRunnable(this, json)) }
        else if (error != null && error.optInt("code") != 20001) {
            activity!!.runOnUiThread {
                stopTimer()
                if (error.has("umessage")) {
                    showBillError(error.optString("umessage"))
                } else { showBillError("") }
            }
        } else { activity!!.runOnUiThread { orderModel!!.invoiceOrder() } }
    }

    private fun showBillPage(){
        // Shows the order-updated panel in its loading state: bill hidden, invoice_error panel
        // with its loading text shown and the failure text hidden, until the invoice reply
        // replaces it.
        activity!!.findViewById<RelativeLayout>(R.id.code_mobile_opt_wrap).setVisibility(View.GONE)
        activity!!.findViewById<RelativeLayout>(R.id.tap_start_wrap).setVisibility(View.GONE)
        activity!!.findViewById<RelativeLayout>(R.id.enter_mobile_wrap).setVisibility(View.GONE)
        activity!!.findViewById<RelativeLayout>(R.id.gg_keyboard).setVisibility(View.GONE)
        activity!!.findViewById<RelativeLayout>(R.id.enter_access_code_wrap).setVisibility(View.GONE)
        activity!!.findViewById<RelativeLayout>(R.id.thankyou_wrap).setVisibility(View.GONE)
        activity!!.findViewById<RelativeLayout>(R.id.link_sent_pg_wrap).setVisibility(View.GONE)
        activity!!.findViewById<RelativeLayout>(R.id.door_open_wrap).setVisibility(View.GONE)
        activity!!.findViewById<RelativeLayout>(R.id.order_updated_wrap).setVisibility(View.VISIBLE)
        activity!!.findViewById<RelativeLayout>(R.id.bill_wrap).setVisibility(View.GONE)
        activity!!.findViewById<RelativeLayout>(R.id.invoice_error).setVisibility(View.VISIBLE)
        activity!!.findViewById<TextView>(R.id.invoice_loading).setVisibility(View.VISIBLE)
        activity!!.findViewById<TextView>(R.id.invoice_failed_error_txt).setVisibility(View.GONE)
        activity?.findViewById<RelativeLayout>(R.id.error_page)?.visibility = View.GONE
    }



    fun showThankyouPage() {
        // Shows the thank-you panel and reloads a fresh fragment after 5 s; Handler() binds to the
        // calling thread's looper, so this must be called on a thread that has one, such as the UI
        // thread.
        activity!!.findViewById<RelativeLayout>(R.id.code_mobile_opt_wrap).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.tap_start_wrap).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.enter_mobile_wrap).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.gg_keyboard).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.enter_access_code_wrap).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.thankyou_wrap).visibility = View.VISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.link_sent_pg_wrap).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.door_open_wrap).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.order_updated_wrap).visibility = View.GONE
        activity?.findViewById<RelativeLayout>(R.id.error_page)?.visibility = View.GONE
        Handler().postDelayed({
            reloadFragment()
        }, 5000)
    }

    fun showBillError(msg: String) {
        activity!!.runOnUiThread {
            // Both error views reload the screen after 5 s, so an invoice error does not leave it stuck.
            if (tab_config.optBoolean("dunzo_spiral")) showSpiralError(msg) else ShowBillErrorTask(this, msg).run()
        }
    }

    override fun handleOrderStatusError() {
        // A failed status request is simply sent again through getOrderStatus.
        getOrderStatus()
    }

    override fun handleProcessOrderError() {
        // Counts against the six retries in retryProcessOrder.
        retryProcessOrder()
    }

    override fun handleInvoiceOrderError() {
        // Requests the invoice again on the UI thread; this callback has no retry limit of its
        // own.
        activity!!.runOnUiThread(){
            orderModel.invoiceOrder()
        }

    }

    override fun handleOtpError() {
        // Toast then reload, the same handling as a failed OTP reply.
        activity?.runOnUiThread {
            Toast.makeText(getContext(), "Error fetching details", Toast.LENGTH_SHORT).show()
            reloadFragment()
        }
    }

    override fun updateTabConfig(res: String?) {
        // Only a non-empty object replaces the config; it is saved, then read back, so tab_config
        // matches the stored text. A parse failure is reported to Sentry and the previous config
        // stays in force.
        try{
            var json = JSONObject(res)
            if(json.keys().hasNext()){
                sp.addString("tab_config",json.toString())
                tab_config = JSONObject(sp.getString("tab_config"))
            }
        }catch (e:Exception){
            Sentry.capture("tab_config_update failing")
        }
    }
    private fun accessCodeFailure(msg:String){
        // Routes an error to the order ID error view in spiral mode, else to the access code error
        // text.
        activity?.runOnUiThread{
            when (tab_config.optBoolean("dunzo_spiral")){
                true -> OrderIderrorView(msg)
                else-> showErrorAccessCode(msg)
            }
        }
    }
    override fun initAuthError() {
        activity?.runOnUiThread {
            reloadFragment()
        }
    }

    override fun handleAccessCodeDataError() {
        accessCodeFailure("Unable to verify code. Try again later")
    }

    override fun updateStatusCapture() {
        // Logs the success time with the IMEI, then uploads the log file off the UI thread; any
        // failure in either step is ignored.
        try{
            fh.appendLogs("STATUS_CAPTURE","IMEI^"+sp.getString("imei")+"|STATUS_CAPTURE_SUCCESS_AT^"+CommonUtil.getTimeStampinString())
            doAsync {
                try {
                    AppUtility.uploadFile(context!!)
                }catch (e: Exception){
                }
            }
        }catch (e:Exception){
            // no op
        }
    }

    override fun handleStatusCaptureError() {
        try{
            fh.appendLogs("STATUS_CAPTURE","IMEI^"+sp.getString("imei")+"|STATUS_CAPTURE_FAILED_AT^"+CommonUtil.getTimeStampinString())
        }catch (e:Exception){
            // no op
        }
    }

    override fun updatePiVerCheck(res: String?) {
        // Acts only while pi_idle_check is true. status must be the integer 1, a string "1" does
        // not match, and no update may have started; then the message and update kind are stored
        // and the update screen opens. Otherwise, and when the reply cannot be parsed, the camera
        // Pi is checked next: by its stored URL when camera_url is longer than one character, else
        // by looking up its IP first.
        try {
            if(sp.getBoolean("pi_idle_check")){
                var json = JSONObject(res)
                if (json.opt("status")==1 && !isUpdateStarted) {
                    isUpdateStarted = true
                    sp.addString("PI_update_msg", json.optString("message"))
                    sp.addString("which_upgrade", "pi_api_update")
                    setPIUpdateScreen()
                }else{
                    if(sp.getString("camera_url").length >1){
                        setupModel.cameraPiUpdateCheck()
                    }else{
                        setupModel.getCameraIpAddress()
                    }
                }
            }
        } catch (e: Exception) {
            if(sp.getBoolean("pi_idle_check")){
                if(sp.getString("camera_url").length >1){
                    setupModel.cameraPiUpdateCheck()
                }else{
                    setupModel.getCameraIpAddress()
                }
            }

            e.printStackTrace()
        }
    }

    override fun updateCameraPiVerCheck(res: String?) {
        // Same check for the camera Pi, storing camera_pi_update as the kind; nothing follows here
        // whatever the answer.
        try {
            if(sp.getBoolean("pi_idle_check")){
                var json = JSONObject(res)

                if (json.opt("status")==1 && !isUpdateStarted) {
                    isUpdateStarted = true
                    sp.addString("PI_update_msg", json.optString("message"))
                    sp.addString("which_upgrade", "camera_pi_update")
                    setPIUpdateScreen()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun handleCameraPiVerCheckError() {
        // Clearing camera_url makes the next Pi check look up the camera IP again instead of
        // reusing the old URL.
        sp.addString("camera_url", "")
    }

    override fun updateGetCameraIp(res: String?) {
        // Stores a camera IP only when the reply reports success, the kiosk is idle and the IP is
        // longer than one character; camera_url is then built from that IP with port 8100 and the
        // camera version check runs.
        try{
            val json = JSONObject(res)
            if (res!="" && json.getBoolean("success")) {
                if(sp.getBoolean("pi_idle_check")){
                    val ip = json.getString("camera_ip")
                    if(ip.length>1){
                        sp.addString("camera_ip", ip)
                        sp.addString("camera_url", "http://${ip}:8100")
                        setupModel.cameraPiUpdateCheck()
                    }
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    private fun handleDebugClick(isRefilling: Boolean , isCashCollected:Boolean){
        // Counts taps within 3000 ms of the first tap of the sequence, not the last. The first tap
        // sets the start with count 0, so taps at 0, 500, 1000, 1500 and 2000 ms reach 4, and a
        // ninth tap inside the window reaches 8; a tap after the window starts a new sequence.
        val millis = System.currentTimeMillis()
        if(startMillis != 0L && (millis - startMillis) <= 3000){
            debugclicks++
        }else{
            startMillis = millis
            debugclicks = 0
        }
        if(debugclicks==4 || debugclicks == 8){
            refillOperatorFlow(debugclicks,isRefilling,isCashCollected)
        }
    }


    private fun enterOrderIdView(){
        // Spiral-mode entry panel: shows the order ID field with focus and the keyboard, and
        // starts the idle ping timer just as showTaptoStart does for the other layout.
        imm!!.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
        activity!!.findViewById<RelativeLayout>(R.id.dunzo_order_id_wrap).visibility = View.VISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.vending_in_progress).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.vend_success).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.vend_fail).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.error_view).visibility = View.GONE
        activity?.findViewById<EditText>(R.id.dunzo_id_input)?.requestFocus()

        // A non-empty ID disables OK and requests the order data, answered in
        // updateGetAccessCodeData; empty input shows an error and leaves OK enabled.
        view!!.findViewById<Button>(R.id.dunzo_ok_btn).setOnClickListener {
            accessCode = view!!.findViewById<EditText>(R.id.dunzo_id_input).text.toString()
            when(validateOrderId(accessCode)){
                true -> otpModel.getAccessCodeOrderData(accessCode)
                else ->  OrderIderrorView("Enter a valid OrderID")
            }

        }
        pingTimer(true)
    }



    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun removeProgress() {

    }

    override fun showProgress(isCancelable: Boolean) {

    }

    override fun updateMachineId(res: Any) {

    }

    fun vendInProgressView() {
        activity?.runOnUiThread {
            // The panel change and the 120 s timeout are posted to the UI thread, while the
            // process order request below is sent at once from the calling thread without waiting
            // for them.
            imm?.hideSoftInputFromWindow(view!!.windowToken, 0)
            (activity!!.findViewById(R.id.dunzo_order_id_wrap) as RelativeLayout).visibility =
                View.GONE
            (activity!!.findViewById(R.id.vending_in_progress) as RelativeLayout).visibility =
                View.VISIBLE
            (activity!!.findViewById(R.id.vend_success) as RelativeLayout).visibility =
                View.GONE
            (activity!!.findViewById(R.id.vend_fail) as RelativeLayout).visibility =
                View.GONE
            (activity!!.findViewById(R.id.error_view) as RelativeLayout).visibility =
                View.GONE

            startTimer(120, true)
        }
        orderModel.sendProcessOrder()
    }

    fun vendSuccessView() {
        // Posts VendSuccessRunnable onto the UI thread.
        activity?.runOnUiThread(VendSuccessRunnable(this))
    }

    fun vendFailureView() {
        // Posts VendFailureRunnable onto the UI thread.
        activity?.runOnUiThread(VendFailureRunnable(this))
    }

    private fun OrderIderrorView(message: String) {
        // Posts OrderIdErrorRunnable with the message onto the UI thread; accessCodeFailure and
        // updateGetAccessCodeData route spiral-mode errors here.
        activity?.runOnUiThread(
            OrderIdErrorRunnable(this, message)
        )
    }

    //This function will reload the fragment after showing to error screen for 5 secs
    fun showSpiralError(heading: String) {
        (activity!!.findViewById(R.id.dunzo_order_id_wrap) as RelativeLayout).visibility =
            View.GONE
        (activity!!.findViewById(R.id.vending_in_progress) as RelativeLayout).visibility =
            View.GONE
        (activity!!.findViewById(R.id.vend_success) as RelativeLayout).visibility =
            View.GONE
        (activity!!.findViewById(R.id.vend_fail) as RelativeLayout).visibility =
            View.GONE
        activity?.let {
            it.findViewById<RelativeLayout>(R.id.error_view)?.visibility = View.VISIBLE
        }

        // An empty heading, as retryProcessOrder passes, keeps whatever heading the layout already
        // shows.
        if (heading.isNotEmpty()) {
            activity?.let {
                it.findViewById<TextView>(R.id.errorHeading)?.text = heading
            }
        }

        Handler().postDelayed({ reloadFragment() }, 5000)
    }

    // Stores a session id for a non-empty access code and disables the OK button
    private fun validateOrderId(txt: String): Boolean {
        // Empty input returns false without touching the button, so the user can type an ID and
        // press OK again.
        if (txt.isNotEmpty()) {
            val sessionId = txt + CommonUtil.getCurrentTimeWithoutColon()
            sp.addString("session_id", sessionId)
            view!!.findViewById<Button>(R.id.dunzo_ok_btn).backgroundTintList =
                ColorStateList.valueOf(Color.GRAY)
            view!!.findViewById<Button>(R.id.dunzo_ok_btn).isEnabled = false
            view!!.findViewById<Button>(R.id.dunzo_ok_btn).isClickable = false
            EventLogger.addEvent(context!!, Event.ACCESS_CODE_ENTERED, HashMap())
            return true
        }
        return false
    }

    /**
     * This and the callbacks after it take no action on this screen, so those model events change
     * nothing here.
     */
    override fun handleIvrError() {

    }

    override fun showAlertDialog(
        title: String, msg: String,
        jsonResponse: Any, isSuccess: Boolean
    ) {

    }

    override fun handleMPINOtpError() {

    }

    override fun updateRefillOtpResponse(response: JSONObject) {

    }

    override fun handleRefillOtpError() {

    }

    override fun updateIvrOtpResponse(res: JSONObject) {

    }

    override fun updateSubmitMPINResponse(response: JSONObject) {
    }

    override fun handleSubmitMPINError() {

    }

    override fun updateCheckServer(res: String?) {

    }

    override fun handleCheckServer() {

    }

    override fun handleCompleteOrderError() {

    }

    override fun updateCompleteOrder(response: String) {

    }

    override fun updateInitTransactionResponse(res: String?) {

    }

    override fun handleInitTransactionError() {

    }

    override fun handlePiVerCheckError() {

    }

    override fun updateStopCam() {

    }

    override fun handleGetCameraIpError() {

    }

    override fun updateMPINOtpResponse(response: JSONObject) {

    }

    override fun handleVipCardError() {

    }

    override fun handleTabConfigError() {

    }

    override fun updateVipCardResponse(res: String?) {

    }

    override fun handleNetworkError(error: String?) {

    }
}
