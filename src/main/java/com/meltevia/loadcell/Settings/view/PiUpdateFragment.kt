package com.meltevia.loadcell.Settings.view

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView

import com.meltevia.loadcell.Constants.URL
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.Network.NetworkCall
import com.meltevia.nueecore.basePresenter.BaseModelPresenter
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import okhttp3.Response
import org.json.JSONObject

/**
 * Shown while the controller or the camera updates itself. It shows PI_update_msg, and by
 * which_upgrade asks the controller ("pi_api_update", PI_URL) or the camera (camera_url) to update;
 * "pi_ssh_update" was already started over ssh, so only its end is awaited. Then isUpdateDone is
 * asked every 10 s until its status is 1, and the app goes back to SetupFragment.
 */
class PiUpdateFragment : BaseFragment(), BaseModelPresenter {
    lateinit var sp: SharedPreferenceHelper
    private val handler = Handler(Looper.getMainLooper())
    private var baseUrl = ""
    private var done = false

    override fun setLayoutId(): Int {
        return R.layout.fragment_pi_update
    }

    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun initVariables(view: View) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        activity?.findViewById<View>(R.id.toolbar_wrap)?.visibility = View.GONE
        (activity!! as MainActivity).hideBackBtn()

        val msg = sp.getString("PI_update_msg")
        if (msg.isNotEmpty()) {
            view.findViewById<TextView>(R.id.pi_update_msg).text = msg
        }

        val whichUpgrade = sp.getString("which_upgrade")
        if (whichUpgrade == "pi_api_update") {
            baseUrl = sp.getString("PI_URL")
            NetworkCall().getRequest(baseUrl + URL.doUpdate, this, 15, 15)
        } else {
            baseUrl = sp.getString("camera_url")
            if (whichUpgrade == "camera_pi_update") {
                NetworkCall().getRequest(baseUrl + URL.doCameraUpdate, this, 15, 15)
            } else {
                pollLater()
            }
        }
    }

    private fun pollLater() {
        handler.postDelayed({
            if (isAdded && !done) {
                NetworkCall().getRequest(baseUrl + URL.isUpdateDone, this, 15, 15)
            }
        }, 10000)
    }

    override fun handleResponse(response: Response, url: String?) {
        val body = response.body()?.string() ?: ""
        if (url != null && url.contains(URL.isUpdateDone)) {
            val json = try {
                JSONObject(body)
            } catch (e: Exception) {
                JSONObject()
            }
            if (json.optInt("status") == 1) {
                done = true
                (activity as? MainActivity)?.changeFragment(SetupFragment(), true, false, false)
                return
            }
        }
        // After /doUpdate, and while the update is not done, ask again later.
        handler.post { pollLater() }
    }

    override fun handleError(message: String?, url: String?) {
        // The machine may be restarting during the update, so failures are asked again too.
        handler.post { pollLater() }
    }

    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }
}
