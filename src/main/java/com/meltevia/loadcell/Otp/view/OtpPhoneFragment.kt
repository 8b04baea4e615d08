/*
 * Drives the sign-in screen: it reads the stored "tab_config" JSON to choose between phone-number,
 * access-code and VIP-card entry, checks what is typed, and passes it to OtpModel. It then moves
 * to the next fragment when a presenter callback reports success. A 30-second countDownTimer
 * restarts on each keystroke and calls reset() when it runs out; reset() clears the per-session
 * preference keys and returns to the banner or login UI. Card scanning is a poll loop:
 * pollScanCard() sends one request, and the VIP-card callbacks clear the in-flight flag and poll
 * again. Update checks are chained: updatePiVerCheck falls back to a camera check, and fetches the
 * camera address first when "camera_url" is not yet known.
 */
package com.meltevia.loadcell.Otp.view

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.CountDownTimer
import android.os.Looper
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.SingleLineTransformationMethod
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.meltevia.loadcell.Banner.model.BannerModel
import com.meltevia.loadcell.Banner.presenter.BannerPresenter
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Otp.model.OtpModel
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.Pojos.Product.ProductDetails
import com.meltevia.loadcell.Pojos.Product.Skus
import com.meltevia.loadcell.Settings.view.PiUpdateFragment
import com.meltevia.loadcell.Settings.view.RefillPhoneFragment
import com.meltevia.loadcell.Setup.model.SetupModel
import com.meltevia.loadcell.Setup.presenter.SetupPresenter
import com.meltevia.loadcell.Utils.AppUtility
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.Utils.sshClient
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.loadcell.v2UI.view.MobileFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import com.squareup.picasso.Picasso

import java.io.File
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

import kotlin.math.pow

import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject

import pl.droidsonroids.gif.GifImageView

import timber.log.Timber

/**
 * Acts as the presenter callback target for three models at once: SetupModel, BannerModel and
 * OtpModel are each built with this fragment. Each model reports back through the overrides near
 * the end of the class, and some of those callbacks can arrive off the main thread, so UI work in
 * them goes through runOnUiThread.
 */
class OtpPhoneFragment : BaseFragment() , SetupPresenter, BannerPresenter, OtpPresenter {

    lateinit var sp: SharedPreferenceHelper
    internal lateinit var otpModel: OtpModel
    /**
     * True while setupTimer is counting. reset() restarts setupTimer only when this is false, so a
     * reset in the middle of its 310-second run does not start it over. Every path that cancels
     * the timers also clears this flag.
     */
    internal var setupTimerStarted = false
    internal var dotscount = 0
    internal var timer: Timer? = null
    /**
     * Gates updateVipCardResponse: a scan result is acted on only while this is true. Otherwise
     * the response is dropped and polling simply continues.
     */
    internal var cardAllowed = false
    /**
     * The 30-second inactivity timer. The text watcher and reset() both restart it, so it only
     * finishes after 30 seconds with no edits, and its onFinish calls reset().
     */
    internal var countDownTimer: CountDownTimer? = null
    internal var timedOutTimer: CountDownTimer? = null
    private var vipCardTimer:CountDownTimer? = null
    internal var submitPhoneNoTimer :CountDownTimer? = null
    private var submitAccessCodeTimer :CountDownTimer? = null
    internal var dots: Array<ImageView?>? = null
    internal lateinit var setupModel :SetupModel
    internal var setupTimer :CountDownTimer ? = null
    internal var phone = ""
    private var mpin = ""
    private var userType:String = ""
    /**
     * Starts true, becomes false on the first keystroke, and goes back to true in reset().
     * initVariables shows the banner only while this is true and banner images exist.
     */
    var isIdle = true
    private var mpinEnabled = false
    /**
     * Time of the first tap in the current burst of toolbar-heading taps. It is not moved by later
     * taps, so the 3-second window is measured from that first tap.
     */
    private var startMillis: Long = 0
    private var debugclicks = 0
    /**
     * Number of login modes enabled in "tab_config", recounted from zero on each setUI() call; any
     * value above 1 shows the chooser view.
     */
    internal var loginCount = 0
    private var alertCreate: AlertDialog? = null
    /**
     * Kept after validateAccessCode so updateGetAccessCodeData can check that the server's
     * "access_code" matches what was typed before it accepts the order.
     */
    internal var accessCode: String = ""
    lateinit var imm: InputMethodManager
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    internal lateinit var bannerModel : BannerModel

    internal var dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
    internal var hourFormat = SimpleDateFormat("HH")
    internal val onlyDateFormat = SimpleDateFormat("yyyy-MM-dd")


