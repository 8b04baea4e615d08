/*
 * Runs housekeeping for a MobileFragment on each countdown tick: a possible once-a-day reboot, a
 * Pi update check, a device status upload, a tab config fetch and a camera ping. Each periodic job
 * compares the time since a timestamp saved in the fragment's sp store, read via
 * CommonUtil.getTimeDifference, against its interval, and writes a fresh timestamp when it runs.
 * Network work runs on background threads through doAsync. When the countdown ends, the activity
 * switches to a SetupFragment unless the fragment has set setupTimerStopped.
 */
package com.meltevia.loadcell.v2UI.view

import android.content.Context
import android.os.CountDownTimer
import android.net.wifi.WifiManager

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.MyApplication
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.CommonUtil

import java.math.BigInteger
import java.net.InetAddress
import java.util.Date

import org.apache.commons.lang3.ArrayUtils
import org.jetbrains.anko.doAsync
import org.json.JSONObject

import timber.log.Timber

class PingTimer(private val fragment: MobileFragment, val millisInFuture: Long, private val countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        val now = Date()
        val timeStamp = fragment.dateFormat.format(now)
        // Whole seconds left, truncated: 59,800 ms gives 59. The zero-padding is dropped again by
        // toInt.
        val seconds = String.format("%02d", millisUntilFinished / 1000).toInt()
        Timber.d("pingTimer value - $seconds")
        val today = fragment.onlyDateFormat.format(now)
        try {
            val tabConfig = fragment.sp.getString("tab_config")
            val lastRestartedDate = fragment.sp.getString("date_restarted")
            if (CommonUtil.rebootCheck(tabConfig, lastRestartedDate, today)) {
                val hour = fragment.hourFormat.format(now).toInt()
                // The reboot fires only in the 3 o'clock hour, on the tick that lands exactly on
                // 60 seconds left. The date is stored first and is passed to rebootCheck on later
                // ticks.
                if (hour == 3 && seconds == 60) {
                    try {
                        fragment.sp.addString("date_restarted", today)
                        MyApplication.getInstance().rebootDevice()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A failed lookup leaves 0, which the checks below treat like a job that has never run, so
        // it fires.
        var last_pi_timer_difference: Long = 0
        try {
            last_pi_timer_difference = CommonUtil.getTimeDifference(fragment.context!!, "pi_timer")
        } catch (ignored: Exception) {
        }

        var last_tab_status_timer_difference: Long = 0
        try {
            last_tab_status_timer_difference =
                CommonUtil.getTimeDifference(fragment.context!!, "tab_status_timer")
        } catch (ignored: Exception) {
        }

        var last_tab_config_timer_difference: Long = 0
        try {
            last_tab_config_timer_difference =
                CommonUtil.getTimeDifference(fragment.context!!, "flow_check_timer")
        } catch (ignored: Exception) {
        }

        var last_cam_timer_difference: Long = 0
        try {
            last_cam_timer_difference =
                CommonUtil.getTimeDifference(fragment.context!!, "cam_ping_timer")
        } catch (ignored: Exception) {
        }

        // Runs when no record exists, or when more than 300,000 ms (five minutes) have passed and
        // fewer than 180 seconds remain in the countdown.
        if (last_pi_timer_difference == 0L || ((last_pi_timer_difference > 1000 * 60 * 5) && seconds < 180)) {
            try {
                fragment.sp.addString("pi_timer", timeStamp)
                fragment.checkforPiUpdate()
            } catch (ignored: Exception) {
            }
        }

        // At most every five minutes, this block collects battery and Wi-Fi details in the
        // background and uploads them via setupModel.getStatusCapture.
        if (last_tab_status_timer_difference == 0L || last_tab_status_timer_difference > 1000 * 60 * 5) {
            doAsync {
                var statusJson: JSONObject
                try {
                    statusJson = fragment.getBatteryStatus()
                } catch (e: Exception) {
                    // An empty object lets the Wi-Fi fields and the upload still go ahead.
                    statusJson = JSONObject()
                }
                try {
                    fragment.wifiManager = fragment.context?.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    val connectionInfo = fragment.wifiManager.connectionInfo
                    val ssid = connectionInfo.ssid
                    // The IP address is stored little-endian, so reverse the bytes
                    var ipAddress = BigInteger.valueOf(connectionInfo.ipAddress.toLong()).toByteArray()
                    ArrayUtils.reverse(ipAddress)
                    // getByAddress needs 4 or 16 bytes. Any other length throws, and the catch
                    // below then sends the JSON without these fields.
                    val ipAddressStr = InetAddress.getByAddress(ipAddress).hostAddress
                    statusJson.put("ssid", ssid)
                    statusJson.put("ip_addr", ipAddressStr)
                    statusJson.put("last_mdns_thread_ts", fragment.sp.getString("last_mdns_thread_ts"))
                    statusJson.put("last_mdns_pi_ts", fragment.sp.getString("last_mdns_pi_ts"))
                } catch (ignored: Exception) {
                }
                // This is stamped even when status collection failed, so the next attempt waits
                // the full interval.
                fragment.sp.addString("tab_status_timer", timeStamp)
                try {
                    fragment.fh.appendLogs(
                        "STATUS_CAPTURE",
                        "IMEI^" + fragment.sp.getString("imei") + "|STATUS_CAPTURE_STARTED_AT^" + CommonUtil.getTimeStampinString()
                    )
                    fragment.setupModel.getStatusCapture(statusJson.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // Tab config is refreshed at most every three minutes. The stamp is written before the
        // background fetch, so a failing fetch still waits the full interval.
        if (last_tab_config_timer_difference == 0L || last_tab_config_timer_difference > 1000 * 60 * 3) {
            fragment.sp.addString("flow_check_timer", timeStamp)
            doAsync {
                try {
                    fragment.setupModel.getTabConfig(fragment.sp.getString("imei"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // The camera is pinged at most once a minute, with the stamp written before the background
        // ping.
        if (last_cam_timer_difference == 0L || last_cam_timer_difference > 1000 * 60 * 1) {
            fragment.sp.addString("cam_ping_timer", timeStamp)
            doAsync {
                fragment.camModel.pingCam()
            }
        }
    }

    override fun onFinish() {
        // When setupTimerStopped is set, the fragment stays on screen after the countdown runs
        // out.
        if (!fragment.setupTimerStopped) {
            (fragment.activity!! as MainActivity).changeFragment(
                SetupFragment(),
                false,
                false,
                false
            )
        }
    }
}
