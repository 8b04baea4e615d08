/*
 * Runs the calibration screen: the operator enters a tray number and a weight, the pair goes to
 * CalibrateModel, and the reply comes back through the CalibratePresenter callbacks this fragment
 * implements. initVariables sets up the toolbar, the field checks and a one-minute countdown, and
 * starts the countdown last. Every exit (back button, timeout, success, failure) swaps in
 * MachineSettings. countDownTimer is shared state: the back button, updateCalibrateResponse and
 * onDestroyView each cancel it, so a pending onFinish cannot navigate a second time.
 */
package com.meltevia.loadcell.Settings.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.model.CalibrateModel
import com.meltevia.loadcell.Settings.presenter.CalibratePresenter
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import org.json.JSONObject

class CalibrateFragment : BaseFragment(),
    CalibratePresenter {

    /**
     * It is created in initVariables with this fragment as its presenter, so the model can report
     * back through updateCalibrateResponse and handleCalibrateError.
     */
    internal lateinit var calibrateModel: CalibrateModel
    /**
     * It stays null until the end of initVariables. Every other use dereferences it with !!, so
     * those paths assume initVariables has already run.
     */
    internal var countDownTimer: CountDownTimer? = null

    override fun initVariables(view: View) {

        hideNavigation()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text =
            "Calibrate Process\nEnter Tray number and weight to calibrate"
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
        activity!!.findViewById<Button>(R.id.back_btn).visibility = View.VISIBLE
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener {

            // The timer is cancelled before leaving so that its onFinish does not fire later and
            // replace the fragment again.
            countDownTimer!!.cancel()
            activity!!.apply {
                val imm: InputMethodManager =
                    getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Here view is the initVariables parameter, the fragment's root. Its window token
                // lets the keyboard be closed before the screen is swapped.
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }

            (activity!! as MainActivity).changeFragment(MachineSettings(), false, false, false)
        }
        // The model must exist before the submit listener below can call calibrateRequest.
        calibrateModel = CalibrateModel(context!!, this)

        getView()!!.findViewById<CircularProgressButton>(R.id.calibrate_submit_button)
            .setOnClickListener {

                // The request is sent only when both fields are non-empty, and the button's
                // spinner is started at the same moment. The two checks below run on every tap
                // regardless, so each empty field is tinted red on its own. For example, a tray
                // number with an empty weight turns only the weight field red and sends nothing.
                if (getView()!!.findViewById<EditText>(R.id.calibrate_tray_num).text.toString() != "" &&
                    getView()!!.findViewById<EditText>(R.id.calibrate_weight).text.toString() != ""
                ) {
                    hideNavigation()
                    val trayNumber = getView()!!.findViewById<EditText>(R.id.calibrate_tray_num).text.toString()
                    val weight = getView()!!.findViewById<EditText>(R.id.calibrate_weight).text.toString()
                    getView()!!.findViewById<CircularProgressButton>(R.id.calibrate_submit_button)
                        .startAnimation()
                    calibrateModel.calibrateRequest(
                        trayNumber, weight)
                }

                if (getView()!!.findViewById<EditText>(R.id.calibrate_tray_num).text.toString() == "") {
                    getView()!!.findViewById<EditText>(R.id.calibrate_tray_num)
                        .backgroundTintList = ColorStateList.valueOf(Color.RED)
                }

                if (getView()!!.findViewById<EditText>(R.id.calibrate_weight).text.toString() == "") {
                    getView()!!.findViewById<EditText>(R.id.calibrate_weight).backgroundTintList =
                        ColorStateList.valueOf(Color.RED)
                }
            }

        getView()!!.findViewById<EditText>(R.id.calibrate_tray_num).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Any edit resets the tint to gray, which clears the red mark left by a failed submit.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                getView()!!.findViewById<EditText>(R.id.calibrate_tray_num).backgroundTintList =
                    ColorStateList.valueOf(Color.GRAY)
            }
        })

        getView()!!.findViewById<EditText>(R.id.calibrate_weight).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                getView()!!.findViewById<EditText>(R.id.calibrate_weight).backgroundTintList =
                    ColorStateList.valueOf(Color.GRAY)
            }
        })

        // Leaves the calibration screen automatically after one minute
        countDownTimer = object : CountDownTimer(60000, 1000) {
            // The remaining seconds are zero-padded to two digits. For example, 59000 ms shows
            // "00:59 sec left" and 5400 ms shows "00:05 sec left". The minutes field is fixed at
            // 00 because the timer never exceeds 60 seconds.
            override fun onTick(millisUntilFinished: Long) {
                val text = String.format(
                    "%02d", millisUntilFinished / 1000
                )
                getView()!!.findViewById<TextView>(R.id.calibrate_timer).text = "00:$text sec left"
            }

            override fun onFinish() {
                activity!!.apply {
                    val imm: InputMethodManager =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                }
                (activity!! as MainActivity).changeFragment(MachineSettings(), false, false, false)
            }
        }

        countDownTimer?.start()
    }

    private fun hideNavigation() {
        activity?.apply {
            // Hides both the status bar and the navigation bar. With the sticky immersive flag, a
            // swipe shows them only briefly; this is reapplied on submit.
            window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    /**
     * No separate view presenter is supplied. The empty progress and dialog hooks below do nothing
     * because progress is shown by the submit button's animation.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun setLayoutId(): Int {
        return R.layout.fragment_calibrate
    }

    override fun showProgress(isCancelable: Boolean) {

    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {

    }

    override fun removeProgress() {

    }

    /**
     * The timer is cancelled first so that a countdown finishing mid-reply cannot also navigate
     * away. Only a JSON body whose "status" is true counts as success. A false status goes to
     * handleCalibrateError with "Calibrate Failed". Any exception while parsing, including a
     * missing "status" key, is reported as a network error. UI work is posted with runOnUiThread
     * so the callback can arrive on any thread.
     */
    override fun updateCalibrateResponse(jsonResponse: String?) {

        try{
            countDownTimer!!.cancel()
            val jsonObject = JSONObject(jsonResponse)
            val status = jsonObject.getBoolean("status")

            if (status) {

                activity!!.runOnUiThread {
                    Toast.makeText(context!!, "Calibrate success", Toast.LENGTH_LONG).show()
                    getView()!!.findViewById<CircularProgressButton>(R.id.calibrate_submit_button)
                        .stopAnimation()
                    activity!!.apply {
                        val imm: InputMethodManager =
                            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        // Unlike the other exits, this uses the fragment's current view, which
                        // must still exist when the posted block runs.
                        imm.hideSoftInputFromWindow(view!!.windowToken, 0)
                    }

                    (activity!! as MainActivity).changeFragment(MachineSettings(), false, false, false)

                }

            } else {
                handleCalibrateError("Calibrate Failed")
            }
        } catch (e:Exception){
            e.printStackTrace()
            handleCalibrateError("Network error,try after some time")
        }
    }

    /**
     * Every failure shows the message and returns to MachineSettings without stopping the button
     * animation. It does not cancel the timer itself; when reached through
     * updateCalibrateResponse, the timer is already cancelled.
     */
    override fun handleCalibrateError(error: String) {

        // The toast and the navigation run on the UI thread; when the activity is already gone the
        // exception is printed and dropped.
        try{
            activity!!.runOnUiThread {
                Toast.makeText(context!!, error, Toast.LENGTH_LONG).show()
                (activity!! as MainActivity).changeFragment(MachineSettings(), false, false, false)
            }
        } catch (e:java.lang.Exception){
            e.printStackTrace()
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onDestroyView() {
        super.onDestroyView()
        // The timer is stopped once the view is gone, because onTick dereferences getView() and
        // would otherwise touch a destroyed view.
        countDownTimer!!.cancel()
    }

}
