/*
 * Groups app helpers in a companion object: checking whether a process with a given name is
 * running, reading the app's version code, uploading log files, and downloading product images to
 * private storage. uploadFile reads every text file in the external storerogs folder into one JSON
 * POST sent asynchronously through OkHttp. Its callback deletes only files that are both still in
 * that folder and in the uploaded list, so the read step and the delete step share the same file
 * set. The sp and client fields are rebuilt on each upload call, and no other function here uses
 * them.
 */
package com.meltevia.loadcell.Utils

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.InvocationTargetException
import java.net.URL
import java.util.concurrent.TimeUnit
import com.meltevia.loadcell.Pojos.ImageUrl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class AppUtility {
    companion object {
        /**
         * Reassigned on every uploadFile call with a helper over "Load_cell_data"; used there only
         * to read the stored "imei".
         */
        private var sp : SharedPreferenceHelper? = null
        /**
         * Rebuilt on each upload with 90-second connect, read and write timeouts, so earlier
         * clients are not reused.
         */
        private var client: OkHttpClient? = null
        /**
         * These are what getDeclaredMethod and Method.invoke can throw, so callers must handle
         * them.
         */
        @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
        fun isAppRunning(context: Context, packageName: String): Boolean {
            val mActivityManager : ActivityManager =  context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // getRunningAppProcesses is called reflectively
            val m = mActivityManager.javaClass.getDeclaredMethod("getRunningAppProcesses")
            if (m != null) {
                // Every process is logged as its name with the pid appended; the first exact name
                // match with packageName returns true.
                for (processInfo in m.invoke(mActivityManager) as List<ActivityManager.RunningAppProcessInfo>) {
                    Log.d("apps_background", processInfo.processName + processInfo.pid)
                    if (processInfo.processName == packageName)
                        return true
                }
            }

            return false
        }

        /**
         * Reads versionCode of the app's own package; if the lookup throws NameNotFoundException
         * it returns 0.
         */
        fun getApplicationVersion(context : Context): Int {
            try {
                val pInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                return pInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return 0
        }

            // Uploads every log file in the log directory and deletes those sent once the server reports success
            fun uploadFile(context : Context){
                sp = SharedPreferenceHelper("Load_cell_data" , context)
                val mediaType = MediaType.parse("application/json; charset=utf-8")
                val imei = sp?.getString("imei")
                // Logs are read from storelogs under the external storage root, and the same path
                // is listed again in the callback.
                val path : String = Environment.getExternalStorageDirectory().absolutePath.plus("/storelogs/")
                val directory = File(path)
                val files = directory.listFiles()
                val filesArray = JSONArray()
                val uploaded = ArrayList<File>()
                val postData = JSONObject()
                try {
                    // Entries that are not files are skipped; a file that fails to read is added
                    // to neither filesArray nor uploaded, so it stays on disk.
                    for (file in files!!) {
                        val data = JSONObject()
                        if (!file.isFile) continue
                        val text = StringBuilder()
                        try {
                            val fis = FileInputStream(file)
                            val br = BufferedReader(InputStreamReader(fis))
                            // Each line gets a trailing newline, so a file holding "a" and "b" on
                            // two lines is sent as "a\nb\n".
                            for (l in br.readLines()) {
                                text.append(l).append('\n')
                            }
                            br.close()
                            // Strips only a ".txt" suffix, e.g. "log1.txt" is sent as "log1" and
                            // other names pass unchanged.
                            data.put("file_name", file.name.removeSuffix(".txt"))
                            data.put("data", text)
                            filesArray.put(data)
                            uploaded.add(file)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // The body has the form {"imei": ..., "files": [{"file_name": ..., "data":
                    // ...}, ...]}.
                    postData.put("imei", imei)
                    postData.put("files", filesArray)
                } catch (ex: java.lang.Exception) {
                    ex.printStackTrace()
                }

                // The POST is built and sent even when filesArray is empty.
                val body = RequestBody.create(mediaType, postData.toString())
                val request: Request = Request.Builder()
                    .url("https://api.storelogs.example/machine/logsync")
                    .post(body)
                    .build()
                client = OkHttpClient().newBuilder()
                    .connectTimeout(90, TimeUnit.SECONDS)
                    .readTimeout(90, TimeUnit.SECONDS)
                    .writeTimeout(90, TimeUnit.SECONDS)
                    .build()
                // enqueue returns at once, so uploadFile finishes before the server answers; the
                // callbacks run on an OkHttp thread.
                client?.newCall(request)?.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Timber.d("logsync failed \n" + e.message)
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        val res = response.body()?.string()
                        Timber.d("logsync response:$res")
                        // If the body is not valid JSON, json holds Unit, the cast below throws,
                        // and the outer catch swallows it, so nothing is deleted.
                        val json = try {
                            JSONObject(res!!)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        try{
                            // The "success" value is turned into text and parsed, so a JSON true
                            // and the string "true" in any case both count.
                            val isSynced : Boolean = (json as JSONObject).get("success").toString().toBoolean()
                            if(isSynced){
                                Timber.d("logsync completed")
                                // Listing again means files written after the read are not in
                                // uploaded and survive until the next upload.
                                val directory = File(path)
                                val files = directory.listFiles()
                                for (file in files!!){
                                    if(file.isFile && file in uploaded){
                                        file.delete()
                                    }
                                }
                            }
                        }
                        catch (ex:Exception){
                            ex.printStackTrace()
                        }
                    }
                })
            }

        /** Saves the bitmap as PNG under name in the app's private "productimages" folder. */
        fun saveToInternalStorage(context: Context, bitmap: Bitmap, name: String) {
            // use closes the stream even if compress throws; a file with the same name is
            // overwritten.
            FileOutputStream(File(context.getDir("productimages", Context.MODE_PRIVATE), name)).use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }

        /** Downloads each product image into the cache, named as the product list looks it up; false if any failed. */
        fun addProducts(context: Context, images: ArrayList<ImageUrl>): Boolean {
            // A failed image does not stop the loop; this flag only records that at least one
            // failed.
            var allSaved = true
            for (image in images) {
                try {
                    // The stream is closed after decoding; a null result from decodeStream makes
                    // bitmap!! throw, which lands in the catch.
                    val bitmap = URL(image.imageUrl).openStream().use { BitmapFactory.decodeStream(it) }
                    val name = CommonUtil.md5(image.imageUrl)
                    saveToInternalStorage(context, bitmap!!, if (name == "") image.imageUrl else name)
                } catch (e: Exception) {
                    e.printStackTrace()
                    allSaved = false
                }
            }
            return allSaved
        }
    }

}
