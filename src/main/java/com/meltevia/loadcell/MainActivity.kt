/*
 * Hosts the kiosk's only full-screen activity. It swaps screens into the container view, shows an
 * offline error screen, and turns payment and order network replies into shared preference values
 * that other screens read. initVariables builds the payment and order models with this activity as
 * their presenter; request methods run off the UI thread, and the update callbacks parse the JSON
 * and store keys such as wallet_balance, user_lp_eligibility or order_id. The lifecycle methods
 * start or stop AutoStartService through the service_started, forceClosed and app_status flags.
 * Hidden tap gestures open a pin dialog that leads to system settings.
 */
package com.meltevia.loadcell

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.CountDownTimer
import android.os.Handler
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Door.view.ProposedItemBillingFragment
import com.meltevia.loadcell.Home.HomeFragment
import com.meltevia.loadcell.Otp.view.MpinFragment
import com.meltevia.loadcell.Otp.view.MpinSetupFragment
import com.meltevia.loadcell.Otp.view.OtpFragment
import com.meltevia.loadcell.Otp.view.ResetMpinOtpFragment
import com.meltevia.loadcell.Otp.view.ResetMpinSetupFragment
import com.meltevia.loadcell.Payment.model.PaymentModel
import com.meltevia.loadcell.Payment.model.PaytmModel
import com.meltevia.loadcell.Payment.presenter.PaymentPresenter
import com.meltevia.loadcell.Payment.presenter.PaytmPresenter
import com.meltevia.loadcell.Payment.view.CardFragment
import com.meltevia.loadcell.Payment.view.PaymentList
import com.meltevia.loadcell.Payment.view.UpiFragment
import com.meltevia.loadcell.Settings.view.AppCheckFragment
import com.meltevia.loadcell.Settings.view.CalibrateFragment
import com.meltevia.loadcell.Settings.view.ConfigureImeiFragment
import com.meltevia.loadcell.Settings.view.DoorActionFragment
import com.meltevia.loadcell.Settings.view.PiUpdateFragment
import com.meltevia.loadcell.Settings.view.RefillPhoneFragment
import com.meltevia.loadcell.Settings.view.RefillSlotFragment
import com.meltevia.loadcell.Settings.view.SettingsDoorFragment
import com.meltevia.loadcell.Settings.view.TareFragment
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.AutoStartService
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.MDNSHelper
import com.meltevia.loadcell.Utils.MyExceptionHandler
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.order.OrderModel
import com.meltevia.loadcell.order.OrderPresenter
import com.meltevia.loadcell.product.view.CartFragment
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.loadcell.product.view.ProductListFragment
import com.meltevia.loadcell.v2UI.view.MobileFragment
import com.meltevia.nueecore.callbacks.FragmentCallbacks
import com.meltevia.nueecore.common.BaseActivity
import com.meltevia.nueecore.common.BaseFragment
import com.razorpay.Checkout

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves as the presenter for PaytmModel, PaymentModel and OrderModel. Replies come back through
 * the overridden callbacks, and only the wallet, lazy-pay, stored-card and init-transaction
 * callbacks act on them.
 */