    override fun setLayoutId(): Int {
        return R.layout.fragment_phone
    }

    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    /**
     * Called once the layout exists. It wires every listener, builds the models and timers, starts
     * background fetches and then shows either the login UI or the banner. Both text watchers and
     * every submit handler call into timers and models created in this method.
     */
    override fun initVariables(view: View) {
        hideNavigation()
        (requireActivity() as MainActivity).hideBackBtn()
        requireActivity().findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        requireActivity().findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        requireActivity().findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        requireActivity().findViewById<ImageView>(R.id.logo).visibility = View.GONE
        requireActivity().findViewById<TextView>(R.id.toolbar_heading).text = ""
        debugclicks = 0
        // Hidden gesture on the toolbar heading. The first tap, or a tap more than 3000 ms after
        // startMillis, starts a new burst with debugclicks at 0, and each later tap inside the
        // window adds one. Taps 2 through 5 inside 3 s therefore bring the count to 4 and open
        // RefillPhoneFragment; a sixth tap makes it 5 and does nothing.
        requireActivity().findViewById<TextView>(R.id.toolbar_heading).setOnClickListener {
            val afterTime = System.currentTimeMillis()
            if (startMillis != 0L && afterTime - startMillis <= 3000) {
                debugclicks++
            } else {
                startMillis = afterTime
                debugclicks = 0
            }
            if (debugclicks == 4) {
                try {
                    // Timers are cancelled and the idle check is turned off before switching
                    // fragments, so reset() or the setup timer cannot act on this screen after it
                    // has been replaced.
                    cancelTimers()
                    setupTimerStarted = false
                    sp.addBoolean("pi_idle_check", false)
                    val toast = Toast.makeText(context, "Agent Refill mode enabled", Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
                    toast.show()
                    (requireActivity() as MainActivity).changeFragment(
                        RefillPhoneFragment(),
                        false,
                        false,
                        false
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // Assigned before resetPreferences and every other use below. The toolbar listener above
        // uses it only when tapped, which happens after this line has run.
        sp = SharedPreferenceHelper("Load_cell_data", context)
        resetPreferences()
        // pollScanCard checks that "PAGE" equals "PHONE" before it sends a scan request, so this
        // must be written after resetPreferences, which may have cleared it.
        sp.addString("PAGE", "PHONE")
        EventLogger.addEvent(requireContext(), Event.OTP_PHONE_PAGE_LOADED, HashMap())
        isUpdateStarted = false
        setupModel = SetupModel(view.context, this)
        bannerModel = BannerModel(view.context, this)
        otpModel = OtpModel(view.context, this)
        imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        requireView().findViewById<GridView>(R.id.payments_grid).adapter = ImageAdapterGridView(
            requireContext()
        )
        requireView().findViewById<TextView>(R.id.tc_link)
            .setPaintFlags(requireView().findViewById<TextView>(R.id.tc_link).getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG);
        // The number-password input type gives a digits-only keypad. Replacing the transformation
        // method afterwards shows the digits instead of masking them, so the two assignments must
        // stay in this order.
        requireView().findViewById<EditText>(R.id.phoneNo).inputType =
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        requireView().findViewById<EditText>(R.id.phoneNo).transformationMethod =
            SingleLineTransformationMethod()
        requireView().findViewById<EditText>(R.id.access_code).inputType =
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        requireView().findViewById<EditText>(R.id.access_code).transformationMethod =
            SingleLineTransformationMethod()

        // Created here and used by getLastLocation; requestNewLocationData replaces it with a
        // fresh client from the same activity.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(
            requireActivity()
        )

        // One watcher serves both the phone and access-code fields. Any edit marks the screen
        // busy, stops the long setup timer, and cancels and restarts the 30-second countdown, so
        // typing keeps postponing reset(). It also turns off "pi_idle_check", which makes the
        // update callbacks do nothing while someone is typing.
        val inputWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                requireView().findViewById<EditText>(R.id.phoneNo).backgroundTintList = ColorStateList.valueOf(Color.GRAY);
                isIdle = false
                setupTimerStarted = false
                setupTimer?.cancel()
                countDownTimer?.cancel()
                countDownTimer?.start()
                sp.addBoolean("pi_idle_check",false)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        }
        requireView().findViewById<EditText>(R.id.phoneNo).addTextChangedListener(inputWatcher)
        requireView().findViewById<EditText>(R.id.access_code).addTextChangedListener(inputWatcher)

        //Countdown timer
        countDownTimer = object : CountDownTimer(30000, 1000) { // adjust the milli seconds here
            override fun onTick(millisUntilFinished: Long) {
                val secondsLeft = millisUntilFinished / 1000
                // Integer division truncates, so this fires on the tick whose remaining time is
                // between 20000 and 20999 ms, about ten seconds into the countdown. The config it
                // requests arrives in updateTabConfig and is only read by the next setUI().
                if(secondsLeft.toInt() == 20) {
                    setupModel.getTabConfig(sp.getString("imei"))
                }
                Log.d("page countDownTimer","page refresh timer count....."+secondsLeft)

            }

            // Reaching the end means 30 seconds passed without a restart from typing or
            // navigation.
            override fun onFinish() {
                Log.d("countDownTimer","Reset UI")
                reset()
            }
        }.start()

        // Long timer built with a 310000 ms duration and a 1000 ms tick; it is started at the end
        // of initVariables and again by reset() when setupTimerStarted is false.
        setupTimer = SetupCountDownTimer(this,310000,1000)

        // Locks the Verify button for 30 s after a phone number is sent, showing the seconds left
        // padded to two digits; for example 9500 ms left gives 9 and the label reads "(09)".
        // onFinish restores the label, the green border and the enabled state.
        submitPhoneNoTimer = object : CountDownTimer(30000, 1000) { // adjust the milli seconds here
            override fun onTick(millisUntilFinished: Long) {
                val secondsLeft = java.lang.String.format("%02d", millisUntilFinished / 1000)
                val submitButton: CircularProgressButton = requireView().findViewById(R.id.submitPhoneNo)
                submitButton.setEnabled(false)
                submitButton.setText("Verifying number.. ($secondsLeft)")

            }

            override fun onFinish() {
                val submitButton: CircularProgressButton = requireView().findViewById(R.id.submitPhoneNo)
                submitButton.setText("Verify")
                submitButton.setBackground(resources.getDrawable(R.drawable.button_border_green,null))
                submitButton.setEnabled(true)
            }
        }

        // Does the same as submitPhoneNoTimer for the access-code button, started by
        // validateAccessCode after a six-character code is sent.
        submitAccessCodeTimer = object : CountDownTimer(30000, 1000) { // adjust the milli seconds here
            override fun onTick(millisUntilFinished: Long) {
                val secondsLeft = java.lang.String.format("%02d", millisUntilFinished / 1000)
                val submitButton: CircularProgressButton = requireView().findViewById(R.id.submitAccessCode)
                submitButton.setEnabled(false)
                submitButton.setText("Verifying number.. ($secondsLeft)")

            }

            override fun onFinish() {
                val submitButton: CircularProgressButton = requireView().findViewById(R.id.submitAccessCode)
                submitButton.setText("Verify")
                submitButton.setBackground(resources.getDrawable(R.drawable.button_border_green,null))
                submitButton.setEnabled(true)
            }
        }

        // Leaving the banner for the login UI: timers are reset and the 30-second countdown
        // restarts. setupTimerStarted is cleared without restarting setupTimer, so the next
        // reset() starts it again.
        requireView().findViewById<TextView>(R.id.open_login).setOnClickListener {
            cancelTimers()
            countDownTimer?.start()
            setupTimerStarted = false
            if(isBannerUp){
                setBanner(false)
            }
            setUI()
        }

        requireView().findViewById<Button>(R.id.mobile_login).setOnClickListener(MobileLoginClickListener(this))

        // Only the button background follows the checkbox. The click handler below reads isChecked
        // itself, so the button stays clickable even while it is grey.
        requireView().findViewById<CheckBox>(R.id.tc_check).setOnCheckedChangeListener {
                _, isChecked ->
            if(isChecked){
                requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).background = resources.getDrawable(R.drawable.button_border_green,null)
            }else{
                requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).background = resources.getDrawable(R.drawable.button_border_grey,null)
            }
        }

        requireView().findViewById<TextView>(R.id.tc_link).setOnClickListener {
            showTermsPopUp()
        }

        requireView().findViewById<CheckBox>(R.id.tc_check1).setOnCheckedChangeListener {
                _, isChecked ->
            if(isChecked){
                requireView().findViewById<CircularProgressButton>(R.id.submitAccessCode).background = resources.getDrawable(R.drawable.button_border_green,null)
            }else{
                requireView().findViewById<CircularProgressButton>(R.id.submitAccessCode).background = resources.getDrawable(R.drawable.button_border_grey,null)
            }
        }

        requireView().findViewById<TextView>(R.id.tc_link1).setOnClickListener {
            showTermsPopUp()
        }

        requireView().findViewById<Button>(R.id.access_code_login).setOnClickListener(AccessCodeLoginClickListener(this))

        // The terms box must be ticked before onMobileValid runs; otherwise a centred toast with a
        // restyled message view is shown and nothing is sent.
        requireView().findViewById<CircularProgressButton>(R.id.submitPhoneNo).setOnClickListener {
            val tcCheck:CheckBox = requireView().findViewById(R.id.tc_check)

            if(tcCheck.isChecked)
                onMobileValid()
            else{
                val toast = Toast.makeText(context, "Please tick terms and conditions to proceed", Toast.LENGTH_SHORT)
                val group = toast.view
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
                val messageTextView = group!!.findViewById<TextView>(android.R.id.message)
                messageTextView.textSize = resources.getDimension(R.dimen._8ssp)
                messageTextView.setTextColor(resources.getColor(R.color.black,null))
                messageTextView.background = resources.getDrawable(R.drawable.rounded_border,null)
                messageTextView.setPadding(10,10,10,10)
                toast.view.background = resources.getDrawable(R.color.white,null)
                toast.show()
            }
        }

        // Same terms gate as the phone button, using the second checkbox, before
        // validateAccessCode runs.
        requireView().findViewById<CircularProgressButton>(R.id.submitAccessCode).setOnClickListener {
            val tcCheck:CheckBox = requireView().findViewById(R.id.tc_check1)

            if(tcCheck.isChecked)
                validateAccessCode()
            else{
                val toast = Toast.makeText(context, "Please tick terms and conditions to proceed", Toast.LENGTH_LONG)
                val group = toast.view
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
                val messageTextView = group!!.findViewById<TextView>(android.R.id.message)
                messageTextView.textSize = resources.getDimension(R.dimen._8ssp)
                messageTextView.setTextColor(resources.getColor(R.color.black,null))
                messageTextView.background = resources.getDrawable(R.drawable.rounded_border,null)
                messageTextView.setPadding(10,10,10,10)
                toast.view.background = resources.getDrawable(R.color.white,null)
                toast.show()
            }
        }
        // Runs off the main thread so the camera stop, log upload, banner fetch and location
        // lookup do not block the UI. One try covers all four, so an exception in an early step
        // skips the ones after it.
        doAsync {
            try{
                Timber.d("call stopcam")
                setupModel.stopCamera()
                Timber.d("logsync started")
                AppUtility.uploadFile(requireContext())
                Timber.d("getBannerList -request sent")
                bannerModel.getBannerList("HOME")
                Timber.d("get Location")
                getLastLocation()
            }catch(e:Exception){
                e.printStackTrace()
            }
        }

        // setUI decides which login panel is visible. The banner decision right after it depends
        // on isIdle, which is still true here unless a text edit has already happened.
        setUI()

        // The banner is shown only when at least one listed image file is already on disk and no
        // typing has happened.
        if(getImagesList().size == 0 || !isIdle){
            setBanner(false)
        }else{
            setBanner(true)
        }
        // setupTimerStarted is set to match so that reset() will not start this timer a second
        // time.
        setupTimer?.start()
        setupTimerStarted = true
    }

    /**
     * Lists the keys of the stored "BannerImageList" JSON that name a file already saved in the
     * app's private "productimages" directory. Invalid or missing JSON gives an empty object, and
     * so an empty list. Images whose download has not yet finished are left out, because the file
     * check fails.
     */
    fun getImagesList():ArrayList<String>{
        val fileNameList = ArrayList<String>()
        try{
            val cw =  ContextWrapper(requireContext())
            val directory = cw.getDir("productimages", Context.MODE_PRIVATE)
            val bannerImageJSON: JSONObject = try {
                JSONObject(sp.getString("BannerImageList"))
            }catch(err: Exception){
                JSONObject()
            }
            val jsonKeys: Iterator<String> = bannerImageJSON.keys()
            while(jsonKeys.hasNext()) {
                val key= jsonKeys.next()
                // Keys that are not bare file names are skipped so that File(path, key) cannot
                // reach outside the images directory.
                if(!isPlainFileName(key))
                    continue
                val path = directory.absolutePath
                val file = File(path,key)
                if(file.exists())
                    fileNameList.add(key)
            }
        }catch(err:Exception){
            err.printStackTrace()
        }
        return fileNameList
    }

    /**
     * File(name).name returns only the last path segment, so any key containing a separator fails
     * the equality check. For example "a/b.png" gives "b.png", which does not equal the key. Empty
     * names, "." and ".." are rejected explicitly.
     */
    private fun isPlainFileName(name: String): Boolean {
        return name.isNotEmpty() && name != "." && name != ".." && File(name).name == name
    }

    /**
     * Cancels all six timers. Each one is nullable, so timers never created are skipped.
     * Exceptions are swallowed so callers such as onDestroy can continue.
     */
    internal fun cancelTimers(){
        try {
            countDownTimer?.cancel()
            timedOutTimer?.cancel()
            submitPhoneNoTimer?.cancel()
            submitAccessCodeTimer?.cancel()
            setupTimer?.cancel()
            vipCardTimer?.cancel()
        }catch (e:Exception){}
    }

    /**
     * Hides all five panels, then reopens the one that fits the enabled login modes. It runs on
     * the UI thread because reset() and the click handlers can reach it from timer callbacks.
     */
    internal fun setUI(){
        requireActivity().runOnUiThread {
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
            requireActivity().findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
            (requireActivity() as MainActivity).hideBackBtn()
            requireView().findViewById<RelativeLayout>(R.id.banner_view).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.login_view).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.vip_card_view).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.phone_view).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.access_code_view).visibility = View.GONE

            // A missing or invalid config gives an empty object, so every optBoolean below is
            // false, loginCount stays 0 and the phone-number panel is shown.
            val tabConfig = try {
                JSONObject(sp.getString("tab_config"))
            } catch (e: Exception) {
                JSONObject()
            }
            val vipCardLogin = tabConfig.optBoolean("vip_card_login")
            val mobileLogin = tabConfig.optBoolean("mobile_login")
            val accessCodeLogin = tabConfig.optBoolean("access_code_login")

            // Example: with vip_card_login and mobile_login true and access_code_login false, the
            // count is 2. The chooser opens with the access-code row hidden, and card polling
            // starts because the card mode is on.
            loginCount = 0
            if (vipCardLogin) {
                loginCount++
                cardAllowed = true
                pollScanCard()
            }
            if (mobileLogin) {
                loginCount++
            }
            if (accessCodeLogin) {
                loginCount++
            }

            // The rows for disabled modes are hidden inside the chooser. The "mobile_or" divider
            // is hidden when either the card mode or the mobile mode is off.
            if (loginCount > 1) {
                // more than one login option: show the chooser with only the enabled ones
                requireActivity().findViewById<TextView>(R.id.toolbar_heading).text = getString(R.string.login_type_header)
                requireView().findViewById<RelativeLayout>(R.id.login_view).visibility = View.VISIBLE
                if (!vipCardLogin) {
                    requireView().findViewById<GifImageView>(R.id.tapCardGif1).visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.login_rfid_rl).visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.mobile_or).visibility = View.GONE
                }
                if (!mobileLogin) {
                    requireView().findViewById<RelativeLayout>(R.id.mobile_or).visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.login_mobile_rl).visibility = View.GONE
                }
                if (!accessCodeLogin) {
                    requireView().findViewById<RelativeLayout>(R.id.access_code_or).visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.login_access_code_rl).visibility = View.GONE
                }
            } else if (vipCardLogin) {
                // Exactly one mode is enabled from here on. The card panel takes priority over the
                // access-code panel, and the phone panel is the fallback, including when no mode
                // is enabled.
                cardAllowed = true
                requireActivity().findViewById<TextView>(R.id.toolbar_heading).text = getString(R.string.vip_card_header)
                requireView().findViewById<RelativeLayout>(R.id.vip_card_view).visibility = View.VISIBLE
            } else if (accessCodeLogin) {
                cardAllowed = false
                requireActivity().findViewById<TextView>(R.id.toolbar_heading).text = getString(R.string.access_code_header)
                requireView().findViewById<RelativeLayout>(R.id.access_code_view).visibility = View.VISIBLE
                requireView().findViewById<EditText>(R.id.access_code).requestFocus()
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
            } else {
                cardAllowed = false
                requireActivity().findViewById<TextView>(R.id.toolbar_heading).text = getString(R.string.mobile_number_header)
                requireView().findViewById<RelativeLayout>(R.id.phone_view).visibility = View.VISIBLE
                requireView().findViewById<EditText>(R.id.phoneNo).requestFocus()
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
            }
        }
    }
    /**
     * True while a card-scan request is in flight. pollScanCard will not send another until
     * updateVipCardResponse or handleVipCardError clears it.
     */
    internal var cardScanPoll:Boolean = false
    /**
     * Sends one VIP-card request only when the fragment is attached, no request is pending and the
     * stored page is "PHONE". Each response path that does not end in a result calls this again,
     * which keeps the poll loop running.
     */
    internal fun pollScanCard(){
        if(activity != null) {
            if (!cardScanPoll) {
                if (sp.getString("PAGE") == "PHONE") {
                    requireActivity().runOnUiThread {
                        cardScanPoll = true
                        otpModel.getVipCardDetails()
                    }
                }
            }
        }
    }

    /**
     * Collects a device status JSON: charging state, battery level, temperature, RAM size and free
     * RAM percentage, plus the stored coordinates when they are present. Any exception returns an
     * empty object instead.
     */
    internal fun getBatteryStatus():JSONObject{
        try{
            val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED )
            // Passing a null receiver returns the last sticky battery broadcast without
            // registering a listener; the result is null if there is no context.
            val batteryStatusBroadcastIntent: Intent? = context?.registerReceiver(null, intentFilter)
            val df = DecimalFormat("#.##")
            df.roundingMode = RoundingMode.CEILING

            // The extra is in tenths of a degree, and the integer division below drops the
            // remainder, so 315 becomes 31 and then 31.0. A reading of 0 is left out of the JSON.
            val temp: Int? = batteryStatusBroadcastIntent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)

            val batteryLevel: String = batteryStatusBroadcastIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, 0).toString()

            val batteryScale = batteryStatusBroadcastIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val isCharging: Boolean = batteryScale == BatteryManager.BATTERY_STATUS_CHARGING ||
                    batteryScale == BatteryManager.BATTERY_STATUS_FULL

            val chargePlug = batteryStatusBroadcastIntent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            val usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            val acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

            val actManager = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            actManager.getMemoryInfo(memInfo)
            // Converts bytes to GiB, so 3221225472 bytes becomes 3.0, formatted as "3 GB".
            val totalMemory = memInfo.totalMem / 1024.0.pow(3.0)
            // Free memory as a percentage of total. With the CEILING rounding mode and "#.##", a
            // value of 37.123 is written as "37.13 %".
            val availMemory = 100.0 * memInfo.availMem / memInfo.totalMem

            val batteryStatus = JSONObject()
            batteryStatus.put("charging",(isCharging||usbCharge||acCharge))
            batteryStatus.put("battery_level",batteryLevel)
            if(temp == null || temp != 0)
                batteryStatus.put("temp_in_celc", temp?.let { (it / 10).toFloat() })
            batteryStatus.put("ram_size", df.format(totalMemory) +" GB")
            batteryStatus.put("ram_available", df.format(availMemory) +" %")
            if(sp.getString("latitude").isNotEmpty()){
                batteryStatus.put("latitude",sp.getString("latitude"))
            }
            if(sp.getString("longitude").isNotEmpty()){
                batteryStatus.put("longitude",sp.getString("longitude"))
            }
            return batteryStatus
        }catch (e:Exception){
            e.printStackTrace()
            Timber.e("getBatteryStatus error : %s",e.toString())
            return JSONObject()
        }
    }

    /**
     * Stores the last known coordinates as strings under "latitude" and "longitude". When the
     * fused provider has no last fix, it asks for one fresh fix instead. It does nothing when
     * either location permission is missing or both providers are off.
     */
    @SuppressLint("MissingPermission")
    private fun getLastLocation() {
        try {
            // check if permissions are given and location is enabled
            if (checkPermissions() && isLocationEnabled()) {

                // getting last
                // location from
                // FusedLocationClient
                // object
                val locationTask:Task<Location> = mFusedLocationClient!!.lastLocation
                // Attaching the listener to the activity makes it run on the main thread, even
                // though getLastLocation is called from inside doAsync.
                locationTask.addOnCompleteListener(requireActivity(), OnCompleteListener<Location> { task ->
                    val location: Location? = task.result
                    if (location == null) {
                        requestNewLocationData()
                    } else {
                        sp.addString("latitude", location.latitude.toString())
                        sp.addString("longitude", location.longitude.toString())
                    }
                    Timber.d("lat : "+location?.latitude.toString() + ", long : "+location?.longitude.toString())
                })
            } else {
                Timber.d("getLastLocation - "+checkPermissions().toString()+" "+isLocationEnabled().toString()+" ")
            }
        }catch (e:Exception){
            e.printStackTrace()
            Timber.e("getLastLocation error :%s",e.toString())
        }
    }

    // method to check whether GPS or network location is enabled
    private fun isLocationEnabled(): Boolean {
        val locationManager = activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(
            LocationManager.NETWORK_PROVIDER)
    }

    // method to check for location permissions
    private fun checkPermissions(): Boolean {
        // Both coarse and fine location must be granted; if either is missing, the location lookup
        // is skipped.
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        return false
    }

    // initializing
    // FusedLocationProviderClient
    // object
    @SuppressLint("MissingPermission")
    private fun requestNewLocationData() {
        try{
            // Initializing LocationRequest
            // object with appropriate methods
            val mLocationRequest = LocationRequest()
            // High accuracy with zero intervals asks for a fix as soon as possible, and numUpdates
            // of 1 stops the updates after the first result.
            mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            mLocationRequest.interval = 0
            mLocationRequest.fastestInterval = 0
            mLocationRequest.numUpdates = 1

            // setting LocationRequest
            // on FusedLocationClient
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())
            // Called from the completion listener on the main thread, so Looper.myLooper() is the
            // main looper and mLocationCallback runs there.
            mFusedLocationClient!!.requestLocationUpdates(
                mLocationRequest, mLocationCallback,
                Looper.myLooper())
        }catch(e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Receives the single fresh fix requested above and writes it to the same keys that
     * getLastLocation uses.
     */
    private val mLocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            val mLastLocation: Location = locationResult.lastLocation
            sp.addString("latitude", mLastLocation.latitude.toString())
            sp.addString("longitude", mLastLocation.longitude.toString())
            Timber.d("Callback -> lat : "+mLastLocation.latitude.toString() + ", long1 : "+mLastLocation.longitude.toString())
        }
    }


    /**
     * Clears all stored values except the device and banner configuration keys, which are read
     * first and written back after the clear. It then writes empty or default values for every
     * per-session key. It acts only when this fragment is the visible one, so a callback arriving
     * after navigation does not wipe the next screen's session.
     */
    private fun resetPreferences(){
        if(activity != null) {
            if((requireActivity() as MainActivity).getObsoleteVisibleFragment() is OtpPhoneFragment) {
                Timber.d("func -> resetPreferences")
                val piIpAddress: String = sp.getString("pi_ip_address")
                val piURL: String = sp.getString("PI_URL")
                val domain: String = sp.getString("domain")
                val cameraIP: String = sp.getString("camera_ip")
                val cameraURL: String = sp.getString("camera_url")
                val tabConfig: String = sp.getString("tab_config")
                val env: String = sp.getString("ENV")
                val dateRestarted: String = sp.getString("date_restarted")
                val imei: String = sp.getString("imei")
                val bannerJSON: String = sp.getString("bannerJson")
                val bannerTimer: String = sp.getString("banner_timer")
                val bannerImageList: String = sp.getString("BannerImageList")
                val piTimer: String = sp.getString("pi_timer")
                val bannerTimeDuration:String = sp.getString("banner_timer")
                val tab_status_timer:String = sp.getString("tab_status_timer")

                // If the clear throws, the saved values are still written back below, so the
                // configuration keys end up holding the same values either way.
                try {
                    sp.clear(requireContext())
                } catch (e: Exception) {
                    e.printStackTrace()
                    Timber.e("%s",e.toString())
                }

                sp.addString("pi_ip_address", piIpAddress)
                sp.addString("PI_URL", piURL)
                sp.addString("domain", domain)
                sp.addString("camera_ip", cameraIP)
                sp.addString("camera_url", cameraURL)
                sp.addString("tab_config", tabConfig)
                sp.addString("ENV", env)
                sp.addString("date_restarted", dateRestarted)
                sp.addString("imei", imei)
                sp.addString("bannerJson", bannerJSON)
                sp.addString("banner_timer", bannerTimer)
                sp.addString("BannerImageList", bannerImageList)
                sp.addString("pi_timer", piTimer)
                sp.addString("banner_timer", bannerTimeDuration)
                sp.addString("tab_status_timer", tab_status_timer)
                EventLogger.addEvent(requireContext(), Event.RESET_PREFERENCES, HashMap())

                // Per-session defaults. "pi_idle_check" becomes true here, which is what allows
                // the update-check callbacks to act while the screen is idle.
                sp.addInt("reconnect_count", 0)
                sp.addString("user_phone", "")
                sp.addString("session_id", "")
                // The previous order id is copied before "order_id" is blanked on the next line,
                // so the order matters.
                if (sp.getString("order_id").isNotEmpty())
                    sp.addString("last_transacted_order_id", sp.getString("order_id"))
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
    }

    /**
     * Set once an update screen has been opened, so a later version-check response cannot open
     * PiUpdateFragment a second time. It is cleared only when initVariables runs again.
     */
    var isUpdateStarted = false
    /**
     * Runs the version check in the background. Its answer comes back through updatePiVerCheck.
     * The second part runs only when "pi_deployed" is false and a camera address is stored.
     */
    internal fun checkforPiUpdate() {
        doAsync {
            try {
                setupModel.piUpdateCheck()

                if(!sp.getBoolean("pi_deployed")) {
                    if (sp.getString("camera_ip").isNotEmpty()) {
                        Timber.d("pi update check - ssh started")
                        // A result of 101 from deployToMachine, with no update already started,
                        // opens the update screen and records "pi_ssh_update" as the upgrade kind.
                        if (sshClient.deployToMachine(sp.getString("camera_ip"), "pi",
                                "<SSH_PASSWORD>", "cd /neuu/app && sudo wget https://downloads.example/updateCameraPI.sh -O updateCameraPI.sh && sudo chmod +x updateCameraPI.sh && sudo ./updateCameraPI.sh") == 101 && !isUpdateStarted
                        ) {
                            Timber.d("camera pi update check- ssh update found")
                            isUpdateStarted = true
                            sp.addString("which_upgrade", "pi_ssh_update")
                            setPIUpdateScreen()
                        }
                    }
                }
            } catch (err: Exception) {
                err.printStackTrace()
            }
        }
    }

    /**
     * Reads the phone field on the UI thread. A 10-character value starts authentication and locks
     * the Verify button; any other length turns the field red and shows a toast.
     */
    private fun onMobileValid() {
        activity?.runOnUiThread {
            requireView().findViewById<EditText>(R.id.phoneNo).backgroundTintList = ColorStateList.valueOf(Color.GRAY);
            phone = requireView().findViewById<EditText>(R.id.phoneNo).text.toString()
            // Only the length is checked. For example "0123456789" passes, and the session id
            // becomes those digits followed by the current time without colons.
            if (phone.length == 10) {
                val sessionId: String = phone + CommonUtil.getCurrentTimeWithoutColon()
                sp.addString("session_id", sessionId)
                EventLogger.addEvent(requireContext(), Event.MOBILE_NUMBER_ENTERED, HashMap())
                otpModel.initAuth(phone, "order")
                // The button lock lasts 30 s. updateInitAuthResponse and updateOtpResponse then
                // either navigate or call showOtpFailed.
                submitPhoneNoTimer?.start()
                (requireActivity() as MainActivity).hideBackBtn()
            } else {
                requireView().findViewById<EditText>(R.id.phoneNo).backgroundTintList = ColorStateList.valueOf(Color.RED);
                val toast = Toast.makeText(context, "Please enter a valid mobile number", Toast.LENGTH_LONG)
                val group = toast.view
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
                val messageTextView = group!!.findViewById<TextView>(android.R.id.message)
                messageTextView.textSize = resources.getDimension(R.dimen._8ssp)
                messageTextView.setTextColor(resources.getColor(R.color.black,null))
                messageTextView.background = resources.getDrawable(R.drawable.rounded_border,null)
                messageTextView.setPadding(10,10,10,10)
                toast.view.background = resources.getDrawable(R.color.white,null)
                toast.show()
            }
        }
    }



    /**
     * Same flow as onMobileValid, but for a code of exactly six characters. The request result
     * arrives in updateGetAccessCodeData. This runs directly on the calling thread, which is the
     * click handler's UI thread.
     */
    private fun validateAccessCode() {
        requireView().findViewById<EditText>(R.id.access_code).backgroundTintList = ColorStateList.valueOf(Color.GRAY);
        accessCode = requireView().findViewById<EditText>(R.id.access_code).text.toString()
        if (accessCode.length == 6) {
            val sessionId: String = accessCode + CommonUtil.getCurrentTimeWithoutColon()
            sp.addString("session_id", sessionId)
            EventLogger.addEvent(requireContext(), Event.ACCESS_CODE_ENTERED, HashMap())
            otpModel.getAccessCodeOrderData(accessCode)
            submitAccessCodeTimer?.start()
            (requireActivity() as MainActivity).hideBackBtn()
        } else {
            requireView().findViewById<EditText>(R.id.access_code).backgroundTintList = ColorStateList.valueOf(Color.RED);
            val toast = Toast.makeText(context, "Please enter a valid access code", Toast.LENGTH_LONG)
            val group = toast.view
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
            val messageTextView = group!!.findViewById<TextView>(android.R.id.message)
            messageTextView.textSize = resources.getDimension(R.dimen._8ssp)
            messageTextView.setTextColor(resources.getColor(R.color.black,null))
            messageTextView.background = resources.getDrawable(R.drawable.rounded_border,null)
            messageTextView.setPadding(10,10,10,10)
            toast.view.background = resources.getDrawable(R.color.white,null)
            toast.show()
        }
    }


    /**
     * Sticky immersive mode hides the status and navigation bars; a swipe shows them only for a
     * short time.
     */
    internal fun hideNavigation() {
        activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or // hide nav bar
                View.SYSTEM_UI_FLAG_FULLSCREEN or // hide status bar
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * Read by the open-login handler and the banner error paths, so that setBanner(false) is
     * posted only when this is true. No method of this class assigns it.
     */
    var isBannerUp = false
    /**
     * Work is posted to the UI thread because banner callbacks and the countdown can arrive on
     * other threads.
     */
    internal fun setBanner(showBanner:Boolean){
        requireActivity().runOnUiThread(SetBannerRunnable(this,showBanner))
    }

    /**
     * Timers are stopped and the idle check is turned off before the fragment is replaced, so
     * reset() cannot fire after leaving. The "mpinEnabled" value stored by updateOtpResponse then
     * picks the next screen.
     */
    private fun setOTPScreen(){
        setupTimerStarted = false
        cancelTimers()
        sp.addBoolean("pi_idle_check",false)
        (requireActivity() as MainActivity).getStoredCards()
            if (sp.getBoolean("mpinEnabled")){
                (requireActivity() as MainActivity).changeFragment(
                    MpinFragment(),
                    false,
                    false,
                    false
                )
            }
            else{

                (requireActivity() as MainActivity).changeFragment(
                    OtpFragment(),
                    false,
                    false,
                    false
                )
            }
    }

    /**
     * Used by both update-check paths. It stops the timers and idle checks first, so no reset or
     * second update check interferes while the update screen is open.
     */
    private fun setPIUpdateScreen(){
        cancelTimers()
        sp.addBoolean("pi_idle_check",false)
        (requireActivity() as MainActivity).changeFragment(
            PiUpdateFragment(),
            false,
            false,
            false
        )
    }



    /**
     * The dialog is kept in alertCreate so that reset() can dismiss it when the inactivity timer
     * runs out.
     */
    private fun showTermsPopUp() {
        activity?.runOnUiThread {
            val builder = AlertDialog.Builder(requireContext())
            val title = TextView(requireContext())
            title.text="TERMS AND CONDITIONS"
            title.gravity = Gravity.CENTER
            title.setTextColor(resources.getColor(R.color.roboto_black, null))
            title.textSize = 25f
            title.setPadding(5,5,5,5)
            title.setTypeface(null, Typeface.BOLD)
            builder.setCustomTitle(title)
            builder.setView(R.layout.pop_up_terms)
            builder.setPositiveButton("Accept", AcceptTermsListener)

            alertCreate = builder.create()
            alertCreate?.show()
        }
    }


    /**
     * Runs when the 30-second countdown finishes. It clears the phone field and session
     * preferences, closes the terms dialog and restarts the countdown. It then decides what to
     * show: MobileFragment when "v1.5_flow" is set, the banner when downloaded images exist, or
     * otherwise the login UI.
     */
    internal fun reset() {
        if(activity != null) {
            if((requireActivity() as MainActivity).getObsoleteVisibleFragment() is OtpPhoneFragment) {
                Timber.d("func -> reset")
                requireView().findViewById<EditText>(R.id.phoneNo).text.clear()
                isIdle = true
                cardAllowed = true
                phone = ""
                requireView().findViewById<EditText>(R.id.phoneNo).backgroundTintList = ColorStateList.valueOf(Color.GRAY);
                resetPreferences()
                alertCreate?.dismiss()
                alertCreate?.cancel()
                countDownTimer?.start()

                // Prevents restarting the long setup timer while it is still running; only a
                // cancelled or never-started timer is started here.
                if(!setupTimerStarted) {
                    setupTimerStarted = true
                    setupTimer?.start()
                }
                var tabConfig: String = sp.getString("tab_config")
                val tabConfigJson = try {
                    JSONObject(tabConfig)
                } catch (e: Exception) {
                    JSONObject()
                }
                // A missing or invalid config gives false, so the banner-or-login choice below is
                // used.
                val v1_5FlowState: Boolean = tabConfigJson.optBoolean("v1.5_flow")
                if (v1_5FlowState) {
                    (requireActivity() as MainActivity).changeFragment(MobileFragment(), false, false, false)
                } else if (getImagesList().size != 0) {
                    setBanner(true)
                }else{
                    setUI()
                }
            }
        }
    }

    /**
     * The view is going away, so all timers stop and the idle check is turned off. Any exception,
     * including from requireView, is swallowed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        try {
            Timber.d("onDestroyView")
            setupTimerStarted = false
            cancelTimers()
            sp.addBoolean("pi_idle_check",false)
            imm.hideSoftInputFromWindow(requireView().getWindowToken(), 0)
        }catch (e:Exception){}
    }

    /**
     * Repeats the onDestroyView cleanup in case this is reached without it. cancelTimers tolerates
     * timers that were already cancelled.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            Timber.d("onDestroy")
            setupTimerStarted = false
            cancelTimers()
            sp.addBoolean("pi_idle_check",false)
            imm.hideSoftInputFromWindow(requireView().getWindowToken(), 0)
        }catch (e:Exception){}
    }


    /**
     * The presenter callbacks with empty bodies are ones this screen does not react to; their
     * interfaces still require them.
     */
    override fun updateStopCam() {
    }

    override fun removeProgress() {
    }

    override fun showProgress(isCancelable: Boolean) {
    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
    }

    override fun handleNetworkError(msg: String?) {
    }


    /**
     * One poll result. The in-flight flag is cleared first so that any pollScanCard call below can
     * send again. A response that is not valid JSON is treated as an empty object and falls
     * through to polling again.
     */
    override fun updateVipCardResponse(res: String?) {
        cardScanPoll = false
        Timber.d("updateVipCardResponse  -  "+res)
        var resJson = try {
            JSONObject(res)
        }catch(e:Exception) {
            JSONObject()
        }

        var data = resJson.optJSONObject("data")
        // When card login is not allowed, the result is ignored and polling continues.
        if(cardAllowed) {
            if (resJson.optString("status") == "True" && resJson.has("data")) {
                Timber.d("updateVipCardResponse - "+res)
                var hashMap = HashMap<String,Any>()
                hashMap["RD"] = resJson
                EventLogger.addEvent(requireContext(), Event.READ_VIP_CARD_RESPONSE_RECEIVED, hashMap)
                var phone_number: String =  data.optString("mobile")
                var card_number: String = data.optString("card_number")
                var state: String = data.optString("state")
                var user_name: String = data.optString("name","")
                var info = data.optJSONObject("info") ?: JSONObject()
                var order_id:String = info.optString("order_id")
                var door_size:Int = info.optInt("door_size")
                var door_ids:String = ""
                var active_door = info.optJSONArray("active_doors") ?: JSONArray()
                // Door ids are joined without a separator, so ["3","12"] is stored as "312".
                for(i in 0 until active_door.length()){
                    door_ids+=active_door.getString(i)
                }

                // Every field must be present and the state must be "CARD_DETECTED" for the card
                // to be accepted: a 10-character mobile, a card number, an order id, a non-zero
                // door size and at least one active door. The session id is then built from the
                // mobile number, as on the phone path.
                if ((phone_number.length == 10) && (card_number.length > 0) && (order_id.length > 0) && (door_size != 0) && (door_ids.length > 0) && (state == "CARD_DETECTED")) {
                    sp.addString("user_phone", phone_number)
                    sp.addString("order_id", order_id)
                    sp.addString("doorSize", door_size.toString())
                    sp.addString("door_id",door_ids)
                    val sessionId: String = phone_number + CommonUtil.getCurrentTimeWithoutColon()
                    sp.addString("session_id", sessionId)
                    EventLogger.addEvent(requireContext(), Event.CARD_DETECTED, HashMap())
                    var welcomeMsg = "Welcome "+user_name+" to ShopBox !"
                    vipCardStatus(true,welcomeMsg)
                } else {
                    var errorMsg = "Error scanning card.\nPlease try again later"
                    if(resJson.optString("msg").isNotEmpty()){
                        errorMsg = resJson.optString("msg")
                    }
                    // A detected card with incomplete data is reported as invalid. Any other state
                    // means no card yet, so polling goes on.
                    if(state == "CARD_DETECTED"){
                        EventLogger.addEvent(requireContext(), Event.INVALID_CARD, HashMap())
                        vipCardStatus(false,errorMsg)
                    }else{
                        pollScanCard()
                    }
                }
            } else {
                // The success flag failed or "data" was missing. "CARD_DETECTED" shows the error,
                // "CARD_NO_READER" posts a runnable, and any other state keeps polling.
                var state: String = data?.optString("state") ?: ""
                var errorMsg = "Error scanning card.\nPlease try again later"
                if(resJson.optString("msg").isNotEmpty()){
                    errorMsg = resJson.optString("msg")
                }
                if (state == "CARD_DETECTED") {
                    vipCardStatus(false,errorMsg)
                }
                else if (state == "CARD_NO_READER") {
                    activity?.runOnUiThread(VipCardNoReaderRunnable(this))
                }
                else{
                    pollScanCard()
                }
            }
        } else {
            pollScanCard()
        }
    }

    /**
     * On a request error, the flag is cleared and polling restarts from a background thread.
     */
    override fun handleVipCardError() {
        doAsync {
            cardScanPoll = false
            pollScanCard()
        }
    }

    private fun vipCardStatus(status: Boolean, message: String) {
        activity?.runOnUiThread(VipCardStatusRunnable(this,message,status))
    }

    /**
     * Handles the main version-check result only while "pi_idle_check" is true. A status equal to
     * the integer 1 opens the update screen once. Any other result, or a parse failure, moves on
     * to the camera check, or first to fetching the camera address when "camera_url" is one
     * character or shorter.
     */
    override fun updatePiVerCheck(res: String?) {
        try {
            if(sp.getBoolean("pi_idle_check")) {
                val retJSON = JSONObject(res)
                // opt returns the parsed number, so only a JSON integer 1 matches; the string "1"
                // does not.
                if (retJSON.opt("status") == 1 && !isUpdateStarted) {
                    isUpdateStarted = true
                    val msg: String = retJSON.optString("message")
                    sp.addString("PI_update_msg", msg)
                    sp.addString("which_upgrade", "pi_api_update")
                    setPIUpdateScreen()
                } else {
                    if (sp.getString("camera_url").length > 1) {
                        setupModel.cameraPiUpdateCheck()
                    } else {
                        setupModel.getCameraIpAddress()
                    }
                }
            }
        }  catch (e: Exception) {
            if(sp.getBoolean("pi_idle_check")) {
                if (sp.getString("camera_url").length > 1) {
                    setupModel.cameraPiUpdateCheck()
                } else {
                    setupModel.getCameraIpAddress()
                }
            }
            e.printStackTrace()
        }
    }

    override fun handlePiVerCheckError() {
    }

    override fun handleGetCameraIpError() {
    }

    override fun handleTabConfigError() {
    }

    /**
     * Stores the config only when the response parses to an object with at least one key. An error
     * or empty reply keeps the previous "tab_config". The new value is not applied to the UI until
     * setUI() runs again.
     */
    override fun updateTabConfig(res: String?) {
        requireActivity().runOnUiThread {
            Timber.d("updateTabConfig -> "+res)
            val tabConfig = try {
                JSONObject(res)
            } catch (e: Exception) {
                JSONObject()
            }
            if (tabConfig.keys().hasNext()) {
                sp.addString("tab_config", tabConfig.toString())
            }
        }
    }

    /**
     * Fills the payment-icons grid from imageIDs. getItem and getItemId return fixed values
     * because only getView is used.
     */
    inner class ImageAdapterGridView(private val mContext: Context) : BaseAdapter(){
        override fun getCount(): Int {
            return imageIDs.size
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val imageview: ImageView
            // A recycled view is reused as an ImageView; a new one is built only when none is
            // passed in.
            if (convertView == null){
                imageview = ImageView(mContext)
                imageview.layoutParams = GridLayoutManager.LayoutParams(100, 100)
                imageview.scaleType = ImageView.ScaleType.CENTER_INSIDE
                imageview.setPadding(10,10,10,10)
            }else{
                imageview = convertView as ImageView
            }
            imageview.setImageResource(imageIDs[position])
            return imageview
        }

    }

    /**
     * Drawable ids shown in the payments grid, in grid order; getCount uses the array's size.
     */
    var imageIDs = arrayOf(R.drawable.icon_paytm,
        R.drawable.ic_gpay,
        R.drawable.phone_pe_715_x_715,
        R.drawable.ic_sodexo,
        R.drawable.icon_bhim,
        R.drawable.whatsapp,
        R.drawable.credit_card,
        R.drawable.ic_truecaller_logo,
        R.drawable.unnamed,
        R.drawable.lazypay_icon)

    /**
     * Timer task that posts BannerSlideRunnable to the UI thread on each run. It does nothing when
     * the fragment is no longer attached to an activity.
     */
    inner class BannerSlideTask : TimerTask() {
        // Gives the runnable access to the outer fragment, because inside this class `this` is the
        // task.
        internal val fragment = this@OtpPhoneFragment
        override fun run() {
            activity?.runOnUiThread(BannerSlideRunnable(this))
        }
    }

    override fun handleMPINOtpError() {
    }

    override fun updateMPINOtpResponse(res: JSONObject) {
    }

    override fun handleSubmitMPINError() {
    }

    override fun updateSubmitMPINResponse(res: JSONObject) {
    }

    override fun handleRefillOtpError() {
    }

    override fun updateRefillOtpResponse(res: JSONObject) {
    }

    override fun updateStatusCapture() {
    }

    override fun handleStatusCaptureError() {
    }

    override fun updateIvrOtpResponse(res: JSONObject) {
    }

    override fun handleIvrError() {
    }

    override fun updateCheckServer(res: String?) {
        TODO("not implemented")
    }

    override fun handleCheckServer() {
        TODO("not implemented")
    }

    override fun updateMachineId(res: Any) {
    }

    override fun updateCameraPiVerCheck(res: String?) {
        try {
            if(sp.getBoolean("pi_idle_check")) {
                val retJSON = JSONObject(res)
                if (retJSON.opt("status") == 1 && !isUpdateStarted) {
                    isUpdateStarted = true
                    val msg: String = retJSON.optString("message")
                    sp.addString("PI_update_msg", msg)
                    sp.addString("which_upgrade", "camera_pi_update")
                    setPIUpdateScreen()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Blanking the URL makes the next updatePiVerCheck fetch the camera address again instead of
     * checking the stored one.
     */
    override fun handleCameraPiVerCheckError() {
        sp.addString("camera_url", "")
    }

    /**
     * A successful reply with an address longer than one character, received while idle checks are
     * on, stores that address. It then starts the camera version check, whose result arrives in
     * updateCameraPiVerCheck.
     */
    override fun updateGetCameraIp(res: String?) {
        try {
            val cameraData = JSONObject(res)
            if (res != "") {
                val status: Boolean = cameraData.getBoolean("success")
                if (status) {
                    if(sp.getBoolean("pi_idle_check")) {
                        val ip: String = cameraData.getString("camera_ip")
                        if (ip.length > 1) {
                            sp.addString("camera_ip", ip)
                            sp.addString("camera_url", "http://$ip:8100")
                            setupModel.cameraPiUpdateCheck()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Turns the access-code order into stored order data, then opens PickProductFragment. Every
     * path that does not reach the return below, including exceptions, ends in
     * handleAccessCodeDataError.
     */
    override fun updateGetAccessCodeData(res: JSONObject) {
        try {
            Timber.d("updateGetAccessCodeData res-  "+ res)
            val status = res.optBoolean("status")
            val msg = res.optString("msg")
            val data = res.optJSONObject("data")
            // The returned code must equal the one typed, so a late reply for an earlier code is
            // rejected.
            if(status&&data.getString("access_code") == accessCode){
                val proposedSKUJsonString = data.getString("proposed_sku_json")
                val proposedSKUJson = JSONArray(proposedSKUJsonString)
                val productdetail = ProductDetails()
                val listSkus = ArrayList<Skus>()
                if(proposedSKUJson.length() != 0) {
                    val doors_to_unlock = ArrayList<Int>()
                    for (i in 0 until proposedSKUJson.length()) {
                        val sku_item = proposedSKUJson.optJSONObject(i)
                        val skuobj = Skus()
                        skuobj.name = sku_item.optString("name")
                        skuobj.skuid = sku_item.optInt("skuid")
                        skuobj.door_id = sku_item.optInt("door_id")
                        skuobj.qty = sku_item.optInt("qty")
                        skuobj.unit_price = sku_item.optDouble("unit_price", 0.0)
                        // Example: qty 2 at unit_price 15.5 gives a sku_total of 31.0.
                        skuobj.sku_total = skuobj.qty * skuobj.unit_price
                        // Only items with a positive quantity add their door, and each door is
                        // added once. Doors 5 (qty 1), 2 (qty 2) and 5 (qty 0) give [5, 2], which
                        // is sorted to [2, 5] and stored as the text "[2, 5]".
                        if(skuobj.qty>0&&!doors_to_unlock.contains(skuobj.door_id)) {
                            doors_to_unlock.add(skuobj.door_id)
                        }
                        listSkus.add(skuobj)
                    }
                    productdetail.orderId = data.getString("order_id")
                    productdetail.res = true
                    productdetail.skus = listSkus
                    productdetail.total_amount = data.getDouble("invoice_bill")
                    Collections.sort(doors_to_unlock)
                    sp.addString("doors_to_open",doors_to_unlock.toString())
                    sp.addString("proposed_item_list", productdetail.toString())
                    sp.addString("access_code", data.getString("access_code"))
                    sp.addString("order_id", data.getString("order_id"))
                    sp.addString("user_phone", data.getString("mobile"))
                    sp.addString("calculated_price", data.getString("invoice_bill"))
                    sp.addString("total_bill_amount", data.getString("bill_amount"))

                    // Navigation needs at least one door to open and a non-empty order id. An
                    // order with no positive quantities is treated as a failure.
                    if((doors_to_unlock.size > 0)&&(data.getString("order_id").length > 0)){
                        cancelTimers()
                        val sessionId:String = sp.getString("session_id")
                        if(sessionId.length > 1){
                            // The camera is started once per session. "start_cam" stores the
                            // session id it was started for, so a repeated reply for the same
                            // session does not start it again.
                            if(sp.getString("start_cam")!=sessionId) {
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
                        sp.addBoolean("access_code_entry", true)
                        imm.hideSoftInputFromWindow(requireView().getWindowToken(), 0)
                        EventLogger.addEvent(requireContext(), Event.ACCESS_CODE_VERIFIED, HashMap())
                        activity?.runOnUiThread {
                            ((requireActivity() as MainActivity).changeFragment(
                                PickProductFragment(),
                                false,
                                false,
                                false
                            ))
                        }
                        return
                    }
                }
            }
            // Reached when the status is false, the code does not match, the item list is empty or
            // there is nothing to unlock.
            handleAccessCodeDataError()
        } catch (e: Exception) {
            e.printStackTrace()
            handleAccessCodeDataError()
        }
    }

    /**
     * Clears the session keys written while the code was checked, then shows the failure UI on the
     * main thread.
     */
    override fun handleAccessCodeDataError() {
        resetPreferences()
        showAccessCodeFailed()
    }

    /**
     * Stores the banner JSON, which maps file names to image URLs, and downloads each image in the
     * background under its key. "BannerImageList" is set to the full response at once, and
     * getImagesList later counts only keys whose file has been saved. An empty object or a parse
     * failure clears both keys and hides the banner.
     */
    override fun updateGetBannerResponse(res: String) {
        try {
            Timber.d("updateGetBannerResponse - "+ res)
            val jsonImageLinks = JSONObject(res)
            sp.addString("bannerJson", res)
            val jsonKeys: Iterator<String> = jsonImageLinks.keys()
            if (jsonKeys.hasNext()) {
                while (jsonKeys.hasNext()) {
                    try {
                        val key = jsonKeys.next()
                        val imageURL = jsonImageLinks.optString(key)
                        // Entries with an empty URL, or with a key that is not a bare file name,
                        // are skipped.
                        if (imageURL.isNotEmpty() && isPlainFileName(key)) {
                            // download each banner image and store it under its key
                            doAsync {
                                try {
                                    val downloadedImage = Picasso.get().load(imageURL).get()
                                    AppUtility.saveToInternalStorage(requireContext(), downloadedImage, key)
                                } catch (e: Exception) {
                                }
                            }
                        }
                    } catch (err: Exception) {
                    }
                }
                // Written before any download finishes; this is why getImagesList checks file
                // existence itself.
                sp.addString("BannerImageList", res)
                return
            }
            sp.addString("BannerImageList", "")
            sp.addString("bannerJson", "")
            if(isBannerUp){
                setBanner(false)
            }
        } catch (err: Exception) {
            sp.addString("BannerImageList", "")
            sp.addString("bannerJson", "")
            if(isBannerUp){
                setBanner(false)
            }
        }
    }

    /**
     * A failed fetch clears the stored banner data so that getImagesList returns nothing, and
     * reset() falls back to setUI.
     */
    override fun handleGetBannerError() {
        Log.d("getBannerList", "response failed")
        sp.addString("BannerImageList", "")
        sp.addString("bannerJson", "")
        if(isBannerUp){
            setBanner(false)
        }
    }


    /**
     * First step of phone sign-in: a "SUCCESS" status (in any case) moves on to completeAuth for
     * the same phone and the "order" purpose, whose reply arrives in updateOtpResponse.
     */
    override fun updateInitAuthResponse(res: JSONObject) {
        Log.d("InitAuth response", res.toString())
       if(res.optString("status").equals("SUCCESS",true)){
           otpModel.completeAuth(phone, "order")

       }else{
           showOtpFailed(false)
       }
    }

    override fun initAuthError() {
        showOtpFailed(false)
    }

    /**
     * On a "SUCCESS" status, stores the user profile and then opens the MPIN or OTP screen. A
     * missing type or mpin, or a disabled user, shows the failure UI instead, and the disabled
     * flag is passed to it.
     */
    override fun updateOtpResponse(res: JSONObject) {
        if(res.optString("status").equals("SUCCESS",true)){
            Log.d("complete Auth response", res.toString())
            // "data" arrives as a JSON string inside the response and is parsed separately.
            // "pendingAmount" is read from it without a null check, so a reply without it throws.
            val responseObj: JSONObject = JSONObject(res.optString("data"))
            mpin = responseObj.optString("mpin")
            mpinEnabled = responseObj.optBoolean("isMpinEnabled", false)
            userType = responseObj.optString("type")
            sp.addString("mpin", mpin)
            sp.addBoolean("mpinEnabled", mpinEnabled)
            sp.addString("offers_list", responseObj.optJSONArray("offers").toString())
            sp.addString("type", userType)
            sp.addString("enableAutoOtp", responseObj.optString("enableAutoOtp"))
            sp.addBoolean("isVipEnabled", responseObj.optBoolean("isVipEnabled"))

            sp.addString("post_paid_threshold",responseObj.optJSONObject("pendingAmount").optInt("post_paid_threshold").toString())
            sp.addString("wallet_balance",responseObj.optJSONObject("pendingAmount").optInt("total_balance").toString())

            // The disabled flag and "vipThreshold" are read from the top-level response rather
            // than from "data"; the threshold defaults to 200 when absent.
            var isUserDisabled:Boolean = res.optBoolean("isUserDisabled",false)
            sp.addBoolean("isUserDisabled",isUserDisabled)

            var vipThreshold:Int = res.optInt("vipThreshold",200)
            sp.addInt("vipThreshold",vipThreshold)

            // "user_phone" is written only on success, after the earlier resetPreferences call has
            // blanked it.
            if(userType != "" && mpin != "" && !isUserDisabled) {
                sp.addString("user_phone", phone)
                requireActivity().runOnUiThread {
                    hideNavigation()
                    setOTPScreen()
                }
            }else{
                requireActivity().runOnUiThread {
                    showOtpFailed(isUserDisabled)
                }
            }
        }else{
            showOtpFailed(false)
        }

    }

    /**
     * Clears the session keys before showing the failure, unlike the initAuthError path, which
     * only shows it.
     */
    override fun handleOtpError() {
        resetPreferences()
        showOtpFailed(false)
    }

    /**
     * Posted to the UI thread because the model callbacks that reach this may run on other
     * threads.
     */
    private fun showOtpFailed(userDisabled:Boolean) {
        requireActivity().runOnUiThread(ShowOtpFailedRunnable(this,userDisabled))
    }

    /**
     * Like showOtpFailed, the failure UI is posted to the UI thread, here for the access-code
     * path.
     */
    private fun showAccessCodeFailed() {
        requireActivity().runOnUiThread(ShowAccessCodeFailedRunnable(this))
    }
}
