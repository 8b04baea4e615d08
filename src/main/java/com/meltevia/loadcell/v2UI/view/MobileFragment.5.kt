package com.meltevia.loadcell.v2UI.view

import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Otp.model.OtpModel
import com.meltevia.loadcell.Otp.presenter.OtpPresenter
import com.meltevia.loadcell.Otp.view.MpinFragment
import com.meltevia.loadcell.Otp.view.OtpFragment
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.presenter.CamPresenter
import com.meltevia.loadcell.Setup.presenter.SetupPresenter
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.order.OrderPresenter
import com.meltevia.loadcell.v2UI.presenter.MobilePresenter
import com.meltevia.nueecore.common.BaseFragment
import org.json.JSONException
import org.json.JSONObject

class MobileFragment : BaseFragment(), MobilePresenter, OtpPresenter, SetupPresenter, OrderPresenter, CamPresenter {


    lateinit var otpModel: OtpModel
    lateinit var phone: String
    lateinit var sp: SharedPreferenceHelper
    lateinit var tab_config: JSONObject

    private fun showLinkSuccessScreen() {
        activity!!.findViewById<RelativeLayout>(R.id.code_mobile_opt_wrap).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.tap_start_wrap).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.enter_mobile_wrap).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.gg_keyboard).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.enter_access_code_wrap).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.thankyou_wrap).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.link_sent_pg_wrap).visibility = View.VISIBLE
        activity!!.findViewById<RelativeLayout>(R.id.order_updated_wrap).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.door_open_wrap).visibility = View.GONE
        activity?.findViewById<RelativeLayout>(R.id.error_page)?.visibility = View.GONE
        startTimer(30, true)

        activity!!.findViewById<TextView>(R.id.mobile_link_text).text = "yay! open the link we sent to mobile# $phone and"
        activity!!.findViewById<Button>(R.id.ok_bk_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                stopTimer()
                resetPreferences()
                (activity!! as MainActivity).changeFragment(MobileFragment(), false, false, false);
            }
        });
        if (tab_config.optBoolean("disable_shop_on_kiosk")) {
            activity!!.findViewById<RelativeLayout>(R.id.shop_now_wrap).visibility = View.GONE;
        } else {
            continueShopping()
        }
    }


    fun continueShopping() {
        activity!!.runOnUiThread(ContinueShoppingRunnable(this))
    }

    override fun updateAppLinkError() {
        showErrorMobile("Unable to send sms.Try again later")
    }

    @Throws(JSONException::class)
    override fun updateInitAuthResponse(response: JSONObject) {
        if (response.optString("status").equals("SUCCESS", true)) {
            otpModel.completeAuth(phone, "order")
        } else {
            activity?.runOnUiThread(object : Runnable {
                override fun run() {
                    reloadFragment()
                }

            })

        }

    }

    fun showErrorMobile(msg: String) {
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                view!!.findViewById<Button>(R.id.submitBtnMobile).setBackgroundResource(R.drawable.tm_ok_circle)
                view!!.findViewById<TextView>(R.id.mobile_error_text).visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.mobile_error_text).setText(msg)
                activity!!.findViewById<View>(R.id.key_board).visibility = View.VISIBLE
                startTimer(60, true);
            }

        });

    }

    override fun updateOtpResponse(response: JSONObject) {
        if (response.optString("status").equals("SUCCESS", true)) {
            var data = response.optJSONObject("data")
            var mpin = data.optString("mpin")
            var mpinEnabled = data.optBoolean("isMpinEnabled",false)
            var userType = data.optString("type")
            sp.addString("mpin",mpin)
            sp.addBoolean("mpinEnabled",mpinEnabled)
            var offersList = data.optJSONArray("offers").toString();


            sp.addString("offers_list", offersList)
            sp.addString("type",userType)
            var enableAutoOtp=data.optString("enableAutoOtp")
            sp.addString("enableAutoOtp",enableAutoOtp)
            sp.addBoolean("isVipEnabled", data.optBoolean("isVipEnabled"))
            sp.addString("post_paid_threshold",data.optJSONObject("pendingAmount").optInt("post_paid_threshold").toString())
            sp.addString("wallet_balance",data.optJSONObject("pendingAmount").optInt("total_balance").toString())
            var isUserDisabled = data.optBoolean("isUserDisabled", false);
            sp.addBoolean("isUserDisabled", isUserDisabled)
            sp.addInt(
                "vipThreshold", data.optInt("vipThreshold", 200)
            )      //store vipThreshold in prefs

            if (!userType.equals("") && !mpin.equals("") && !isUserDisabled) {
                sp.addString("user_phone", phone);

                activity!!.runOnUiThread(object : Runnable{
                    override fun run() {
                        stopTimer()
                        this@MobileFragment.setOTPScreen()

                    }
                })
            } else {
                activity!!.runOnUiThread(object : Runnable {
                    override fun run() {
                        Toast.makeText(getContext(), "Error fetching details", Toast.LENGTH_SHORT).show()
                        reloadFragment()

                    }

                })


            }
        } else {
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    Toast.makeText(getContext(), "Error fetching details", Toast.LENGTH_SHORT).show()
                    reloadFragment()

                }

            })

        }

    }

    private fun setOTPScreen() {

        (activity!! as MainActivity).getStoredCards()
        if (sp.getBoolean("mpinEnabled")) {
            (activity!! as MainActivity).changeFragment(MpinFragment(), false, false, false);

        } else {
            (activity!! as MainActivity).changeFragment(OtpFragment(), false, false, false);
        }

    }



}
