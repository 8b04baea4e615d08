/*
 * Handles one broadcast by writing the intent's data to the "update-log" file and then asking the
 * application to reboot.
 */
package com.meltevia.loadcell.Settings.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.meltevia.loadcell.MyApplication
import com.meltevia.nueecore.Utils.services.FileHandler

/**
 * Logs the received intent data and reboots the device.
 */

class UpdateReceiver : BroadcastReceiver() {
    /**
     * dataString!! throws when the intent carries no data URI, so in that case neither the log
     * line nor the reboot happens.
     */
    override fun onReceive(context: Context, intent: Intent) {
        FileHandler().appendLogs("update-log", "data in intent --- ${intent.dataString!!}")
        MyApplication.getInstance().rebootDevice()
    }
}
