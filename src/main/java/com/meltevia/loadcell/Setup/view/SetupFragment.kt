/*
 * Drives the startup screen: it hides the system bars, reaches the machine's HTTP service on port
 * 5000, configures the app from its reply and opens a landing screen. connect pings the stored
 * pi_ip_address directly or goes through connectIp, which counts attempts in reconnect_count and
 * then scans the local subnet. A good ping leads to getMachineId, then updateMachineId, optionally
 * checkServer, then getTabConfig and updateTabConfig. Failures show the activity's error panel and
 * start connectTimer, whose finish calls connect again. Steps share state through the
 * "Load_cell_data" preference store and the mDNSquery flag.
 */
package com.meltevia.loadcell.Setup.view

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.CountDownTimer
import android.text.format.Formatter
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.MyApplication
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.model.AppCheckModel
import com.meltevia.loadcell.Settings.presenter.AppCheckPresenter
import com.meltevia.loadcell.Settings.view.ConfigureImeiFragment
import com.meltevia.loadcell.Settings.view.RefillPhoneFragment
import com.meltevia.loadcell.Setup.model.SetupModel
import com.meltevia.loadcell.Setup.presenter.SetupPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.MDNSHelper
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.view.ProductListFragment
import com.meltevia.loadcell.v2UI.view.MobileFragment
import com.meltevia.nueecore.Utils.services.FileHandler
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.jetbrains.anko.doAsync
import org.json.JSONObject
import timber.log.Timber
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

class SetupFragment : BaseFragment(), SetupPresenter , AppCheckPresenter {
    /**
     * Created in initVariables and used only to report the app version once a matching IMEI reply
     * arrives.
     */
    internal lateinit var appCheckModel: AppCheckModel
    /**
     * Returns null, so no base view presenter is attached; results come back through the
     * SetupPresenter and AppCheckPresenter callbacks below.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_setup
    }

    /**
     * Issues the machine-id, server-check and tab-config requests, whose replies return through
     * updateMachineId, updateCheckServer, updateTabConfig and their error callbacks.
     */
    internal lateinit var setupModel: SetupModel
    /**
     * Keys such as imei, pi_ip_address, reconnect_count and tab_config carry state between the
     * steps and across app restarts.
     */
    lateinit var sp: SharedPreferenceHelper
    /**
     * The 60-second retry countdown. It is started only after an error is shown, calls connect
     * when it finishes, and is cancelled when configuration succeeds or the view goes away.
     */
    internal var connectTimer: CountDownTimer? = null
    internal var errorTimer: CountDownTimer? = null
    /**
     * True only while the ping chosen directly by connect is in flight; connectToMachine uses it
     * to fall back once to connectIp instead of showing an error.
     */
    private var mDNSquery = false
    /**
     * Every ping fails after 5 seconds without connecting, writing or reading, so a silent host
     * holds a background thread for a bounded time.
     */
    private val client = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build()

    /**
     * Time of the first tap in the current debug tap sequence; 0 means no sequence has started
     * yet.
     */
    private var startMillis: Long = 0
    private var debugclicks: Int = 0
    private lateinit var imm: InputMethodManager
    /**
     * Both formats use the device's default time zone, so the hour checked in onTick is local
     * time.
     */
    private var hourFormat = SimpleDateFormat("HH")
    private val onlyDateFormat = SimpleDateFormat("yyyy-MM-dd")

