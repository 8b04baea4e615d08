/*
 * Wraps one private preferences file, with typed getters that fall back to fixed defaults and
 * setters that save through apply.
 */
package com.meltevia.loadcell.Utils

import android.content.Context
import android.content.SharedPreferences

/** One named SharedPreferences file; an unset string reads as "". */
class SharedPreferenceHelper(name: String, context: Context?) {
    /**
     * A null context throws here, when the helper is built.
     */
    private val prefs: SharedPreferences = context!!.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getString(key: String): String = prefs.getString(key, "") ?: ""

    /**
     * Unset booleans read as false and unset numbers as 0, so a stored default can't be told from
     * a missing key.
     */
    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    fun getInt(key: String): Int = prefs.getInt(key, 0)

    fun getLong(key: String): Long = prefs.getLong(key, 0)

    /**
     * apply saves in the background, and a null value removes the key.
     */
    fun addString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun addBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun addInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun addLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun clear(context: Context) = prefs.edit().clear().apply()
}
