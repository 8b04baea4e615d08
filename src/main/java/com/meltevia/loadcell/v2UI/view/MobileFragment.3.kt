package com.meltevia.loadcell.v2UI.view

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.CountDownTimer
import android.widget.EditText
import android.widget.TextView
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.Settings.presenter.CamPresenter
import com.meltevia.loadcell.Setup.presenter.SetupPresenter
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.order.OrderPresenter
import com.meltevia.loadcell.v2UI.presenter.MobilePresenter
import com.meltevia.nueecore.Utils.services.FileHandler
import com.meltevia.nueecore.common.BaseFragment

import java.math.RoundingMode
import java.text.DecimalFormat
import kotlin.math.pow

import org.jetbrains.anko.doAsync
import org.json.JSONObject

import timber.log.Timber

/**
 * Acts as presenter for several flows, so callbacks from each of them land in this fragment.
 */
class MobileFragment : BaseFragment(), MobilePresenter, OtpPresenter, SetupPresenter, OrderPresenter,CamPresenter
{
    private var setupTimer: CountDownTimer? = null

    private var setupTimerStopped = false
    lateinit var sp : SharedPreferenceHelper

    private val fh = FileHandler()

    private var restrictedDoors: MutableList<String> = mutableListOf()
    private var ad: AlertDialog? = null

    private val setupModel = SetupModel(this)

    // Inserts txt into str at pos and leaves the cursor just after it. pos must lie within
    // 0..length, or substring throws. For example, "abc" with pos 1 and "X" gives "aXbc" with the
    // cursor at 2.
    private fun setKeyboardText(str: EditText, txt: TextView, pos: Int) {
        str.text.toString().substring(0, pos).plus(txt.text).plus(
            str.text.toString().substring(pos, str.text.toString().length)
        ).also { str.setText(it) }
        // The check uses the new, longer text, so pos + 1 assumes exactly one character was
        // inserted.
        if (pos < str.text.length)
            str.setSelection(pos + 1)
        else
            str.setSelection(str.text.length)
    }