    /**
     * sp is built before anything reads it, and connect runs last so that the UI, models and timer
     * exist before the first attempt.
     */
    override fun initVariables(view: View) {

        // Immersive sticky mode hides the status and navigation bars; a swipe shows them only
        // briefly.
        activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        activity?.findViewById<View>(R.id.toolbar_wrap)?.visibility = View.GONE

        sp = SharedPreferenceHelper("Load_cell_data", context)
        sp.addString("PAGE", "SETUP")
        // Builds the local host name from the stored IMEI, e.g. "ABC123" gives "ABC123.local"; an
        // empty IMEI leaves domain as it was.
        if(sp.getString("imei") != "") {
            sp.addString("domain", sp.getString("imei") + ".local")
        }
        EventLogger.addEvent(context!!, Event.SETUP_FRAGMENT_LOADED, HashMap<String, String>())
        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        setupModel = SetupModel(view.context, this)
        appCheckModel = AppCheckModel(view.context, this)

        // setup_msg doubles as the status line, which later steps overwrite with progress text.
        this.view!!.findViewById<TextView>(R.id.setup_msg)?.text = resources.getString(R.string.setup_msg)

        // five quick taps on the message open the settings
        this.view!!.findViewById<TextView>(R.id.setup_msg).setOnClickListener {
            val millis = System.currentTimeMillis()
            // The window runs from the first tap, not the previous one. For example, taps at 0,
            // 0.5, 1, 1.5 and 2 s set the count to 0, 1, 2, 3, 4 and open settings on the fifth; a
            // sixth tap makes 5 and does nothing.
            if (startMillis == 0L || millis - startMillis > 3000) {
                startMillis = millis //start a new tap sequence
                debugclicks = 0
            } else {
                debugclicks++
            }
            if (debugclicks == 4) {
                (activity as MainActivity).openSetting()
            }
        }
        // Created here but not started; only machineUnreachable and handleNetworkError start it.
        connectTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val todayDate = Date()
                // Whole seconds left, e.g. 10 400 ms gives "10" and then 10; the format and parse
                // round trip does not change the number.
                val secondsText = String.format("%02d", millisUntilFinished / 1000)
                val seconds = Integer.parseInt(secondsText)
                val strDate = onlyDateFormat.format(todayDate)
                val hourD = hourFormat.format(todayDate).toInt()
                // during hour 3, check once per countdown whether the device should reboot today
                if(hourD == 3 && seconds == 10){
                    val tabconfig = sp.getString("tab_config")
                    val lastReboot = sp.getString("date_restarted")
                    // Today's date and the last stored reboot date go to rebootCheck, and
                    // date_restarted is written before rebooting, so the next check receives
                    // today's date.
                    val res = CommonUtil.rebootCheck(tabconfig, lastReboot, strDate)
                    if(res){
                        sp.addString("date_restarted", strDate)
                        val fileHandler = FileHandler()
                        fileHandler.appendLogs("APP_REBOOT","IMEI^"+sp.getString("imei")+"|RESTART_AT^"+ CommonUtil.getTimeStampinString())
                        MyApplication.getInstance().rebootDevice()
                    }
                }

            }

