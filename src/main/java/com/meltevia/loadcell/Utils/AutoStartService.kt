/*
 * Service that waits ten seconds after its first start and then relaunches MainActivity in a fresh
 * task if the stored app_status flag is true. onCreate builds the preference helper and the timer.
 * onStartCommand starts the timer only while the stored service_started flag is unset, and sets
 * that flag first, so later starts skip it. onDestroy cancels the timer.
 */
package com.meltevia.loadcell.Utils

import android.app.Service
import android.content.Intent
import android.os.CountDownTimer
import android.os.IBinder

import com.meltevia.loadcell.MainActivity

class AutoStartService : Service() {

    internal var countDownTimer: CountDownTimer? = null

    lateinit var sp: SharedPreferenceHelper

    override fun onCreate() {
        try {
            sp = SharedPreferenceHelper("Load_cell_data", applicationContext)
            countDownTimer = object : CountDownTimer(10000, 1000) {
                override fun onTick(millisUntilFinished: Long) {

                }

                override fun onFinish() {
                    // Read when the countdown ends, not when it starts.
                    if (sp.getBoolean("app_status")) {
                        val i = Intent(application, MainActivity::class.java)
                        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(i)
                    }
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            if (!sp.getBoolean("service_started")) {
                sp.addBoolean("service_started", true)
                countDownTimer!!.start()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
        // Asks the system to recreate the service after it is killed.
        return Service.START_STICKY
    }

    override fun onDestroy() {
        countDownTimer?.cancel()
        super.onDestroy()
    }

}
