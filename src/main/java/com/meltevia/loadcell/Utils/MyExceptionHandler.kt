/*
 * Handles uncaught exceptions by sending the stack trace with the device imei to Sentry and to a
 * local log, then scheduling a restart of MainActivity with a "reset" extra before ending the
 * process.
 */
package com.meltevia.loadcell.Utils

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.MyApplication
import com.meltevia.nueecore.Utils.services.FileHandler
import io.sentry.Sentry

class MyExceptionHandler(private val activity: Activity) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, ex: Throwable) {

        val fh = FileHandler()
        val sp = SharedPreferenceHelper("Load_cell_data",activity)
        val imei = sp.getString("imei")
        val stackTrace = Log.getStackTraceString(ex)
        Sentry.capture("imei ---> $imei $stackTrace")

        fh.appendLogs("ANR_LOGS", Log.getStackTraceString(ex))

        val intent = Intent(activity, MainActivity::class.java)
        intent.putExtra("reset", 1)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        val mPendingIntentId = 0
        val mPendingIntent = PendingIntent.getActivity(
            MyApplication.getInstance().baseContext, mPendingIntentId, intent,
            PendingIntent.FLAG_ONE_SHOT
        )
        val mgr = MyApplication.getInstance().baseContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Sets a one-shot alarm ten milliseconds ahead that launches the activity in a fresh task,
        // because the process is killed just below and cannot start it itself.
        mgr[AlarmManager.RTC, System.currentTimeMillis() + 10] = mPendingIntent
        activity.finish()
        System.exit(2)

    }
}
