/*
 * Static helpers for timestamps and elapsed time, day gaps, MD5 hex hashing, a JSON-driven reboot
 * decision, base-URL selection and blocking copy and paste. The date helpers share fixed patterns
 * and one mutable date field. getTimeDifference parses the yyyy-MM-dd HH:mm:ss:SSS form that
 * getTimeStampinString writes, and rebootCheck builds on dateDiff.
 */
package com.meltevia.loadcell.Utils

import android.annotation.SuppressLint
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import org.json.JSONObject
import android.content.Context

class CommonUtil {
    companion object {

        @SuppressLint("SimpleDateFormat")
        private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
        @SuppressLint("SimpleDateFormat")
        private val timeFormatter = SimpleDateFormat("HH:mm:ss:SSS")
        private val onlyDateFormat = SimpleDateFormat("yyyy-MM-dd")
        /**
         * Overwritten by each timestamp helper and by getTimeDifference, so it holds whichever
         * time was set last.
         */
        var date = Date()

        /**
         * Returns milliseconds since the timestamp stored under key, about 60000 for one written a
         * minute ago; an empty or unparsable value gives 0.
         */
        fun getTimeDifference(context: Context, key: String): Long {
            try {
                val sp = SharedPreferenceHelper("Load_cell_data", context)
                if (sp.getString(key).isNotEmpty()) {
                    date = formatter.parse(sp.getString(key))
                    return Date().time - date.time
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
            return 0
        }

        fun getTimeStampinString(): String {
            date = Date()
            return formatter.format(date).toString()
        }

        fun getTimeStampwithHyphen(): String {
            date = Date()
            // Colons and the space become hyphens, giving yyyy-MM-dd-HH-mm-ss-SSS.
            return formatter.format(date).replace(":", "-").replace(" ", "-")
        }


        fun getCurrentTimeWithoutColon(): String {
            date = Date()
            return timeFormatter.format(date).replace(":", "")
        }

        /**
         * Returns the lowercase 32-character hex MD5 of the UTF-8 bytes, or an empty string if MD5
         * is unavailable.
         */
        fun md5(s: String): String {
            try {
                // Create MD5 Hash
                val MD5 = "MD5"
                val digest = MessageDigest.getInstance(MD5)
                digest.update(s.toByteArray())
                val messageDigest = digest.digest()

                // Create Hex String
                val hexString = StringBuffer()
                for (aMessageDigest in messageDigest) {
                    // Masking turns a negative byte such as -1 into ff, and the loop pads a lone
                    // digit like a to 0a.
                    var h = Integer.toHexString((0xFF and aMessageDigest.toInt()))
                    while (h.length < 2) h = "0" + h
                    hexString.append(h)
                }
                return hexString.toString()

            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }

            return ""
        }

        private val weekdayFormat = SimpleDateFormat("EEEE")

        /**
         * Returns the absolute whole-day gap between two yyyy-MM-dd strings, or -1 if either is
         * empty or unparsable.
         */
        fun dateDiff(date1: String, date2: String): Int {
            var res = -1
            try {
                if (date1.isNotEmpty() && date2.isNotEmpty()) {
                    val d1: Date
                    val d2: Date
                    d1 = onlyDateFormat.parse(date1)
                    d2 = onlyDateFormat.parse(date2)
                    //in milliseconds
                    val diff: Long = if (d2.time > d1.time) {
                        d2.time - d1.time
                    } else {
                        d1.time - d2.time
                    }
                    // Integer division by 86400000 ms drops the remainder, so a 47-hour gap gives
                    // 1.
                    val diffDays = diff / (24 * 60 * 60 * 1000)
                    res = diffDays.toInt()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return res
        }

        fun rebootCheck(config: String, lastRestartedDate: String, todayDate: String): Boolean {
            // Unparsable config becomes an empty object and a missing reboot_config gives null;
            // both end in false.
            val rebootConfig: JSONObject? = try {
                JSONObject(config).optJSONObject("reboot_config")
            } catch (e: Exception) {
                JSONObject()
            }
            if (rebootConfig != null && rebootConfig.optBoolean("reboot_enabled", false)) {
                val reboot_interval: Int = rebootConfig.optInt("reboot_interval")
                val reboot_days = rebootConfig.optJSONArray("reboot_days")
                val rebootDays = ArrayList<String>()
                for (i in 0 until (reboot_days?.length() ?: 0)) {
                    val day = reboot_days.optString(i, "none")
                    rebootDays.add(day.uppercase(Locale.getDefault()))
                }
                // EEEE uses the default locale, so reboot_days must hold weekday names in the
                // device language.
                val current_day = weekdayFormat.format(Date())
                val daysSinceRestart = dateDiff(lastRestartedDate, todayDate)
                // A nonzero interval triggers once the days since the last restart reach it: with
                // interval 3, a restart 2 days back falls through, 3 days back returns true, and
                // an empty lastRestartedDate gives -1, which also returns true.
                if (reboot_interval != 0 && (daysSinceRestart == -1 || daysSinceRestart >= reboot_interval)) {
                    return true
                } else if (rebootDays.size > 0 && rebootDays.contains(current_day.uppercase(Locale.getDefault()))) {
                    return true
                } else return reboot_interval == 0 && rebootDays.size == 0 && lastRestartedDate != todayDate

            }
            return false

        }


        /**
         * A non-empty cloud_url in settings wins. Otherwise ENV, matched case-insensitively, maps
         * development to sandbox, pre-prod to pre_production and customerApp to uat_production;
         * anything else, or an exception, gives production.
         */
        fun getEnv(context: Context): String {
            try {
                SharedPreferenceHelper("settings", context).getString("cloud_url").let { if (it.isNotEmpty()) return it }
                val sp = SharedPreferenceHelper("Load_cell_data", context)
                val env = sp.getString("ENV")
                return if (env.isNotEmpty() && env.equals("development", true))
                    ENV.sandbox
                else if (env.isNotEmpty() && env.equals("pre-prod", true))
                    ENV.pre_production
                else if (env.isNotEmpty() && env.equals("customerApp", true))
                    ENV.uat_production
                else ENV.production
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ENV.production
        }


        /**
         * Disables long-press and refuses to create the selection action mode, so no cut, copy or
         * paste toolbar appears.
         */
        fun disableCopyPaste(t: EditText){

            // Disable ActionMode on Long Click
            t.isLongClickable = false

            // Remove Floating ActionMode Content
            t.customSelectionActionModeCallback = object : ActionMode.Callback {
                override fun onDestroyActionMode (mode:ActionMode?) {}
                override fun onCreateActionMode(mode: ActionMode?, menu: Menu): Boolean {
                    return false
                }

                override fun onPrepareActionMode(mode: ActionMode?, menu: Menu): Boolean {
                    return false
                }

                override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
                    return false
                }
            }
        }
    }
}
