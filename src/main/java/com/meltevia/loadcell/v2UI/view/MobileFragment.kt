package com.meltevia.loadcell.v2UI.view

import android.app.AlertDialog
import android.content.Context
import android.net.wifi.WifiManager
import android.os.CountDownTimer
import android.support.v4.app.FragmentActivity
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import com.mapzen.speakerbox.Speakerbox
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.model.OtpModel
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.model.CamModel
import com.meltevia.loadcell.Settings.presenter.CamPresenter
import com.meltevia.loadcell.Setup.model.SetupModel
import com.meltevia.loadcell.Setup.presenter.SetupPresenter
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.AppUtility
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.order.OrderModel
import com.meltevia.loadcell.order.OrderPresenter
import com.meltevia.loadcell.v2UI.model.MobileModel
import com.meltevia.loadcell.v2UI.presenter.MobilePresenter
import com.meltevia.nueecore.Utils.services.FileHandler
import com.meltevia.nueecore.common.BaseFragment
import java.text.SimpleDateFormat
import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * Single screen that acts as the callback for all five models, passing itself to each one in
 * initVariables.
 */
class MobileFragment : BaseFragment(), MobilePresenter, OtpPresenter, SetupPresenter,OrderPresenter,CamPresenter {


    /**=====================================================================================
     * @MODELS - BACKEND DECLARATION STARTS
     *=====================================================================================**/
    private lateinit var mobileModel: MobileModel
    private lateinit var otpModel: OtpModel
    private lateinit var setupModel: SetupModel
    private lateinit var orderModel: OrderModel
    private lateinit var camModel: CamModel
    /**=====================================================================================
     *@MODELS - BACKEND DECLARATION END
     *=====================================================================================**/

    /**=====================================================================================
     *@VARIABLES
     *=====================================================================================**/
    lateinit var sp: SharedPreferenceHelper  //SharedPreference helper
    private var alert: AlertDialog.Builder? = null //Used to show popup
    private var ad: AlertDialog? = null
    private var isUpdateStarted = false
    private var setupTimer: CountDownTimer? = null
    private var exitCountDownTimer: CountDownTimer? = null
    lateinit var phone : String
    internal var orderStatusTimer : CountDownTimer? = null
    internal var pageTimer: CountDownTimer? = null
    private var doorPageTimer: CountDownTimer? = null
    private var startMillis: Long = 0
    private var timerforOrderStatus: Boolean = false
    private var setupTimerStopped = false
    private var accessCode = "0000"
    private var debugclicks = 0
    internal var accessTextWatcher: TextWatcher? = null
    internal var textWatcher: TextWatcher? = null
    private var imm: InputMethodManager? = null
    private var delay : Int = 3000
    lateinit var speakerbox: Speakerbox
    private var dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
    private var hourFormat: SimpleDateFormat = SimpleDateFormat("HH")
    private var processOrderRetryCount = 0
    private val onlyDateFormat = SimpleDateFormat("yyyy-MM-dd")
    private val fh = FileHandler()
    lateinit var tab_config :JSONObject
    lateinit var wifiManager: WifiManager
    /**=====================================================================================
     *@VARIABLES END
     *=====================================================================================**/



    //Override methods - starts
    override public fun setLayoutId(): Int {
        // setLayoutId runs before initVariables, so it also creates speakerbox, sp and tab_config;
        // initVariables reads tab_config without setting it.
        speakerbox = Speakerbox(activity!!.application)
        sp = SharedPreferenceHelper("Load_cell_data",context)
        // A missing or unparsable stored config falls back to an empty object, so optBoolean
        // returns false and the tap-to-start layout is chosen.
        tab_config = try{JSONObject(sp.getString("tab_config"))}catch (e:Exception){JSONObject()}
        if(tab_config.optBoolean("dunzo_spiral")){
            return R.layout.fragment_dunzo_spiral
        }
        return R.layout.fragment_v2_tap2start
    }

    override public fun initVariables(view: View) {
        // Every exception here is swallowed, so a failure partway leaves the later listeners and
        // background jobs unset with no error shown.
        try{
            activity!!.findViewById<View>(R.id.toolbar_wrap).visibility= View.GONE
            sp = SharedPreferenceHelper("Load_cell_data",context)
            mobileModel = MobileModel(view.context, this)
            otpModel = OtpModel(view.context,this)
            setupModel = SetupModel(view.context,this)
            orderModel = OrderModel(view.context,this)
            camModel = CamModel(view.context,this)
            resetPreferences()
            debugclicks = 0
            imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Same flag as in setLayoutId, so the listeners go on the views of the layout that was
            // inflated.
            if(tab_config.optBoolean("dunzo_spiral")){
                enterOrderIdView()
                // The entry screen passes true as the first argument; every other screen passes
                // false.
                activity!!.findViewById<RelativeLayout>(R.id.dunzo_order_id_wrap).setOnClickListener{
                    setDebugClickListener(true, true)
                }
                activity!!.findViewById<RelativeLayout>(R.id.vending_in_progress).setOnClickListener{
                    setDebugClickListener(false,true)
                }
                activity!!.findViewById<RelativeLayout>(R.id.vend_success).setOnClickListener{
                    setDebugClickListener(false,true)
                }
                activity!!.findViewById<RelativeLayout>(R.id.vend_fail).setOnClickListener{
                    setDebugClickListener(false,true)
                }
                activity!!.findViewById<RelativeLayout>(R.id.error_view).setOnClickListener{
                    setDebugClickListener(false,true)
                }

            }else {
                showTaptoStart()
                activity!!.findViewById<RelativeLayout>(R.id.code_mobile_opt_wrap).setOnClickListener{
                    setDebugClickListener(false,true)
                }
                activity!!.findViewById<RelativeLayout>(R.id.tap_start_wrap).setOnClickListener{
                    setDebugClickListener(true, true)
                }
                activity!!.findViewById<RelativeLayout>(R.id.thankyou_wrap).setOnClickListener{
                    setDebugClickListener(false,true)
                }
                activity!!.findViewById<RelativeLayout>(R.id.link_sent_pg_wrap).setOnClickListener{
                    setDebugClickListener(false,true)
                }
                activity!!.findViewById<RelativeLayout>(R.id.order_updated_wrap).setOnClickListener{
                    setDebugClickListener(false,true)
                }
                activity!!.findViewById<RelativeLayout>(R.id.door_open_wrap).setOnClickListener{
                    setDebugClickListener(false,true)
                }
                activity!!.findViewById<RelativeLayout>(R.id.error_page).setOnClickListener{
                    setDebugClickListener(false,true)
                }
            }
            // Runs off the main thread, so the surrounding try does not cover it; context!! is
            // read when the job runs, not when it is queued.
            doAsync {
                AppUtility.uploadFile(context!!)
            }

            // A separate job, so stopping the camera does not wait for the upload, and the two may
            // finish in either order.
            doAsync {
                setupModel.stopCamera()
            }
        }catch (e:Exception){

        }
    }

    /**
     * Replaces the screen with a fresh instance, which runs setLayoutId and initVariables again
     * and so resets its state.
     */
    internal fun reloadFragment(){
        try{
            // Does nothing once detached; the change is posted to the UI thread so callers on
            // background threads can use it.
            if(activity!=null) {
                activity!!.runOnUiThread {
                    (activity!! as MainActivity).changeFragment(MobileFragment(), false,false,false)
                }
            }

        }catch (e:Exception){
            // Any failure during the reload falls back to the setup screen.
            activity!!.runOnUiThread {
                (activity!! as MainActivity).changeFragment(SetupFragment(), false, false, false)
            }

        }
    }


}
