/*
 * Each public call builds one line and passes it to append, which creates the storelogs folder if
 * needed and adds the line to that file.
 */
package com.meltevia.nueecore.Utils.services

import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Appends lines to <external storage>/storelogs/<NAME>.txt, the folder AppUtility.uploadFile syncs. */
class FileHandler {
    /**
     * tag names the file, and the line is prefixed with a local second-precision timestamp.
     */
    fun appendLogs(tag: String, text: String) = append(tag, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()) + " " + text)

    fun appendEvent(name: String, text: String) = append(name, text)

    fun appendLogcat(tag: String, text: String) = append("LOGCAT", "$tag: $text")

    private fun append(name: String, line: String) {
        try {
            val dir = File(Environment.getExternalStorageDirectory(), "storelogs")
            dir.mkdirs()
            File(dir, "$name.txt").appendText(line + "\n")
        } catch (e: Exception) {
            // Failures are printed and not rethrown.
            e.printStackTrace()
        }
    }
}
