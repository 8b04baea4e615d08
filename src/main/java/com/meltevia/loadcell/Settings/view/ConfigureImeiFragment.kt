/*
 * All wiring happens in initVariables: the field is filled with the stored IMEI and focused, the
 * save button checks and stores it, and the idle timer starts only when start_imei_timer is set.
 * Saving cancels the timer before navigating, so it cannot trigger a second fragment change.
 * onDestroyView also cancels it when the screen is left some other way.
 */
package com.meltevia.loadcell.Settings.view

import android.content.Context
import android.os.CountDownTimer
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

/**
 * The operator types the machine IMEI. It is stored as "imei", with "<imei>.local" as the mDNS
 * "domain", and the app goes back to SetupFragment to connect. An empty entry is refused. Opened
 * from MachineSettings (start_imei_timer set), the screen returns to SetupFragment after 60 s idle.
 */
class ConfigureImeiFragment : BaseFragment() {
    lateinit var sp: SharedPreferenceHelper
    private var idleTimer: CountDownTimer? = null

    override fun setLayoutId(): Int {
        return R.layout.fragment_configure_imei
    }

    override fun setViewPresenter(): BaseViewPresenter? {
        // There is no presenter, because this screen makes no network calls of its own.
        return null
    }

    override fun initVariables(view: View) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // The toolbar is hidden for this screen, and nothing here shows it again.
        activity?.findViewById<View>(R.id.toolbar_wrap)?.visibility = View.GONE

        val imeiText = view.findViewById<EditText>(R.id.imei_text)
        imeiText.setText(sp.getString("imei"))
        imeiText.requestFocus()

        view.findViewById<Button>(R.id.save_imei).setOnClickListener {
            // The text is trimmed, so a field holding only spaces counts as empty. " 123 " is
            // stored as "123" and its domain becomes "123.local".
            val imei = imeiText.text.toString().trim()
            if (imei.isEmpty()) {
                view.findViewById<TextView>(R.id.imei_error).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.imei_error).text = "Please enter the IMEI"
            } else {
                idleTimer?.cancel()
                sp.addString("imei", imei)
                sp.addString("domain", "$imei.local")
                val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // The keyboard is closed before leaving, so it does not stay open over the next
                // screen.
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                (activity!! as MainActivity).changeFragment(SetupFragment(), true, false, false)
            }
        }

        if (sp.getBoolean("start_imei_timer")) {
            // The timer runs 60000 ms with 1000 ms ticks; onTick does nothing, and only the finish
            // matters.
            idleTimer = object : CountDownTimer(60000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                }

                // The safe cast skips navigation if the fragment has no activity when the timer
                // ends.
                override fun onFinish() {
                    (activity as? MainActivity)?.changeFragment(SetupFragment(), true, false, false)
                }
            }.start()
        }
    }

    override fun onDestroyView() {
        idleTimer?.cancel()
        super.onDestroyView()
    }
}