    // With startNew, any running countdown is cancelled before a fresh one replaces it.
    private fun pingTimer(startNew: Boolean) {
        if (startNew) {
            setupTimer?.cancel()
            setupTimer = null
        }
        fh.appendLogs(
            "STATUS_CAPTURE",
            "IMEI^${sp.getString("imei")}|STARTING_TIMER^${CommonUtil.getTimeStampinString()}"
        )
        // This runs 310 one-second ticks (5 min 10 s), and every tick repeats the session, idle
        // and partial-release checks.
        setupTimer = object : CountDownTimer(310000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                if (CommonUtil.notRestartedLately()) {
                    if (!CommonUtil.notExceededSessionTime()) {
                        setupModel.extendOnGoingSession()
                    }
                    setupModel.checkIfPiFree()
                    setupModel.checkPartialItemRelease()

                    CommonUtil.getUserPhone { phone ->

                        if (phone.isNotEmpty() && sp.getString("refill_agent_phone").isEmpty()) {
                            fh.appendLogs(
                                "STATUS_CAPTURE",
                                "IMEI^${sp.getString("imei")}|SEND_TELEMETRY_PHN^${CommonUtil.getTimeStampinString()}"
                            )
                            uploadPiStatus(
                                false,
                                CommonUtil.isNetworkAvailable(context!!),
                                phone
                            )
                        } else if (sp.getString("refill_agent_phone").isNotEmpty()) {
                            fh.appendLogs(
                                "STATUS_CAPTURE",
                                "IMEI^${sp.getString("imei")}|REFILL_AGENT_IN_PROGRESS^${CommonUtil.getTimeStampinString()}"
                            )
                            Timber.e("Refill agent is in progress. Either continue or exit the flow to activate the tablet")
                        } else {
                            fh.appendLogs(
                                "STATUS_CAPTURE",
                                "IMEI^${sp.getString("imei")}|TIMER_FINISHED^${CommonUtil.getTimeStampinString()}"
                            )
                            Timber.e("Timer finished. Either the tablet was already blocked or there's no internet")
                            // While the OTP screen is shown, the failure path is skipped and the
                            // countdown is not restarted.
                            if (CommonUtil.getVisibleFragment() !is OtpScreen) {
                                MDCToastUtils().makeSNACK(
                                    MDCToastUtils.TOAST.TYPE_ERROR,
                                    "Something went wrong! Didn't reach server for 5 mins."
                                )
                                // Doors are unlocked only when none are restricted and PI_URL is
                                // not a localhost address.
                                if (restrictedDoors.isEmpty() && !sp.getString("PI_URL").contains("localhost")) launchOnUI {
                                    unlockDoor("DOOR_LIST")
                                }
                                // Restarts the countdown from 310 s. This also happens after a
                                // recent restart, so the checks never run until that window
                                // passes.
                                pingTimer(true)
                            }
                        }
                    }
                } else {
                    fh.appendLogs(
                        "STATUS_CAPTURE",
                        "IMEI^${sp.getString("imei")}|RESTART_LATELY^${CommonUtil.getTimeStampinString()}"
                    )
                    pingTimer(true)
                }
            }

            override fun onFinish() {
                Timber.e("onFinish pingTimer")
                setupTimer?.cancel()
            }
        }.start()
    }

    // The flag records that the timer was stopped on purpose, separately from the nulled
    // reference.
    fun stopPingTimer() {
        setupTimer?.cancel()
        setupTimer = null
        setupTimerStopped = true
    }

    internal fun resetPreferences() {
        // This only acts while this fragment is the visible one. Otherwise the call does nothing.
        if (getActivity() != null &&
            (getActivity() as MainActivity).getObsoleteVisibleFragment() is MobileFragment) {
            ad?.cancel()
            EventLogger.addEvent(context!!, Event.RESET_PREFERENCES, hashMapOf())
            // These device and configuration values are read before the clear so they survive it.
            // Every other key falls back to the defaults written below.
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
            // A failed clear is only logged. The saved values are still written back afterwards.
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
            sp.addInt("reconnect_count", 0)
            sp.addString("user_phone", "")
            sp.addString("session_id", "")
            // The last order id is updated only when there was an order. Otherwise the previous
            // one is kept.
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
        return try {
            // Read the sticky battery broadcast
            val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // A null receiver returns the sticky battery intent without registering anything.
            val batteryStatus = context?.registerReceiver(null, ifilter)
            val df = DecimalFormat("#.##")
            // CEILING rounds up, so 3.721 is formatted as "3.73".
            df.roundingMode = RoundingMode.CEILING

            // Get tablet temperature
            val tempInCelc = batteryStatus?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
            // If no battery intent is available, this becomes the text "null".
            val level: String = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, 0).toString()
            val status = batteryStatus?.getIntExtra(
                BatteryManager.EXTRA_STATUS,
                -1
            )
            // The device is reported as charging if either the status says so or it is plugged
            // into USB or AC.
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
            // If context is null, this cast throws, and the catch returns an empty object.
            val activityManager =
                context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager.getMemoryInfo(memoryInfo)
            // Converts bytes to GiB. For example, 4294967296 bytes gives 4.0.
            val totalRAM = memoryInfo.totalMem / 1024.0.pow(3.0)
            // This is the free share of RAM. For example, 1 GB available of 4 GB gives 25.0.
            val memoryUse = memoryInfo.availMem.toDouble() / memoryInfo.totalMem * 100.0

            // Create json object to send
            val json = JSONObject()
            json.put("charging", (isCharging || usbCharge || acCharge))
            json.put("battery_level", level)
            if (tempInCelc != null) {
                // The temperature comes in tenths of a degree, and integer division drops the
                // fraction before converting to float, so 325 gives 32.0. A reading of 0 is left
                // out.
                if (tempInCelc != 0) json.put("temp_in_celc", (tempInCelc / 10).toFloat())
            }
            json.put("ram_size", "${df.format(totalRAM)} GB")
            json.put("ram_available", "${df.format(memoryUse.toDouble())} %")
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
        // The update check runs off the main thread, and its exceptions are only printed.
        doAsync {
            try {
                setupModel.piUpdateCheck()
            } catch(ex: Exception) {
                ex.printStackTrace()
            }
        }

    }


}
