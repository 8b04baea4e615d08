package com.meltevia.loadcell.Utils

import android.content.Context

import com.meltevia.loadcell.Constants.Event
import com.meltevia.nueecore.Utils.services.FileHandler

import java.util.HashMap

class EventLogger {
    companion object {
        private lateinit var imei: String
        private lateinit var sp: SharedPreferenceHelper
        private lateinit var ver: String
        private var appName = "android"

        /**
         * Builds one line of KEY^value fields joined by "|" and appends it to EVENT_LOG. The
         * timestamp is last and has no trailing separator.
         */
        fun addEvent(context: Context, event: Event, data: Map<out Any?, Any?>) {
            val fileHandler = FileHandler()
            // Preferences are reread on every call, so each event reflects the current session,
            // order and imei.
            sp = SharedPreferenceHelper("Load_cell_data", context)
            var eventText = ""

            // Add session id
            eventText += "SE" + "^" + sp.getString("session_id") + "|"

            // Add event name
            eventText += "EV" + "^" + event + "|"

            // Add order id
            if (sp.getString("order_id").isNotEmpty()) {
                // The OD field is added only when an order id is stored.
                eventText += "OD" + "^" + sp.getString("order_id") + "|"
            }

            // Add imei
            imei = sp.getString("imei")
            eventText += "IMEI" + "^" + imei + "|"

            // Add system name
            eventText += "SYS" + "^" + appName + "|"

            // Add environment
            eventText += "ENV" + "^" + "prod" + "|"

            // Add app version
            ver = AppUtility.getApplicationVersion(context).toString()
            eventText += "V" + "^" + ver + "|"

            // Add metadata to log
            if (data.isNotEmpty()) {
                // Entries follow HashMap iteration order, which is unspecified. Values are written
                // via their string form.
                for ((k, v) in data) {
                    eventText += k.toString() + "^" + v + "|"
                }
            }

            // Add time stamp
            eventText += "TS" + "^" + CommonUtil.getTimeStampwithHyphen()
            // Appending event file
            fileHandler.appendEvent("EVENT_LOG", eventText)
        }

        /** The form that also records a request's status, e.g. "request_sent". */
        fun addEvent(context: Context, event: Event, status: String, data: Map<out Any?, Any?>) =
                addEvent(context, event, HashMap<Any?, Any?>(data).apply { put("status", status) })
    }
}