            override fun onFinish() {
                connect()
            }
        }
        // Cleared every time this screen loads.
        sp.addBoolean("start_imei_timer", false)
        // Reset so a flag left over from an earlier run cannot trigger the one-time fallback.
        mDNSquery = false
        connect()

    }

    /**
     * Saves the listed keys, clears the whole store and writes them back, so only these keys
     * survive. Any other key is removed, including reconnect_count; updateMachineId writes
     * vendor_phone after this.
     */
    private fun resetPreferences() {
        val pi_ip_address = sp.getString("pi_ip_address")
        val PI_URL = sp.getString("PI_URL")
        val domain = sp.getString("domain")
        val camera_ip = sp.getString("camera_ip")
        val camera_url = sp.getString("camera_url")
        val tab_config = sp.getString("tab_config")
        val env = sp.getString("ENV")
        val dateRestarted = sp.getString("date_restarted")
        val imei = sp.getString("imei")
        val bannerJson = sp.getString("bannerJson")
        val bannerTimer = sp.getString("banner_timer")
        val BannerImageList = sp.getString("BannerImageList")
        val pi_timer = sp.getString("pi_timer")
        val banner_timer = sp.getString("banner_timer")
        val tab_status_timer = sp.getString("tab_status_timer")
        val cam_ping_timer = sp.getString("cam_ping_timer")
        val last_mdns_thread_ts = sp.getString("last_mdns_thread_ts")
        val last_mdns_pi_ts = sp.getString("last_mdns_pi_ts")

        // If the clear throws, the error is logged and the saved values are still written back.
        try {
            sp.clear(context!!)
        } catch (e: Exception) {

            e.printStackTrace()
            Timber.e(Unit.toString())
        }
        // Each key is written back with whatever getString returned before the clear, so a key
        // that was absent is restored with that same value.
        sp.addString("pi_ip_address", pi_ip_address)
        sp.addString("PI_URL", PI_URL)
        sp.addString("domain", domain)
        sp.addString("camera_ip", camera_ip)
        sp.addString("camera_url", camera_url)
        sp.addString("tab_config", tab_config)
        sp.addString("ENV", env)
        sp.addString("date_restarted", dateRestarted)
        sp.addString("imei", imei)
        sp.addString("bannerJson", bannerJson)
        sp.addString("banner_timer", bannerTimer)
        sp.addString("BannerImageList", BannerImageList)
        sp.addString("bannerJson", bannerJson)
        sp.addString("banner_timer", bannerTimer)
        sp.addString("BannerImageList", BannerImageList)
        sp.addString("pi_timer", pi_timer)
        sp.addString("banner_timer", banner_timer)
        sp.addString("tab_status_timer", tab_status_timer)
        sp.addString("cam_ping_timer", cam_ping_timer)
        sp.addString("last_mdns_thread_ts", last_mdns_thread_ts)
        sp.addString("last_mdns_pi_ts", last_mdns_pi_ts)
    }

    /**
     * Turns Wi-Fi on if it is off, then on the UI thread picks a path. The direct ping runs only
     * when an IMEI is stored and MDNSHelper.validateIp() returns true; otherwise it uses the retry
     * path. Both run on doAsync background threads because they block on the network.
     */
    internal fun connect() {
        try {
            val wifiManager = this.context!!.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The enable request does not wait for a link, so the ping that follows may still fail
            // and take the retry path.
            if (!wifiManager.isWifiEnabled) {
                wifiManager.isWifiEnabled = true
            }
            activity!!.runOnUiThread {
                try {
                    if (sp.getString("imei") != "" && MDNSHelper.validateIp()) {
                        mDNSquery = true
                        doAsync { connectToMachine() }
                    } else {
                        mDNSquery = false
                        doAsync { connectIp() }
                    }
                } catch (e: Exception) {

                }
            }
        } catch (ex: Exception) {
            // An exception while getting the Wi-Fi service or posting to the UI thread shows the
            // error panel, which restarts the 60-second retry.
            machineUnreachable("")
        }

    }

    /**
     * The retry ladder. Without an IMEI, after 3 s it cancels the retry timer and opens the IMEI
     * configuration screen. With one, reconnect_count is read and then incremented: values 0 to 4
     * wait 2 s and ping the stored address again, and 5 or more scan the subnet.
     */
    internal fun connectIp() {
        if (activity != null) {
            activity?.runOnUiThread {
                try {
                    if (sp.getString("imei") != "") {
                        // resetPreferences drops this key, and both try-again buttons set it to 6,
                        // which sends the next pass straight to the subnet scan.
                        val reconnect_count = sp.getInt("reconnect_count")
                        sp.addInt("reconnect_count", reconnect_count + 1)
                        (activity as MainActivity).hideError()
                        // For example, if five earlier passes left the count at 5, this pass
                        // stores 6 and scans instead of pinging.
                        if (reconnect_count < 5) {
                            view!!.findViewById<TextView>(R.id.setup_msg)?.text = "Connecting to " + sp.getString("imei")
                            object : CountDownTimer(2000, 1000) {
                                override fun onTick(millisUntilFinished: Long) {

                                }

                                override fun onFinish() {
                                    // mDNSquery is false here, because connect or connectToMachine
                                    // cleared it before reaching connectIp, so a failure shows the
                                    // error panel rather than looping back here.
                                    doAsync { connectToMachine() }
                                }
                            }.start()
                        } else {
                            view!!.findViewById<TextView>(R.id.setup_msg)?.text = "Searching for machine " + sp.getString("imei")
                            doAsync { startCheckIp() }
                        }
                    } else {
                        object : CountDownTimer(3000, 1000) {
                            override fun onFinish() {
                                connectTimer?.cancel()
                                view?.findViewById<TextView>(R.id.setup_msg)?.text = "Please configure IMEI"
                                if (activity != null) {
                                    (activity as MainActivity).changeFragment(ConfigureImeiFragment(), true, false, false)
                                }
                            }

                            override fun onTick(millisUntilFinished: Long) {

                            }
                        }.start()
                    }
                } catch (e: Exception) {

                }
            }
        }
    }

    /**
     * Runs on a background thread and blocks on execute. On success it stores the reported
     * environment, shows the connected message, and after 2 s calls getMachineId. On a non-2xx
     * reply or an exception it falls back to connectIp once if mDNSquery is set, and otherwise
     * shows the error panel.
     */
    internal fun connectToMachine() {
        try {
            var url = "http://"
            url += sp.getString("pi_ip_address")
            url += ":5000/pingIMEI"
            val request: Request = Request.Builder()
                    .url(url)
                    .get()
                    .build()
            val response: Response = client.newCall(request).execute()
            if (response.isSuccessful) {
                // The body is read on the background thread before switching to the UI thread.
                val res = response.body()!!.string()
                activity?.runOnUiThread {
                    try {
                        (activity as MainActivity).hideError()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    var data: JSONObject
                    try {
                        // A malformed body or a missing "data" object gives an empty object and so
                        // env "production"; {"data":{"env":"staging"}} stores "staging".
                        data = JSONObject(res).optJSONObject("data") ?: JSONObject()
                    } catch (e: Exception) {
                        data = JSONObject()
                    }
                    val env = data.optString("env", "production")
                    sp.addString("ENV", env)
                    view!!.findViewById<TextView>(R.id.setup_msg)?.text = "Connected to machine - " + sp.getString("imei")
                    // The 2-second pause keeps the connected message on screen before configuring.
                    object : CountDownTimer(2000, 1000) {
                        override fun onTick(millisUntilFinished: Long) {

                        }

                        override fun onFinish() {
                            getMachineId()
                        }
                    }.start()
                }

            } else {
                if (mDNSquery) {
                    mDNSquery = false
                    connectIp()
                } else {
                    machineUnreachable("")
                }
            }
        } catch (e: Exception) {
            // Timeouts, refused connections and an unparseable URL are handled the same way as a
            // non-2xx reply.
            if (mDNSquery) {
                mDNSquery = false
                connectIp()
            } else {
                machineUnreachable("")
            }
        }
    }

    /**
     * Fills the activity's error panel, adding msg after a line break, and starts connectTimer so
     * a retry follows in 60 s without a tap. Try again hides the panel, cancels the countdown,
     * sets reconnect_count to 6 so connectIp scans, and calls connect.
     */
    private fun machineUnreachable(msg : String){
        activity!!.runOnUiThread {
            (activity as MainActivity).showError()
            activity?.findViewById<TextView>(R.id.error_text1)?.text = "Unable to connect to "+sp.getString("imei")+".\n"+msg
            activity?.findViewById<TextView>(R.id.error_text1)?.visibility = View.VISIBLE
            activity?.findViewById<TextView>(R.id.error_text2)?.text = ""
            activity?.findViewById<TextView>(R.id.error_text2)?.visibility = View.VISIBLE
            activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.INVISIBLE
            activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.VISIBLE
            activity?.findViewById<ImageView>(R.id.error_img)?.background = resources.getDrawable(R.drawable.empty_verification_failed, null)
            activity?.findViewById<Button>(R.id.error_tryagain)?.setOnClickListener {
                (activity as MainActivity).hideError()
                connectTimer?.cancel()
                sp.addInt("reconnect_count", 6)
                connect()
            }
            connectTimer?.start()
        }
    }

    internal fun startCheckIp() {
        val ip = getIp()
        val splitIp = ip.split(".").dropLastWhile { it.isEmpty() }.toTypedArray()
        getMachineIp("""${splitIp[0]}.${splitIp[1]}.${splitIp[2]}.""")
    }

    /**
     * Called from a UI timer or the scan thread. It hops to the UI thread to update the status,
     * then requests the machine id in the background; the reply arrives in updateMachineId.
     */
    internal fun getMachineId() {
        try {
            activity?.runOnUiThread {
                (activity as MainActivity).hideError()
                view!!.findViewById<TextView>(R.id.setup_msg)?.text = "Configuring Machine"
                doAsync { setupModel.getMachineId() }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e("getMachineId " + " error : " + Unit)
            // Only exceptions thrown while posting the work to the UI thread reach this handler.
            handleNetworkError("Unable to connect to machine")
        }

    }

    private fun isWifiConnected(): Boolean {
        val connManager = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connManager.activeNetworkInfo
        // Also true while the Wi-Fi link is still connecting.
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting && activeNetwork.type == ConnectivityManager.TYPE_WIFI)
    }

    /**
     * formatIpAddress turns WifiInfo's integer address into dotted form; with Wi-Fi down, the
     * configured fallback is used.
     */
    private fun getIp(): String {
        var retrievedIpAddress = SharedPreferenceHelper("settings", context).getString("fallback_ip").ifEmpty { "192.168.0.0" }
        if (isWifiConnected()) {
            val wifiManager = activity?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            retrievedIpAddress = Formatter.formatIpAddress(wifiInfo.ipAddress)
        }

        return retrievedIpAddress
    }

    /**
     * Runs in two passes on a background thread. The first tries a TCP connect to port 5000 on
     * hosts .0 through .255 in turn. The second pings each open host in ascending order, and the
     * first 2xx reply sets pi_ip_address and PI_URL. If no host answers, the error panel appears;
     * otherwise getMachineId runs.
     */
    private fun getMachineIp(ip: String) {
        val openHosts = ArrayList<Int>()
        var connectionEstablished = false
        // scan the subnet for hosts listening on port 5000
        for (i in 0..255) {
            try {
                val socket = Socket()
                var timeout = 100
                // If every connect times out, the scan takes 156 × 100 ms plus 100 × 500 ms, about
                // 66 s; refused connections end sooner.
                if (i >= 100 && i < 200) {
                    timeout = 500
                }
                socket.connect(InetSocketAddress(ip + i, 5000), timeout)
                openHosts.add(i)
                socket.close()
            } catch (ne: Exception) {
            }

        }

        for (i in openHosts) {
            try {
                val url = "http://" + ip + i + ":5000/pingIMEI"
                val request: Request = Request.Builder()
                        .url(url)
                        .get()
                        .build()
                val response: Response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val res = response.body()!!.string()
                    // ENV is written later on the UI thread, while the address keys below are
                    // written at once on this thread.
                    activity?.runOnUiThread {
                        (activity as MainActivity).hideError()
                        var data: JSONObject
                        try {
                            data = JSONObject(res).optJSONObject("data") ?: JSONObject()
                        } catch (e: Exception) {
                            data = JSONObject()
                        }
                        val env = data.optString("env", "production")
                        sp.addString("ENV", env)
                    }
                    sp.addString("pi_ip_address", ip + i.toString())
                    sp.addString("PI_URL", "http://" + ip + i + ":5000")
                    connectionEstablished = true
                    break
                }
            } catch (e: Exception) {
            }
        }
        if (!connectionEstablished) {
            machineUnreachable("")
        } else {
            getMachineId()
        }
    }

    /**
     * Cancelling here stops a pending countdown from calling connect or showing errors after the
     * view is gone.
     */
    override fun onDestroyView() {
        connectTimer?.cancel()
        errorTimer?.cancel()
        super.onDestroyView()
    }

    /**
     * Accepts only a reply whose IMEI equals the stored imei and that carries vendor_phone; any
     * other reply or a parse error shows the error panel. On a match it resets the store to its
     * kept keys, saves vendor_phone and the camera address, reports the app version, stops the
     * retry countdown and moves on to the server check or the tab config.
     */
    override fun updateMachineId(res: Any) {
        try {
            val json = JSONObject(res.toString())
            var imei = ""
            var machineImei = ""
            if (json.has("IMEI")) {
                imei = json.getString("IMEI")
                if (imei == sp.getString("imei")) {
                    if (json.has("vendor_phone")) {
                        // The reported IMEI is what gets passed to setAppVersion, getTabConfig
                        // and checkServer.
                        machineImei = json.getString("IMEI")
                        val vendor_phone = json.getString("vendor_phone")
                        resetPreferences()
                        sp.addString("vendor_phone", vendor_phone)

                        val ip = json.optString("camera_ip")
                        if(ip.length > 1) {
                            sp.addString("camera_ip", ip)
                            val url = "http://$ip:8100"
                            sp.addString("camera_url", url)
                        }
                        // The version is reported in the background, and updateSetAppVersion
                        // ignores the reply.
                        doAsync { appCheckModel.setAppVersion(machineImei,com.meltevia.loadcell.Utils.AppUtility.getApplicationVersion(context!!).toString()) }

                        connectTimer?.cancel()
                        // The flag key is the app version followed by "_check". When it is true,
                        // the tab config is requested at once; otherwise checkServer runs first,
                        // and updateCheckServer sets the flag before requesting it.
                        if (sp.getBoolean(com.meltevia.loadcell.Utils.AppUtility.getApplicationVersion(context!!).toString()+"_check")) {
                            setupModel.getTabConfig(machineImei)
                        } else {
                            setupModel.checkServer(machineImei)
                        }
                        return
                    }
                }
            }
            machineUnreachable("")
        } catch (e: Exception) {
            e.printStackTrace()
            machineUnreachable("")
        }

    }

    /**
     * Shows the same panel as machineUnreachable with err as the whole first line. This try-again
     * cancels the countdown, sets reconnect_count to 6 and reconnects without hiding the panel
     * first.
     */
    override fun handleNetworkError(err: String?) {
        activity?.runOnUiThread{
            (activity as MainActivity).showError()
            activity?.findViewById<TextView>(R.id.error_text1)?.text = err
            activity?.findViewById<TextView>(R.id.error_text1)?.visibility = View.VISIBLE
            activity?.findViewById<TextView>(R.id.error_text2)?.text = ""
            activity?.findViewById<TextView>(R.id.error_text2)?.visibility = View.VISIBLE
            activity?.findViewById<TextView>(R.id.error_timer)?.visibility = View.INVISIBLE
            activity?.findViewById<Button>(R.id.error_tryagain)?.visibility = View.VISIBLE
            activity?.findViewById<ImageView>(R.id.error_img)?.background = resources.getDrawable(R.drawable.empty_verification_failed, null)
            activity?.findViewById<Button>(R.id.error_tryagain)?.setOnClickListener {
                connectTimer?.cancel()
                sp.addInt("reconnect_count", 6)
                connect()
            }
            connectTimer?.start()
        }
    }

    /**
     * A null or unparseable reply becomes an empty object, and optBoolean gives false, so only
     * {"success":true} moves on to the tab config, using the stored imei.
     */
    override fun updateCheckServer(res: String?) {
        var json: JSONObject
        try {
            json = JSONObject(res)
        } catch (e: Exception) {
            json = JSONObject()
        }

        if (json.optBoolean("success")) {
            sp.addBoolean(com.meltevia.loadcell.Utils.AppUtility.getApplicationVersion(context!!).toString()+"_check", true)
            setupModel.getTabConfig(sp.getString("imei"))

        } else {
            machineUnreachable("")
        }
    }

    /**
     * Called when the server check fails.
     */
    override fun handleCheckServer() {
        machineUnreachable("Internet is unavailable")
    }

    /**
     * Runs on the UI thread. A non-empty reply replaces the stored tab_config, and an empty reply
     * still proceeds if a config is already stored. The landing page is read from this reply only.
     * For example, {"landing_page":"product"} opens the product list, while an empty reply with a
     * cached config opens MobileFragment.
     */
    override fun updateTabConfig(res: String?) {
        activity?.runOnUiThread {
            try {
                var json: JSONObject
                try {
                    json = JSONObject(res)
                } catch (e: Exception) {
                    json = JSONObject()
                }
                var prefJson: JSONObject
                try {
                    prefJson = JSONObject(sp.getString("tab_config"))
                } catch (e: Exception) {
                    prefJson = JSONObject()
                }
                // Stops only when both the reply and the stored config are empty.
                if (!json.keys().hasNext() && prefJson.length() <= 0) {
                    machineUnreachable("")
                    return@runOnUiThread
                } else {
                    if (json.keys().hasNext()) {
                        val value = json.toString()
                        sp.addString("tab_config", value)
                    }

                    connectTimer?.cancel()
                    if (activity != null) {
                        if (json.optString("landing_page") == "refill") {
                            (activity as MainActivity).changeFragment(RefillPhoneFragment(), false, false, false)
                        } else if (json.optString("landing_page") == "product") {
                            (activity as MainActivity).changeFragment(ProductListFragment(), false, false, false)
                        } else {
                            (activity as MainActivity).changeFragment(MobileFragment(), false, false, false)
                        }
                    }
                }
            }catch (e: Exception){
                machineUnreachable("")
            }

        }
    }

    /**
     * Called when the tab-config request fails.
     */
    override fun handleTabConfigError() {
        machineUnreachable("Internet is unavailable")
    }

    /**
     * Progress and alert callbacks do nothing, because this screen reports progress through
     * setup_msg and the error panel.
     */
    override fun showProgress(isCancelable: Boolean) {

    }

    override fun removeProgress() {

    }

    override fun showAlertDialog(title: String, message: String, jsonResponse: Any, isSuccess: Boolean) {

    }

    override fun updateStatusCapture() {
    }

    override fun handleStatusCaptureError() {
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

    override fun updatePiVerCheck(res: String?) {
        //noop
    }

    override fun handlePiVerCheckError() {
        //noop
    }

    /**
     * The reply to setAppVersion sent from updateMachineId ends here unused.
     */
    override fun updateSetAppVersion(res: String?) {
        //noop
    }

    override fun handleSetAppVersion(s: String) {
        //noop
    }

    override fun updateCameraPiVerCheck(res: String?) {
        //noop
    }

    override fun handleCameraPiVerCheckError() {
        //noop
    }

    override fun handleAppUpgrade(s: String) {
        //noop
    }

    override fun updateAppUpgrade(res: String?) {
        //noop
    }

    override fun updateGetCameraIp(res: String?) {
        //noop
    }

    override fun handleGetCameraIpError() {
        //noop
    }

    override fun updateStopCam() {
        //noop
    }

    override fun updateGetImageUrlListResponse(res: String?) {
        //noop
    }

    override fun handleGetImageUrlListError() {
        //noop
    }
}
