/*
 * A countdown drives periodic housekeeping for OtpPhoneFragment. On each tick it may reboot the
 * device, and it limits how often the banner, Pi network and status capture requests run. Each
 * limit compares the time elapsed since a timestamp stored under its own key in the fragment's
 * preferences, and the timestamp is stamped before the work is dispatched. On finish it either
 * switches to MobileFragment when the config flag is set, or refreshes the banner and restarts the
 * fragment's setupTimer so the cycle repeats.
 */
package com.meltevia.loadcell.Otp.view

import android.os.CountDownTimer
import android.util.Log

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.MyApplication
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.v2UI.view.MobileFragment
import com.meltevia.nueecore.Utils.services.FileHandler

import java.util.Date

import org.jetbrains.anko.doAsync
import org.json.JSONObject

import timber.log.Timber

class SetupCountDownTimer(
    private val fragment: OtpPhoneFragment,
    millisInFuture: Long,
    countDownInterval: Long
) :
    CountDownTimer(millisInFuture, countDownInterval) {


    override fun onTick(millisUntilFinished: Long) {
        Log.d("setup timer", "setup timer count....." + millisUntilFinished / 1000)

        try {
            val currentTime = Date()
            val time = fragment.dateFormat.format(currentTime)
            // The remaining time is cut to whole seconds and zero-padded, so 59,400 ms becomes
            // "59"; later checks parse it back to an int.
            val secondsLeft =
                String.format(
                    "%02d",
                    millisUntilFinished / 1000
                )

            val now = fragment.onlyDateFormat.format(currentTime)

            //Reboot Tab
            if (CommonUtil.rebootCheck(
                    fragment.sp.getString("tab_config"),
                    fragment.sp.getString("date_restarted"),
                    now)
            ) {
                // A reboot fires only when the hour formatter gives 3 and exactly 60 whole seconds
                // remain, for example 60,900 ms. Today's date is stored under date_restarted
                // before the restart is logged and the device reboots.
                if (fragment.hourFormat.format(currentTime).toInt() == 3) {
                    if (secondsLeft.toInt() == 60) {
                        fragment.sp.addString("date_restarted", now)
                        val fileHandler = FileHandler()
                        fileHandler.appendLogs(
                            "APP_REBOOT", "IMEI^"
                                    + fragment.sp.getString("imei")
                                    + "|RESTART_AT^"
                                    + CommonUtil.getTimeStampinString()
                        )
                        MyApplication.getInstance()
                            .rebootDevice()
                    }
                }
            }


            // Each elapsed time below is compared against a threshold in milliseconds, and a
            // result of 0 counts as unset, so the action runs at once.
            val bannerTime =
                CommonUtil.getTimeDifference(fragment.requireContext(), "banner_timer")
            val piTime = CommonUtil.getTimeDifference(
                fragment.requireContext(),
                "pi_timer"
            )

            val statusTime = CommonUtil.getTimeDifference(
                fragment.requireContext(),
                "tab_status_timer"
            )

            //if banner time difference is more than 5 minutes call Banner API again
            if (bannerTime == 0L || bannerTime > 300000) {
                // The timestamp is stored before the async request starts, so ticks within the
                // next 300,000 ms skip the request even while it is still running.
                fragment.sp.addString("banner_timer", time)
                doAsync {

                    Timber.d("Banner request sent")
                    fragment.bannerModel.getBannerList("HOME")
                }
            }

            // if pi_time is unset, or more than 5 minutes old while under 180 seconds remain
            if (piTime == 0L || piTime > 300000 && secondsLeft.toInt() < 180) {
                fragment.sp.addString(
                    "pi_timer", time
                )
                Timber.d("Pi Network check started")
                fragment.checkforPiUpdate()
            }


//            if tab data is more than 2 mins (Restart timer )
            if (statusTime == 0L || statusTime > 120000) {
                fragment.sp.addString("tab_status_timer", time)
                doAsync {
                    // This block runs off the calling thread, so the outer try cannot catch its
                    // exceptions and it needs its own handler.
                    try {
                        Timber.d("setupTimer call statuscapture")
                        val status = fragment.getBatteryStatus()
                        Timber.d("battery status :%s", status)
                        fragment.setupModel.getStatusCapture(status.toString())
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    override fun onFinish() {
        // A missing or unparseable config falls back to an empty object, so optBoolean returns
        // false and the banner path runs.
        val config = try {
            JSONObject(fragment.sp.getString("tab_config"))
        } catch (e: Exception) {
            JSONObject()
        }
        if (config.optBoolean("v1.5_flow")) {
            (fragment.requireActivity() as MainActivity).changeFragment(
                MobileFragment(),
                false,
                false,
                false
            )
            // This screen is gone now, so its timer is not restarted.
            return
        } else {
            // The banner is refreshed only when the fragment has images to show.
            if (fragment.getImagesList().size != 0) {
                fragment.setBanner(true)
            }
        }
        // The flag is set before restarting whatever timer the fragment holds; nothing restarts if
        // setupTimer is null.
        fragment.setupTimerStarted = true
        this.fragment.setupTimer?.start()
    }
}