class MainActivity : BaseActivity(), FragmentCallbacks, PaytmPresenter,
    PaymentPresenter,
    OrderPresenter {
    /**
     * The three models are created in initVariables, so touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var paytmModel: PaytmModel
    lateinit var paymentModel: PaymentModel
    lateinit var orderModel: OrderModel
    private var co: Checkout? = null
    /**
     * A preference store named Load_cell_data. Nearly all state shared between the callbacks, the
     * lifecycle methods and other screens passes through its keys.
     */
    lateinit var sp: SharedPreferenceHelper
    internal var imm: InputMethodManager? = null
    /**
     * Start of the current toolbar tap window in epoch milliseconds; 0 means no window is open.
     * openSetting resets it.
     */
    private var startMillis: Long = 0
    /**
     * Taps counted after the first one inside the toolbar window; openSetting resets it to 0.
     */
    private var debugclicks = 0
    internal var intent: Intent? = null
    /**
     * The settings pin dialog that is showing, kept so the exit timer can cancel it.
     */
    private var ad: AlertDialog? = null
    internal var countDownTimer: CountDownTimer? = null
    /**
     * Closes the pin dialog after 15 seconds; stopExitTimer cancels it and clears it.
     */
    private var exitCountDownTimer: CountDownTimer? = null

    /**
     * requestWindowFeature only works before any content view is set, so the title bar is removed
     * and the full-screen flag is set here, just before the layout id is handed back.
     */
    override fun setLayoutId(): Int {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        return R.layout.activity_main
    }

    /**
     * The handler installed here becomes the default for every thread in the process. Each
     * creation also resets the session flags: app_status is false while the activity is in front
     * and is set to true by onPause and onDestroy, and forceClosed is false, so leaving the app
     * starts the service again.
     */
    override fun initVariables() {
        isOnMain = true
        Thread.setDefaultUncaughtExceptionHandler(
            MyExceptionHandler(
                this
            )
        )
        paytmModel = PaytmModel(applicationContext, this)
        paymentModel = PaymentModel(applicationContext, this)
        orderModel = OrderModel(applicationContext, this)
        sp = SharedPreferenceHelper("Load_cell_data", applicationContext)
        imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        sp.addBoolean("forceClosed", false)
        sp.addBoolean("app_status", false)
        sp.addString("refill_agent_phone","");
        sp.addBoolean("rp_frag", false)
        sp.addBoolean("service_started", false)
        sp.addBoolean("start_imei_timer", false)
    }

    /**
     * Replaces the content container with the offline screen. The tap counters are locals captured
     * by the two listeners below, so each call starts them from zero. Both listeners share
     * firstClickMillis, so a tap on the text within 5 s of a tap on the image counts toward
     * reconfigureClicks instead of opening a new window.
     */
    fun showError() {
        error_container.visibility =
            View.VISIBLE
        container.visibility = View.GONE
        var imageClicks = 0
        var reconfigureClicks = 0
        var firstClickMillis: Long = 0

        if (error_img != null) {
            error_img.visibility = View.VISIBLE
        }
        if (error_text1 != null) {
            error_text1.visibility = View.VISIBLE
        }
        if (error_text2 != null) {
            error_text2.visibility = View.VISIBLE
        }
        if (error_tryagain != null) {
            error_tryagain.visibility = View.VISIBLE
        }
        if (error_timer != null) {
            error_timer.visibility = View.VISIBLE
        }
        if (error_img != null) {
            error_img.background = resources.getDrawable(R.drawable.empty_verification_failed, null)
        }
        if (error_text1 != null) {
            error_text1.text = "Machine is offline"
        }
        if (error_text2 != null) {
            error_text2.text = ""
        }
        if (error_tryagain != null) {
            error_tryagain.text = "Try again"
        }
        if (error_timer != null) {
            error_timer.text = ""
        }
        if (error_timer != null) {
            error_timer.textSize = resources.getDimension(R.dimen._12sdp)
        }
        if (error_img != null) {
            // Taps at 0, 1, 2, 3 and 4 s give counts 0, 1, 2, 3 and 4, so the fifth tap opens the
            // pin dialog. A sixth tap in the same window makes the count 5 and does not open it
            // again; a tap more than 5 s after the first restarts the count at 0.
            error_img.setOnClickListener {
                val currentTimeMillis = System.currentTimeMillis()

                //If multiple clicks happen with in 5 seconds,its count is increased else make first click as current time.
                if (firstClickMillis == 0L || (currentTimeMillis - firstClickMillis) > 5000) {
                    firstClickMillis = currentTimeMillis
                    imageClicks = 0
                } else {
                    imageClicks++
                }
                //If four clicks happened, then show settings pop up screen
                if (imageClicks == 4) {
                    openSetting()
                }
            }
        }

        if (error_text1 != null) {
            // Uses the same five-tap rule as the image, but opens ConfigureImeiFragment directly,
            // without the pin dialog, and hides the error screen.
            error_text1.setOnClickListener {
                val currentTimeMillis = System.currentTimeMillis()
                //If multiple clicks happen with in 5 seconds,its count is increased else make first click as current time.
                if (firstClickMillis == 0L || currentTimeMillis - firstClickMillis > 5000) {
                    firstClickMillis = currentTimeMillis
                    reconfigureClicks = 0
                } else {
                    reconfigureClicks++
                }

                if (reconfigureClicks == 4) {
                    changeFragment(ConfigureImeiFragment(), true, false, false)
                }
            }
        }
    }

    /**
     * Undoes showError by hiding the error container and showing the content container again. Each
     * view is null-checked, so the call is harmless before the layout is inflated.
     */
    fun hideError() {
        if (error_container != null) {
            error_container.visibility = View.GONE
        }
        if (container != null) {
            container.visibility = View.VISIBLE
        }
    }

    fun showBackBtn() {
        if (back_btn_layout != null) {
            back_btn_layout.visibility = View.VISIBLE
        }
        if (back_btn != null) {
            back_btn.visibility = View.VISIBLE
        }
    }

    /**
     * Only the layout is hidden. back_btn keeps whatever visibility showBackBtn gave it, so it
     * shows again as soon as the layout is made visible.
     */
    fun hideBackBtn() {
        if (back_btn_layout != null) {
            back_btn_layout.visibility = View.GONE
        }
    }

    fun hideLogo() {
        if (logo != null) {
            logo.visibility = View.GONE
        }
    }




    /**
     * The counters are fields, so a window opened by an earlier tap carries across calls, and
     * openSetting resets them. The window is fixed from its first tap rather than sliding: taps at
     * 0, 1, 2, 2.5 and 2.9 s open the dialog, while a tap at 3.1 s starts a new window with a
     * count of 0.
     */
    fun setToolbarSetting() {
        if (toolbar_heading != null) {
            toolbar_heading.setOnClickListener {
                val currentTimeMillis = System.currentTimeMillis()
                // Five clicks within 3 seconds open the settings pop up
                if (startMillis == 0L || (currentTimeMillis - startMillis) > 3000) {
                    startMillis = currentTimeMillis
                    debugclicks = 0
                } else {
                    debugclicks++
                }

                if (debugclicks == 4) {
                    openSetting()
                }
            }
        }
    }

    /**
     * The session id is the user string followed directly by the current time text, with no
     * separator. It is saved before the order request is made, and the order callbacks further
     * down record the outcome.
     */
    fun initTransaction(user: String) {
        val sessionId: String = user + CommonUtil.getCurrentTimeWithoutColon()
        sp.addString("session_id", sessionId)
        orderModel.initTransaction()
    }

    /**
     * Sends the saved phone number and IMEI on a background thread through Anko doAsync. An
     * exception is only printed, so a failed request leaves the stored wallet values unchanged.
     */
    fun getWalletBalance() {
        doAsync {
            try {
                val obj = JSONObject()
                obj.put("mobile", sp.getString("user_phone"))
                obj.put("imei", sp.getString("imei"))
                paymentModel.getWalletBalance(obj)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Both keys are cleared before the result is checked, so a failed status or an unparseable
     * reply leaves them empty instead of stale. Only a reply whose status is true and that has
     * data stores total_balance and post_paid_threshold; either field falls back to an empty
     * string when it is missing.
     */
    override fun updateGetWalletAmtResponse(res: String) {
        var jsonRes: JSONObject? = null
        try {
            jsonRes = JSONObject(res)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        sp.addString("wallet_balance", "")
        sp.addString("post_paid_threshold", "")
        if (jsonRes != null) {
            if (jsonRes.optBoolean("status") && jsonRes.has("data")) {
                val dataJson = jsonRes.optJSONObject("data")
                val walletBal = dataJson.optString("total_balance", "")
                sp.addString("wallet_balance", walletBal)
                val postPaidThreshold = dataJson.optString("post_paid_threshold", "")
                sp.addString("post_paid_threshold", postPaidThreshold)
            }
        }
    }

    /**
     * The request body is a one-element array, [{mobile, amount}]. user_lp_eligibility is emptied
     * before the request, so readers see an empty value until updateLpEligibilty writes a result.
     */
    fun checkLpEligibility(amount: String) {
        doAsync {
            try {
                val requestBody = JSONArray()
                val obj = JSONObject()
                obj.put("mobile", sp.getString("user_phone"))
                obj.put("amount", amount)
                requestBody.put(obj)
                sp.addString("user_lp_eligibility", "")
                paymentModel.lazyPayEligibility(requestBody)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * stored_cards is emptied before the request so that cards from an earlier user are not shown
     * while the answer is pending.
     */
    fun getStoredCards() {
        doAsync {
            try {
                sp.addString("stored_cards", "")
                paymentModel.getStoredCards(sp.getString("user_phone"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * status true with type "repeat" stores "repeat" and type "new" stores "new", compared without
     * regard to case. Any other type writes nothing, which leaves the empty value set by
     * checkLpEligibility. A false status or an unparseable reply stores "not_eligible".
     */
    override fun updateLpEligibilty(res: String) {
        var jsonRes: JSONObject? = null
        try {
            jsonRes = JSONObject(res)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (jsonRes != null) {
            if (jsonRes.getBoolean("status")) {
                if (jsonRes.getString("type").equals("repeat", ignoreCase = true)) {
                    sp.addString("user_lp_eligibility", "repeat")
                } else if (jsonRes.getString("type").equals("new", ignoreCase = true)) {
                    sp.addString("user_lp_eligibility", "new")
                }
            } else {
                sp.addString("user_lp_eligibility", "not_eligible")
            }
        } else {
            sp.addString("user_lp_eligibility", "not_eligible")
        }
    }

    /**
     * On success, cards_eligibility becomes the text "true" and the stored_cards array is saved as
     * JSON text. A null or unparseable reply fails in the caught constructor and falls through to
     * "not_eligible", the same as a false success flag.
     */
    override fun updateGetStoredCards(res: String?) {
        var jsonRes: JSONObject? = null
        try {
            jsonRes = JSONObject(res)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (jsonRes != null) {
            if (jsonRes.getBoolean("success")) {
                val storedCards = jsonRes.getJSONArray("stored_cards")
                sp.addString("cards_eligibility", "true")
                sp.addString("stored_cards", storedCards.toString())
            } else {
                sp.addString("cards_eligibility", "not_eligible")
            }
        } else {
            sp.addString("cards_eligibility", "not_eligible")
        }
    }

    /**
     * Marks the app as in the background and starts AutoStartService unless the exit pin set
     * forceClosed or the service is already running. Everything sits in one try block, so a
     * failure in the receiver, lock or keyboard steps still reaches super.onDestroy.
     */
    override fun onDestroy() {
        try {
            sp.addBoolean("app_status", true)
            if (!sp.getBoolean("forceClosed")) {
                if (!sp.getBoolean("service_started")) {
                    val startServiceIntent = Intent(this@MainActivity, AutoStartService::class.java)
                    startService(startServiceIntent)
                }
            }
            unRegisterNetworkReceiver()
            MyApplication.instance.stopLock(
                this
            )
            if (imm != null) {
                imm!!.hideSoftInputFromWindow(
                    currentFocus?.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onDestroy()
    }

    /**
     * Does the same work as onDestroy, so whichever runs first starts the service, and the try
     * block makes sure super.onPause is always called.
     */
    override fun onPause() {
        try {
            if (!sp.getBoolean("forceClosed")) {
                // service_started, which the service sets when its countdown starts, keeps it from
                // being started again when onPause and onDestroy both run. onResume clears the flag
                // and stops the service.
                if (!sp.getBoolean("service_started")) {
                    val startServiceIntent =
                        Intent(this@MainActivity, AutoStartService::class.java)
                    startService(startServiceIntent)
                }
            }
            sp.addBoolean("app_status", true)
            if (imm != null) {
                imm!!.hideSoftInputFromWindow(
                    currentFocus?.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )
            }
            unRegisterNetworkReceiver()
            MyApplication.instance.stopLock(
                this
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onPause()
    }

    /**
     * The override does not call super, so the back key neither pops screens nor closes the
     * activity.
     */
    override fun onBackPressed() {

    }

    /**
     * Reverses onPause: it clears service_started, stops the service, marks the app as in front,
     * resets and preloads Razorpay Checkout, re-registers the network receiver and starts the mDNS
     * helper. The lock starts about 100 ms later on this thread's looper.
     */
    override fun onResume() {
        super.onResume()
        try {
            sp.addBoolean("service_started", false)
            val stopServiceIntent = Intent(this@MainActivity, AutoStartService::class.java)
            stopService(stopServiceIntent)
            isOnMain = true
            sp.addBoolean("app_status", false)
            Checkout.clearUserData(applicationContext)
            Checkout.preload(applicationContext)
            registerNetworkReceiver()
            MDNSHelper.init(
                applicationContext
            )
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    MyApplication.instance.startLock(
                        this@MainActivity
                    )
                }
            }, 100)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // This runs outside the try block, so every return to the foreground restarts at
        // SetupFragment, even if one of the steps above failed.
        changeFragment(SetupFragment(), false, false, false)

    }

    /**
     * Listens for connectivity broadcasts; a registration failure is printed and otherwise
     * ignored.
     */
    fun registerNetworkReceiver() {
        try {
            registerReceiver(wifiReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * unregisterReceiver throws when the receiver is not registered. Swallowing that lets onPause
     * and onDestroy both call this in turn.
     */
    fun unRegisterNetworkReceiver() {
        try {
            unregisterReceiver(wifiReceiver)
        } catch (e: Exception) {
        }

    }

    /**
     * A null name returns false at once; otherwise the name must exactly match the process name of
     * an entry from the running app processes list.
     */
    fun isNamedProcessRunning(procName: String?): Boolean {
        if (procName == null)
            return false

        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        for (process in manager.getRunningAppProcesses()) {
            if (procName == process.processName) {
                return true
            }
        }
        return false
    }

    private var isOnMain: Boolean = true
    /**
     * Network changes are acted on only while MobileFragment or RefillPhoneFragment is the visible
     * screen; on every other screen they are ignored.
     */
    val wifiReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (getVisibleFragment() is MobileFragment) {
                checkConnectivity()
            } else if (getVisibleFragment() is RefillPhoneFragment) {
                checkConnectivity()
            }
        }
    }

    /**
     * Returns the first visible fragment in the fragment manager's list order, or null when the
     * list is empty or nothing is visible.
     */
    fun getVisibleFragment(): Fragment? {
        val fragmentManager: FragmentManager = supportFragmentManager
        val fragmentList = fragmentManager.getFragments()
        if (fragmentList != null && fragmentList.isNotEmpty()) {
            for (f in fragmentList) {
                if (f != null && f.isVisible()) return f
            }
        }
        return null
    }

    /**
     * Walks the fragments in list order and logs a FRAGMENT_NAME event for each non-null one, up
     * to and including the first visible fragment, which it returns. The type checks run in order
     * with BaseFragment last, so the more specific names win, and any other type is logged as
     * UnknownFragment.
     */
    fun getObsoleteVisibleFragment(): Fragment? {
        val fragmentManager: FragmentManager = supportFragmentManager
        val fragmentList =
            fragmentManager.getFragments()
        if (fragmentList != null && !fragmentList.isEmpty()) {
            for (f in fragmentList) {
                if (f != null) {
                    var text = "UnknownFragment"
                    if (f is SettingsDoorFragment) {
                        text = "SettingsDoorFragment"
                    } else if (f is PiUpdateFragment) {
                        text = "PiUpdateFragment"
                    } else if (f is AppCheckFragment) {
                        text = "AppCheckFragment"
                    } else if (f is TareFragment) {
                        text = "TareFragment"
                    } else if (f is RefillPhoneFragment) {
                        text = "RefillPhoneFragment"
                    } else if (f is DoorActionFragment) {
                        text = "DoorActionFragment"
                    } else if (f is ConfigureImeiFragment) {
                        text = "ConfigureImeiFragment"
                    } else if (f is RefillSlotFragment) {
                        text = "RefillSlotFragment"
                    } else if (f is CalibrateFragment) {
                        text = "CalibrateFragment"
                    } else if (f is HomeFragment) {
                        text = "HomeFragment"
                    } else if (f is MpinSetupFragment) {
                        text = "MpinSetupFragment"
                    } else if (f is OtpFragment) {
                        text = "OtpFragment"
                    } else if (f is MpinFragment) {
                        text = "MpinFragment"
                    } else if (f is ResetMpinOtpFragment) {
                        text = "ResetMpinOtpFragment"
                    } else if (f is ResetMpinSetupFragment) {
                        text = "ResetMpinSetupFragment"
                    } else if (f is CardFragment) {
                        text = "CardFragment"
                    } else if (f is UpiFragment) {
                        text = "UpiFragment"
                    } else if (f is SetupFragment) {
                        text = "SetupFragment"
                    } else if (f is ProductListFragment) {
                        text = "ProductListFragment"
                    } else if (f is PickProductFragment) {
                        text = "PickProductFragment"
                    } else if (f is CartFragment) {
                        text = "CartFragment"
                    } else if (f is ProposedItemBillingFragment) {
                        text = "ProposedItemBillingFragment"
                    } else if (f is BaseFragment) {
                        text = "BaseFragment"
                    }
                    val dataMap = HashMap<String, String?>()

                    dataMap["FN"] = text
                    EventLogger.addEvent(applicationContext!!, Event.FRAGMENT_NAME, dataMap)
                }
                if (f != null && f.isVisible()) return f
            }
        }
        return null
    }

    /**
     * Only an enabled Wi-Fi radio together with an active network of Wi-Fi type leads back to
     * SetupFragment. For example, Wi-Fi switched on while mobile data carries the traffic still
     * shows the error screen. On error the countdown text is hidden, the soft keyboard is toggled,
     * and Try again retries through SetupFragment.
     */
    fun checkConnectivity() {
        val cm =
            baseContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetwork = cm.activeNetworkInfo
        val wifiManager =
            applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        if (wifiManager.isWifiEnabled && activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                changeFragment(SetupFragment(), true, false, false)
            } else {
                showError()
                error_timer.visibility = View.GONE
                imm!!.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0)
                error_tryagain.setOnClickListener { changeFragment(SetupFragment(), true, false, false) }
            }
        } else {
            showError()
            error_timer.visibility = View.GONE
            imm!!.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0)
            error_tryagain.setOnClickListener { changeFragment(SetupFragment(), true, false, false) }

        }
    }

    /**
     * Asks for the exit code and opens the system settings when it matches
     */
    fun openSetting() {
        // Resets the toolbar gesture so the next five-tap sequence starts from the beginning.
        debugclicks = 0
        startMillis = 0
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Enter settings pin")
        // An empty tab_config is replaced by "{}", so a device with no saved config uses the
        // built-in pin on the next line.
        val tabConfig = JSONObject(sp.getString("tab_config").ifEmpty { "{}" })
        // When the config has an exit_code key, its value is the pin; otherwise the built-in
        // default is used.
        val passToExit = if (tabConfig.has("exit_code")) tabConfig.optString("exit_code") else "1848"
        val input = EditText(this)
        // Shows a numeric keypad and masks the digits as they are typed.
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        builder.setView(input)
        // The dialog cannot be cancelled, so only its two buttons or the 15-second timer close it.
        builder.setCancelable(false)
        builder.setPositiveButton("Ok", DialogInterface.OnClickListener { di, i ->
            stopExitTimer()
            // A correct pin sets forceClosed, so neither onPause nor onDestroy restarts the
            // service, then stops the lock and opens system settings. A wrong pin only shows a
            // toast, and the dialog still closes.
            if (input.text.toString() == passToExit) {
                sp.addBoolean("forceClosed", true)
                try {
                    MyApplication.getInstance().stopLock(this@MainActivity)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                startActivity(Intent(Settings.ACTION_SETTINGS))

            } else {
                Toast.makeText(this, "Invalid code", Toast.LENGTH_SHORT).show()
            }
        })
        builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { di, i -> stopExitTimer() })
        // The dialog is kept in ad before the timer starts, so onFinish has something to cancel.
        ad = builder.show()
        startExitPopUpTimer()
    }

    /**
     * Starts timer and cancels the popup after 15 seconds
     */
    fun startExitPopUpTimer() {
        // The timer runs for 15,000 ms with 1,000 ms ticks that do nothing, and only onFinish
        // acts.
        exitCountDownTimer = object : CountDownTimer(15000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                if (ad != null) ad!!.cancel()
            }
        }.start()
    }

    /**
     * Stops the popup timer
     */
    fun stopExitTimer() {
        if (exitCountDownTimer != null) exitCountDownTimer!!.cancel()
        exitCountDownTimer = null
    }


    /**
     * Posts the work to the UI thread, so callers such as background callbacks can use it. The
     * error and back-button flags are applied before fragmentReplace swaps the screen; for
     * example, (true, false, false) hides the error screen and leaves the back button as it is.
     */
    fun changeFragment(fragment: Fragment, hideError: Boolean, showbackBtn: Boolean, hidebackBtn: Boolean) {
        runOnUiThread {
            if (hideError)
                hideError()
            if (showbackBtn)
                showBackBtn()
            if (hidebackBtn)
                hideBackBtn()
            fragmentReplace(fragment)
        }
    }

    /**
     * Records that the user touched ProductListFragment, CartFragment or PaymentList by setting a
     * preference key named after that screen's class. It only ever sets the key to true, and the
     * event is always passed on to super, so normal touch handling is unchanged.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        if (event!!.action == MotionEvent.ACTION_SCROLL
            || event.action == MotionEvent.ACTION_BUTTON_PRESS
            || event.action == MotionEvent.ACTION_UP
            || event.action == MotionEvent.ACTION_MOVE
            || event.action == MotionEvent.ACTION_DOWN) {
            val fragment = getCurrentFragment(R.id.container)
            if (fragment is ProductListFragment) {
                sp.addBoolean("ProductListFragment", true)
            } else if (fragment is CartFragment) {
                sp.addBoolean("CartFragment", true)
            }else if (fragment is PaymentList) {
                sp.addBoolean("PaymentList", true)
            }
        }
        return super.dispatchTouchEvent(event)
    }

    override fun handleNetworkError() {

    }

    override fun updateProcessOrderResponse(res: String?) {

    }

    override fun handleProcessOrderError() {

    }

    override fun updateCompleteOrder(response: String) {

    }

    override fun handleCompleteOrderError() {

    }

    /**
     * A true rstatus stores the same order_id under both order_id and old_order_id, and stores
     * door_size, the gateway list (empty when the key is absent) and the door ids. The door ids
     * are joined with no separator, so ["3","7"] becomes "37". A false rstatus or an unparseable
     * reply writes nothing, which leaves earlier values in place.
     */
    override fun updateInitTransactionResponse(response: String?) {
        var jsonRes: JSONObject? = null
        var door_id = ""
        try {
            jsonRes = JSONObject(response)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (jsonRes != null) {
            if (jsonRes.optBoolean("rstatus")) {
                val orderId = jsonRes.optString("order_id")
                sp.addString("order_id", orderId)
                val doorSize = jsonRes.optString("door_size")
                sp.addString("doorSize", doorSize)
                val oldorderId = jsonRes.optString("order_id")
                sp.addString("old_order_id", oldorderId)
                if (jsonRes.has("active_payment_gateways")) {
                    val activePayGateways = jsonRes.optString("active_payment_gateways")
                    sp.addString("active_payment_gateway", activePayGateways)
                } else {
                    sp.addString("active_payment_gateway", "")
                }
                val active_doors = jsonRes.optJSONArray("active_doors")
                if (active_doors.length() > 0) {
                    val len = active_doors.length()
                    for (i in 0 until len) {
                        door_id += active_doors.getString(i)
                    }
                }
                sp.addString("door_id", door_id)
                sp.addBoolean("initTxn", true)
            }
        }
    }

    /**
     * Clears the order ids and marks the transaction as not started, so other screens do not reuse
     * a previous order.
     */
    override fun handleInitTransactionError() {
        sp.addBoolean("initTxn", false)
        sp.addString("order_id", "")
        sp.addString("old_order_id", "")
    }

    override fun updateQr(res: String?) {

    }

    override fun handleQrError(s: String) {

    }

    override fun updateStatus(res: String?) {

    }

    override fun handleStatusError(s: String) {

    }

    override fun updateLpDebitAmt(res: String?) {

    }

    override fun handleLpDebitAmtError() {

    }

    override fun updateSendPaymentResponse(res: String) {

    }

    override fun handleProcessPaymentError() {

    }

    override fun updateLpInitiate(res: String?) {

    }

    override fun updateProcessPaymentResponse(res: String?) {

    }

    override fun updateCompletePaymentResponse(res: String?) {

    }

    override fun updateOrderStatusResponse(res: String?) {

    }

    override fun handleOrderStatusError() {

    }

    override fun updateGetPaymentStatus(res: String?) {

    }

    override fun getUpiQRResponse(res: String?) {

    }

    override fun getUpiRefundResponse(res: String?) {

    }

    override fun getUpiStatus(res: String?) {

    }

    override fun handleUpiRefundError(res: String?) {

    }

    override fun handleUpiStatusError(s: String) {

    }

    override fun handlUpiQRError(s: String) {

    }

    override fun updateInvoiceOrder(response: String) {

    }

    override fun handleInvoiceOrderError() {

    }

    override fun showProgress(isCancelable: Boolean) {

    }

    override fun removeProgress() {

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse:Any, isSuccess:Boolean) {

    }
}
