/*
 * Shows an app settings screen whose four layout buttons display build info, check for an app
 * upgrade, update code on a machine and sync product images. Upgrade and image requests go through
 * AppCheckModel, which answers through the AppCheckPresenter overrides below; those that touch
 * views switch to the UI thread first, so they can be called from a background thread. A newer
 * version starts DownloadNewVersion, which saves the APK under the external Download folder and
 * hands it to the system installer through a FileProvider URI. UpdateCode runs a shell command
 * over SSH and then moves to SetupFragment. The parts share the app_text status line, the
 * main/loader layout pair and the "Load_cell_data" preferences.
 */
package com.meltevia.loadcell.Settings.view

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Environment
import android.os.Handler
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.MyApplication
import com.meltevia.loadcell.Pojos.ImageUrl
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.model.AppCheckModel
import com.meltevia.loadcell.Settings.presenter.AppCheckPresenter
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.AppUtility
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.Utils.sshClient
import com.meltevia.nueecore.Utils.services.FileHandler
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

class AppCheckFragment : BaseFragment(),AppCheckPresenter {
    lateinit var appModel: AppCheckModel
    /**
     * Set in initVariables and later used by updateAppUpgrade to read the installed version.
     */
    lateinit var mContext: Context
    lateinit var sp:SharedPreferenceHelper
    /**
     * Assigned only when an image list response is parsed, so it must not be read before the first
     * image sync reply.
     */
    lateinit var imageList: ArrayList<ImageUrl>
    override fun setLayoutId(): Int {
        return R.layout.fragment_app_info
    }

    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun initVariables(view: View) {
        // This preferences file supplies the "imei" and "pi_ip_address" keys and receives
        // "forceClosed" before an install.
        sp=SharedPreferenceHelper("Load_cell_data",context)
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        (activity!! as MainActivity).showBackBtn()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "App Settings"
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        // The toolbar back button goes to MachineSettings rather than popping the back stack.
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener {
            (activity!! as MainActivity).changeFragment(MachineSettings(), false, false, false)
        }
        hideNavigation()
        // Resets the main/loader pair, because both background tasks hide the main layout and show
        // the loader.
        requireView().findViewById<RelativeLayout>(R.id.app_main_layout).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.app_loader).visibility = View.GONE
        mContext = view.context
        // Passing this fragment as presenter makes the model's replies arrive in the override
        // methods below.
        appModel = AppCheckModel(mContext, this)
        requireView().findViewById<TextView>(R.id.app_text).setText("")
        requireView().findViewById<Button>(R.id.app_info_data).setOnClickListener {
            // Takes the characters at index 8 through 14 of the environment string, seven
            // characters, so a string shorter than 15 throws here.
            val appBuildInfo = "App version : " + AppUtility.getApplicationVersion(requireContext()) + "\n URL : " + CommonUtil.getEnv(requireContext()).substring(8, 15) + "\n Mode: prod"
            requireView().findViewById<TextView>(R.id.app_text).setText(appBuildInfo)
        }
        requireView().findViewById<Button>(R.id.app_update).setOnClickListener {
            requireView().findViewById<TextView>(R.id.app_text).setText("Checking for upgrade")
            val imei = sp.getString("imei")
            // An empty IMEI skips the request and tells the user to restart instead.
            if(imei.length>0){
                appModel.getAppUpgradeStatus(imei)
            }
            else{
                requireView().findViewById<TextView>(R.id.app_text).setText("Cannot find IMEI. Please restart shopfront app.")
            }
        }
        requireView().findViewById<Button>(R.id.machine_update).setOnClickListener {
            val ipAdd=sp.getString("pi_ip_address")
            // Host comes from preferences; user name and credential are passed as the second and
            // third task parameters.
            UpdateCode().execute(ipAdd,"pi","<PI_SSH_PASSWORD>")
        }
        requireView().findViewById<Button>(R.id.image_sync).setOnClickListener {
            requireView().findViewById<TextView>(R.id.app_text).setText("Syncing Image..\nPlease wait")
            appModel.getImageUrlList()
        }
    }

    // Hide the system bars in sticky immersive mode
    private fun hideNavigation(){
        activity!!.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * These presenter callbacks do nothing on this screen.
     */
    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {}

    override fun showProgress(isCancelable: Boolean) {}

    override fun removeProgress() {}

    override fun updateSetAppVersion(res: String?) {}

    override fun handleSetAppVersion(s: String) {}

    /**
     * Parses the upgrade reply; view changes and the download start are posted to the UI thread,
     * and any parse error shows a generic failure message.
     */
    override fun updateAppUpgrade(res: String?) {
        try {
            val json = JSONObject(res)
            // "success" is read as a string and converted, so only "true" in any letter case
            // counts as success.
            if(json.getString("success").toBoolean()) {
                val jsonData = json.optJSONObject("data")

                if (jsonData.has("update_version") && jsonData.has("upgrade_link")) {
                    val currentVersion = AppUtility.getApplicationVersion(mContext)
                    // Both versions are compared as integers, e.g. installed 41 and
                    // "update_version" "42" starts a download, while "41" shows no upgrade.
                    if (currentVersion < jsonData!!.getString("update_version").toInt()) {
                        activity!!.runOnUiThread {
                            FileHandler().appendLogs("APP_UPDATE","Downloading app ver:"+jsonData!!.getString("update_version"))
                            // Passes the download link and the APK file name; a missing "apk_name"
                            // becomes an empty string.
                            DownloadNewVersion().execute(jsonData!!.getString("upgrade_link"), jsonData!!.optString("apk_name"))
                        }
                    }
                    else{
                        activity!!.runOnUiThread {
                            requireView().findViewById<TextView>(R.id.app_text).setText("No upgrade available")
                        }
                    }
                }
            }
            else{
                activity!!.runOnUiThread {
                    requireView().findViewById<TextView>(R.id.app_text).setText(json.getString("message"))
                }
            }
        }
        catch (e:Exception){
            e.printStackTrace()
            activity!!.runOnUiThread {
                requireView().findViewById<TextView>(R.id.app_text).setText("Error fetching upgrade details")
            }
        }

    }

    /**
     * Uses the null-safe activity call, so a message arriving after the fragment is detached is
     * dropped.
     */
    override fun handleAppUpgrade(s: String) {
        activity?.runOnUiThread {
            requireView().findViewById<TextView>(R.id.app_text).setText(s)
        }
    }

    /**
     * Builds an ImageUrl per array entry from "sku_id" and "image", then stores them through
     * AppUtility.addProducts, whose boolean result picks the message.
     */
    override fun updateGetImageUrlListResponse(res: String?) {
        activity!!.runOnUiThread {
            try {
                val json = JSONObject(res)
                val success = json.get("success")
                // "success" must equal the string "true" for the list to be parsed; "false" shows
                // the failure message.
                if (success == "true") {
                    val jsonArray: JSONArray = json.getJSONArray("data")
                    imageList = ArrayList<ImageUrl>()
                    for (i in 0 until jsonArray.length()) {
                        val responseJsonObject: JSONObject = jsonArray.optJSONObject(i)
                        val imageUrl = ImageUrl()
                        imageUrl.skuId = responseJsonObject.optString("sku_id")
                        imageUrl.imageUrl = responseJsonObject.optString("image")
                        imageList.add(imageUrl)
                    }
                    // An empty data array is reported as a failed sync.
                    if (imageList.size != 0) {
                        val status = AppUtility.addProducts(requireContext(), imageList)
                        if (status) {
                            requireView().findViewById<TextView>(R.id.app_text).setText("Image Sync Success.")
                        } else requireView().findViewById<TextView>(R.id.app_text).setText("Image Sync fail.\n Try Again Later")
                    } else requireView().findViewById<TextView>(R.id.app_text).setText("Image Sync fail.\n Try Again Later")
                } else if (success == "false") {
                    requireView().findViewById<TextView>(R.id.app_text).setText("Image Sync fail.\n Try Again Later")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                requireView().findViewById<TextView>(R.id.app_text).setText("Image Sync fail.\n Try Again Later")
            }
        }
    }

    /**
     * Called when the image list request fails; shows the same retry message as a failed parse.
     */
    override fun handleGetImageUrlListError() {
        activity!!.runOnUiThread {
            requireView().findViewById<TextView>(R.id.app_text).setText("Image Sync fail.\n Try Again Later")
        }
    }

    /**
     * Runs with the download URL and file name; doInBackground returns the saved file path or an
     * empty string, which onPostExecute uses to choose between installing and showing a failure.
     */
    inner class DownloadNewVersion : AsyncTask<String, Int, String>(){
        override fun onPreExecute() {
            super.onPreExecute()
            // Swaps the main layout for the loader until onPostExecute restores it on failure.
            activity!!.runOnUiThread {
                requireView().findViewById<TextView>(R.id.app_text).setText("Downloading app file")
                requireView().findViewById<RelativeLayout>(R.id.app_main_layout).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.app_loader).visibility = View.VISIBLE
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            try {
                if(activity!=null){
                    activity!!.runOnUiThread {
                        try {
                            // An empty result means doInBackground failed or refused the file
                            // name.
                            if(result!!.isNullOrEmpty()){
                                requireView().findViewById<LinearLayout>(R.id.app_loader).visibility = View.GONE
                                requireView().findViewById<RelativeLayout>(R.id.app_main_layout).visibility = View.VISIBLE
                                requireView().findViewById<TextView>(R.id.app_text).setText("App installation failed.")
                            }
                            else{
                                // The flag is written before the installer starts, so it is
                                // already saved if this app is closed during installation.
                                sp.addBoolean("forceClosed", true)
                                try {
                                    // A failure to stop the lock is only logged and does not block
                                    // the install.
                                    MyApplication.getInstance().stopLock(activity)
                                }catch (e:Exception){e.printStackTrace()}
                                val apkFile = File(result)
                                val installIntent = Intent()
                                installIntent.action = Intent.ACTION_VIEW
                                // The authority must match a FileProvider declared for this app,
                                // or getUriForFile throws and the catch below shows the failure
                                // message.
                                val uri = FileProvider.getUriForFile(requireContext(), requireContext().applicationContext.packageName + ".provider", apkFile)
                                installIntent.setDataAndType(uri, "application/vnd.android.package-archive")
                                // Lets the installer read the content URI without file permissions
                                // of its own.
                                installIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                activity!!.startActivity(installIntent)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            requireView().findViewById<LinearLayout>(R.id.app_loader).visibility = View.GONE
                            requireView().findViewById<RelativeLayout>(R.id.app_main_layout).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.app_text).setText("App installation failed.")
                        }
                    }
                }
            }
            catch (e:Exception){
            }
        }

        override fun doInBackground(vararg params: String): String {
            var count: Int
            try {
                val url = URL(params[0])
                val connection = url.openConnection()
                connection.connect()
                // The length comes from this first connection while the bytes are read through a
                // separate stream from openStream.
                val lengthOfFile = connection.contentLength
                val input = BufferedInputStream(url.openStream(), 8192)
                val root = Environment.getExternalStorageDirectory().toString() + "/Download/"
                val myDir = File(root)
                myDir.mkdirs()
                val fname = params[1]
                val file = File(myDir, fname)
                // Resolves the server-given name and keeps it only if it lands directly inside
                // Download; a name whose canonical path leaves the folder returns an empty result.
                if (!file.canonicalPath.startsWith(myDir.canonicalPath + File.separator)) {
                    input.close()
                    return ""
                }

                val output = FileOutputStream(file)

                val data = ByteArray(1024)

                var total: Long = 0

                // Reads up to 1024 bytes at a time until the stream reports -1 at its end.
                while (input.read(data).also { count = it } != -1) {
                    total += count.toLong()
                    // Percent of the declared length, e.g. 4096 bytes of 8192 gives 50.
                    publishProgress((total * 100 / lengthOfFile).toInt())
                    output.write(data, 0, count)
                }

                output.flush()
                output.close()
                input.close()
                return file.absolutePath
            } catch (e: Exception) {
                e.printStackTrace()
                return ""
            }
        }

    }

    /**
     * Takes host, user name and credential, runs the machine update over SSH and reports success
     * as a Boolean.
     */
    private inner class UpdateCode : AsyncTask<String,Int,Boolean>(){
        override fun onPreExecute() {
            activity!!.runOnUiThread {
                requireView().findViewById<TextView>(R.id.app_text).setText("Updating code in machine 1..")
                requireView().findViewById<RelativeLayout>(R.id.app_main_layout).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.app_loader).visibility = View.VISIBLE
            }
        }

        override fun onPostExecute(result: Boolean?) {
            activity?.runOnUiThread {
                // Only an explicit true shows the success text; the loader stays visible either
                // way.
                requireView().findViewById<TextView>(R.id.app_text).setText(if (result == true) "Code updated in machine 1.." else "Unable to update code in machine 1..")
                requireView().findViewById<RelativeLayout>(R.id.app_main_layout).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.app_loader).visibility = View.VISIBLE
            }

            // After 5000 ms the screen is replaced with SetupFragment whatever the result.
            Handler().postDelayed({
                activity?.runOnUiThread {
                    (activity!! as MainActivity).changeFragment(SetupFragment(),false,false,false)
                }
            },5000)

        }

        override fun doInBackground(vararg params: String): Boolean? {
            // The command chain stops at the first failing step: change directory, download the
            // script, create the log file, make it writable, then run the script with its output
            // sent to the log.
            val status = sshClient.deployToMachine(params[0],params[1],params[2],"cd /neuu/app && sudo wget https://files.shopfront.example/updatePI.sh -O updatePI.sh && sudo touch pi-update-log.txt && sudo chmod 666 pi-update-log.txt && sudo sh updatePI.sh > pi-update-log.txt");
            // Any status other than 9999 is treated as success.
            return status!=9999
        }

    }

}
