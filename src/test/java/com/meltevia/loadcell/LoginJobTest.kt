/*
 * Drives the login screens of a live MainActivity against a MockWebServer that plays the
 * controller. v1Home starts the kiosk for a known machine, waits for the set-up to land on
 * MobileFragment, runs an optional prepare step, then swaps in OtpPhoneFragment. The dispatcher
 * records each request as "path body" in asked, and answers from the test's override first, then
 * from the login defaults, then from the set-up answers. Tests type, click and wait, using
 * Kiosk.runUntil for real time or idle to jump the looper clock. They then assert on the current
 * fragment, toasts, visible texts and what the controller was asked.
 */
package com.meltevia.loadcell

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.meltevia.loadcell.Door.view.DoorOpenFragment
import com.meltevia.loadcell.Otp.view.MpinFragment
import com.meltevia.loadcell.Otp.view.MpinSetupFragment
import com.meltevia.loadcell.Otp.view.OtpFragment
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Otp.view.PhoneFragment
import com.meltevia.loadcell.Otp.view.ResetMpinOtpFragment
import com.meltevia.loadcell.Otp.view.ResetMpinSetupFragment
import com.meltevia.loadcell.ScanCard.view.ScanCardFragment
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.loadcell.product.view.ProductListFragment
import com.meltevia.loadcell.v2UI.view.MobileFragment
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit

/**
 * Login jobs of issue 11: the v1 home (OtpPhoneFragment), OTP, MPIN, MPIN set-up and reset. No screen
 * of a fresh start leads to the v1 home (nor to the v2 continue-shopping button), so each test lands on
 * the v2 home and puts the v1 home up as ItemBillingFragment's Finish does when v1.5_flow is false.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoginJobTest.ToastWithView::class])
class LoginJobTest {
    /** Robolectric's Toast.makeText gives a toast with no view; the v1 home styles its toasts' message view. */
    @Implements(Toast::class)
    class ToastWithView : ShadowToast() {
        /**
         * Returns the shadow's own view if it has one; otherwise it builds a TextView with the id
         * android.R.id.message and stores it through setView, so later calls get that same view
         * back.
         */
        @Implementation
        override fun getView(): View = super.getView() ?: TextView(Kiosk.context).apply { id = android.R.id.message }.also { setView(it) }
    }

    /**
     * Set by v1Home and shut down in stop(); it stays null in a test that fails before v1Home
     * starts the controller.
     */
    private var server: MockWebServer? = null
    /**
     * A concurrent queue because MockWebServer dispatches on its own threads while the test thread
     * filters it; each entry is the path, a space and the request body.
     */
    private val asked = ConcurrentLinkedQueue<String>()
    /**
     * Runs before each test, so the settings, Wi-Fi and proxy point at loopback before any
     * activity starts.
     */
    @Before
    fun settings() = Kiosk.pointAtLoopback()

    /**
     * The ?. skips shutdown when no controller was started.
     */
    @After
    fun stop() {
        server?.shutdown()
    }

    /**
     * Builds the /completeAuth reply; with the defaults the user is new, MPIN login is off and
     * auto-OTP is "0", and 4321 is the code otpToMpinSetup types as the right OTP.
     */
    private fun customer(mpin: String = "4321", mpinEnabled: Boolean = false, autoOtp: String = "0", type: String = "new") =
        """{"status":"SUCCESS","data":{"mpin":"$mpin","isMpinEnabled":$mpinEnabled,"type":"$type","offers":[],
        "enableAutoOtp":"$autoOtp","pendingAmount":{"post_paid_threshold":100,"total_balance":50}}}"""

    /**
     * The override only adds to the defaults: returning null for a path falls through to the login
     * replies and then to the set-up answers. prepare runs after MobileFragment is reached and
     * before OtpPhoneFragment goes up, so preferences written there are already stored when the v1
     * home starts.
     */
    private fun v1Home(tabConfig: String = """{"v1.5_flow":false,"mobile_login":true}""",
                       prepare: () -> Unit = {}, answer: (String) -> String? = { null }): MainActivity {
        // Stores the IMEI and controller address before start, so the app begins with them already
        // saved.
        Kiosk.knownMachine()
        val setup = Kiosk.setupAnswers(tabConfig)
        // Calls to other hosts come through the proxy as CONNECT; the second token of the request
        // line is their host:port, for example "host:443", and that is used as the path.
        server = Kiosk.controller { line, request ->
            val path = if (request.method == "CONNECT") request.requestLine.split(" ")[1] else line
            // The body is read once here, so the recorded entry holds it for later askedFor
            // checks.
            asked.add(path + " " + request.body.readUtf8())
            // Example: in v1HomeShowsLoginFailuresThenComesBack, once disabled is true the
            // override returns null for /initAuth, so the default SUCCESS reply is sent.
            answer(path) ?: when (path) {
                "/initAuth" -> """{"status":"SUCCESS"}"""
                "/completeAuth" -> customer()
                "/initTransaction" -> """{"rstatus":true,"order_id":"77","door_size":"1","active_doors":["1"]}"""
                "/setAuth" -> """{"result":true,"mpin_otp":"2468"}"""
                "/completeSetAuth" -> """{"result":true}"""
                else -> setup(path)
            }
        }
        val activity = Kiosk.start()
        // Allows up to 30 s of real time for the start-up set-up to reach MobileFragment before
        // the v1 home is shown.
        assertTrue(Kiosk.runUntil(30000) { Kiosk.screen(activity) is MobileFragment })
        prepare()
        activity.changeFragment(OtpPhoneFragment(), false, false, false)
        assertTrue(Kiosk.runUntil(5000) { Kiosk.screen(activity) is OtpPhoneFragment })
        return activity
    }

    /**
     * Fills the number and the terms box, then taps submit; terms = false is used to test the
     * refusal.
     */
    private fun phoneLogin(activity: MainActivity, phone: String = "9876543210", terms: Boolean = true) {
        activity.findViewById<EditText>(R.id.phoneNo).setText(phone)
        activity.findViewById<CheckBox>(R.id.tc_check).isChecked = terms
        activity.findViewById<View>(R.id.submitPhoneNo).performClick()
    }

    /**
     * Substring match over every visible text, checked again on each runUntil step until it
     * appears or ms passes.
     */
    private fun shows(activity: MainActivity, text: String, ms: Long = 5000) =
        Kiosk.runUntil(ms) { Kiosk.texts(activity).any { text in it } }

    private fun type(activity: MainActivity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /**
     * The space after path means "/setAuth" does not match a longer path that only begins with it.
     */
    private fun askedFor(path: String) = asked.filter { it.startsWith("$path ") }

    /** OTP login up to MPIN set-up: a wrong code, then the one completeAuth gave. */
    private fun otpToMpinSetup(activity: MainActivity) {
        phoneLogin(activity)
        assertTrue(Kiosk.runUntil(10000) { Kiosk.screen(activity) is OtpFragment })
        assertTrue(shows(activity, "Enter the OTP sent to 9876543210"))
        // The code is typed only once /initTransaction has reached the controller.
        assertTrue(Kiosk.runUntil(5000) { askedFor("/initTransaction").isNotEmpty() })
        // No submit click is made: the toast is asserted right after setText, so the check runs on
        // the text change itself.
        type(activity, R.id.otp, "1111")
        assertTrue(ShadowToast.showedToast("Invalid OTP. Try again"))
        type(activity, R.id.otp, "4321")
        assertTrue(Kiosk.runUntil(5000) { Kiosk.screen(activity) is MpinSetupFragment })
    }

    @Test
    fun otpWithTheRightCodeLeadsToMpinSetup() = otpToMpinSetup(v1Home())

    @Test
    fun otpResendAsksForANewCodeAndBackLeavesForTheHome() {
        val activity = v1Home()
        phoneLogin(activity)
        assertTrue(Kiosk.runUntil(10000) { Kiosk.screen(activity) is OtpFragment })
        val resend = activity.findViewById<Button>(R.id.resendOtp)
        // performClick is retried on each runUntil step (about every 70 ms) for up to 8 s, until
        // the resend toast shows.
        assertTrue(Kiosk.runUntil(8000) { resend.performClick() && ShadowToast.showedToast("Resending OTP...") })
        assertTrue(Kiosk.runUntil(5000) { askedFor("/setAuth").any { "9876543210" in it } })
        // done is left at its default of false, so this only runs the looper for 0.5 s to let the
        // /setAuth reply land.
        Kiosk.runUntil(500)
        // The default /setAuth reply carries mpin_otp 2468, so 4321, which was right before the
        // resend, is now refused.
        type(activity, R.id.otp, "4321")
        assertTrue("the code /setAuth sent replaces the first", ShadowToast.showedToast("Invalid OTP. Try again"))
        activity.findViewById<View>(R.id.back_btn).performClick()
        assertTrue(Kiosk.runUntil(5000) { Kiosk.screen(activity) is MobileFragment })
    }

    @Test
    fun otpAutoVerifiesAnOldUserAtThirtySeconds() {
        // An old user with enableAutoOtp "1" is verified without typing a code.
        val activity = v1Home { if (it == "/completeAuth") customer(autoOtp = "1", type = "old") else null }
        phoneLogin(activity)
        assertTrue(Kiosk.runUntil(10000) { Kiosk.screen(activity) is OtpFragment })
        // The screen must stay on OtpFragment for the first 8 s of real time; the next wait allows
        // up to 20 s more for MpinSetupFragment.
        assertFalse(Kiosk.runUntil(8000) { Kiosk.screen(activity) !is OtpFragment })
        assertTrue(Kiosk.runUntil(20000) { Kiosk.screen(activity) is MpinSetupFragment })
    }

    @Test
    fun mpinLoginOpensProductsAfterAWrongTry() {
        // With isMpinEnabled true the phone login leads to MpinFragment instead of the OTP screen,
        // and 1357 is the accepted MPIN.
        val activity = v1Home { if (it == "/completeAuth") customer(mpin = "1357", mpinEnabled = true) else null }
        phoneLogin(activity)
        assertTrue(Kiosk.runUntil(10000) { Kiosk.screen(activity) is MpinFragment })
        assertTrue(shows(activity, "Enter your 4 digit MPIN for 9876543210"))
        assertTrue(Kiosk.runUntil(5000) { askedFor("/initTransaction").isNotEmpty() })
        type(activity, R.id.mpin, "0000")
        assertTrue(ShadowToast.showedToast("Invalid MPIN. Try again"))
        type(activity, R.id.mpin, "1357")
        assertTrue(Kiosk.runUntil(5000) { Kiosk.screen(activity) is ProductListFragment })
    }

    @Test
    fun mpinSetupSetsTheMpinThenOpensProducts() {
        val activity = v1Home()
        otpToMpinSetup(activity)
        type(activity, R.id.setup_mpin, "2580")
        type(activity, R.id.confirm_mpin, "2580")
        activity.findViewById<Button>(R.id.submit_mpin).performClick()
        assertTrue(shows(activity, "MPIN Set Successfully"))
        // single() also fails if /completeSetAuth was asked more than once; the body must carry
        // the phone as user_id, the new MPIN and the machine's IMEI.
        assertTrue(askedFor("/completeSetAuth").single().contains(""""user_id":"9876543210","mpin":"2580","imei":"${Kiosk.IMEI}""""))
        assertTrue(Kiosk.runUntil(8000) { Kiosk.screen(activity) is ProductListFragment })
    }

    @Test
    fun mpinSetupRefusesShortOrMismatchedEntriesAndAFailureGoesBackToSetup() {
        val activity = v1Home { if (it == "/completeSetAuth") """{"result":false}""" else null }
        otpToMpinSetup(activity)
        val submit = activity.findViewById<Button>(R.id.submit_mpin)
        // A two-digit MPIN is submitted with no confirmation; only the later check that nothing
        // reached the controller covers it.
        type(activity, R.id.setup_mpin, "25")
        submit.performClick()
        type(activity, R.id.setup_mpin, "2580")
        type(activity, R.id.confirm_mpin, "2581")
        submit.performClick()
        assertTrue(ShadowToast.showedToast("PIN Mismatch"))
        // Gives 1 s for any request to go out, so the empty check covers both refused submits.
        Kiosk.runUntil(1000)
        assertTrue(askedFor("/completeSetAuth").isEmpty())
        // Matching entries now reach the controller, whose override answers result false.
        type(activity, R.id.confirm_mpin, "2580")
        submit.performClick()
        assertTrue(shows(activity, "Unable to set MPIN"))
        assertTrue(Kiosk.runUntil(8000) { Kiosk.screen(activity) is SetupFragment })
    }

    @Test
    fun mpinResetSendsAnOtpThenSetsTheNewMpin() {
        val activity = v1Home { if (it == "/completeAuth") customer(mpin = "1357", mpinEnabled = true) else null }
        toMpinReset(activity)
        assertTrue(shows(activity, "Enter the OTP sent to 9876543210 to reset MPIN"))
        // 2468 is the mpin_otp in the default /setAuth reply that toMpinReset waited for.
        type(activity, R.id.otp, "2468")
        assertTrue(Kiosk.runUntil(5000) { Kiosk.screen(activity) is ResetMpinSetupFragment })
        type(activity, R.id.setup_mpin, "1122")
        type(activity, R.id.confirm_mpin, "1122")
        activity.findViewById<Button>(R.id.submit_mpin).performClick()
        assertTrue(shows(activity, "MPIN Set Successfully"))
        assertTrue(askedFor("/completeSetAuth").single().contains(""""mpin":"1122""""))
        assertTrue(Kiosk.runUntil(8000) { Kiosk.screen(activity) is ProductListFragment })
    }

    /**
     * Moves the main looper's clock ahead by seconds in one go and runs what falls due, with no
     * real-time wait for network replies in between.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** From the MPIN screen's reset button to the reset OTP screen. */
    private fun toMpinReset(activity: MainActivity) {
        phoneLogin(activity)
        assertTrue(Kiosk.runUntil(10000) { Kiosk.screen(activity) is MpinFragment })
        val reset = activity.findViewById<Button>(R.id.reset_mpin)
        // The reset button may start disabled, so the test waits up to 8 s for it to be enabled
        // before clicking.
        assertTrue(Kiosk.runUntil(8000) { reset.isEnabled })
        reset.performClick()
        assertTrue(Kiosk.runUntil(5000) { Kiosk.screen(activity) is ResetMpinOtpFragment })
        assertTrue(Kiosk.runUntil(5000) { askedFor("/setAuth").any { "9876543210" in it } })
    }

    /** Submits an MPIN whose reply the controller holds until 28 s of the 30 s submit window have passed. */
    private fun submitAnsweredLate(activity: MainActivity, hold: CountDownLatch) {
        type(activity, R.id.setup_mpin, "2580")
        type(activity, R.id.confirm_mpin, "2580")
        activity.findViewById<Button>(R.id.submit_mpin).performClick()
        // 28 s of looper time pass while the controller thread is still blocked in hold.await, so
        // no reply can arrive before the window nearly ends.
        idle(28)
        // Releases the blocked dispatcher, so the /completeSetAuth reply goes out only now.
        hold.countDown()
        assertTrue(shows(activity, "MPIN Set Successfully"))
        // Checks for 4 s of real time that the timeout text never shows once the late reply has
        // been handled.
        assertFalse("the submit timer's timeout stays away", shows(activity, "Unable to MPIN", 4000))
        assertTrue(Kiosk.runUntil(8000) { Kiosk.screen(activity) is ProductListFragment })
    }

    @Test
    fun mpinSetupAnsweredLateShowsOnlyTheReply() {
        // Count 1: the dispatcher thread blocks in await for up to 60 s, until submitAnsweredLate
        // counts down.
        val hold = CountDownLatch(1)
        // also runs the await before the body is returned, so the reply is held and not just
        // delayed after it is sent.
        val activity = v1Home { if (it == "/completeSetAuth") """{"result":true}""".also { hold.await(60, TimeUnit.SECONDS) } else null }
        otpToMpinSetup(activity)
        submitAnsweredLate(activity, hold)
    }

    @Test
    fun mpinResetAnsweredLateShowsOnlyTheReply() {
        val hold = CountDownLatch(1)
        val activity = v1Home {
            when (it) {
                "/completeAuth" -> customer(mpin = "1357", mpinEnabled = true)
                "/completeSetAuth" -> """{"result":true}""".also { hold.await(60, TimeUnit.SECONDS) }
                else -> null
            }
        }
        toMpinReset(activity)
        type(activity, R.id.otp, "2468")
        assertTrue(Kiosk.runUntil(5000) { Kiosk.screen(activity) is ResetMpinSetupFragment })
        submitAnsweredLate(activity, hold)
    }

    /** The kiosk comes back to the front: MainActivity.onResume puts SetupFragment up over whatever screen was shown. */
    private fun resumed(activity: MainActivity) {
        // Putting SetupFragment up reruns the set-up, which must land on MobileFragment again
        // within 30 s.
        activity.changeFragment(SetupFragment(), false, false, false)
        assertTrue(Kiosk.runUntil(30000) { Kiosk.screen(activity) is MobileFragment })
    }

    @Test
    fun mpinSetupLeftOtherwiseThanByBackStopsItsTimer() {
        val activity = v1Home()
        otpToMpinSetup(activity)
        resumed(activity)
        // Jumps 61 s of looper time at once; if a timer left from the MPIN set-up screen moved the
        // screen, the check below would see something other than MobileFragment.
        idle(61)
        assertTrue(Kiosk.screen(activity) is MobileFragment)
    }

    @Test
    fun mpinResetOtpLeftWithinFiveSecondsStopsItsTimers() {
        val hold = CountDownLatch(1)
        val activity = v1Home {
            when (it) {
                "/completeAuth" -> customer(mpin = "1357", mpinEnabled = true)
                "/setAuth" -> """{"result":true,"mpin_otp":"2468"}""".also { hold.await(60, TimeUnit.SECONDS) }
                else -> null
            }
        }
        toMpinReset(activity)
        // Draining the looper first means isIdle stays true until the held reply posts its update.
        val main = shadowOf(Looper.getMainLooper())
        main.idle()
        // Lets the /setAuth reply go out only after the reset OTP screen is up and the looper is
        // empty.
        hold.countDown()
        // The reply's screen update is posted, not run, before the kiosk comes back to the front.
        val end = System.currentTimeMillis() + 5000
        // isIdle turns false when the reply posts to the main looper; polling every 10 ms for up
        // to 5 s catches that moment without running the posted task.
        while (main.isIdle && System.currentTimeMillis() < end) Thread.sleep(10)
        resumed(activity)
        // Six seconds covers the five-second window in the test's name.
        idle(6)
        assertTrue(Kiosk.screen(activity) is MobileFragment)
    }

    @Test
    fun mpinResetSetupLeftOtherwiseThanByBackStopsItsTimer() {
        val activity = v1Home { if (it == "/completeAuth") customer(mpin = "1357", mpinEnabled = true) else null }
        toMpinReset(activity)
        // The code from the default /setAuth reply leads to the reset set-up screen.
        type(activity, R.id.otp, "2468")
        assertTrue(Kiosk.runUntil(5000) { Kiosk.screen(activity) is ResetMpinSetupFragment })
        resumed(activity)
        idle(61)
        assertTrue(Kiosk.screen(activity) is MobileFragment)
    }

    @Test
    fun v1HomeChooserFollowsTabConfigAndAnAccessCodeOpensPickProduct() {
        // proposed_sku_json is a JSON string inside the JSON, holding one item with door_id 2.
        val order = """{"access_code":"123456","order_id":"88","mobile":"9876543210","invoice_bill":20,"bill_amount":25,
            "proposed_sku_json":"[{\"name\":\"Tea\",\"skuid\":5,\"door_id\":2,\"qty\":1,\"unit_price\":20}]"}"""
        val activity = v1Home("""{"v1.5_flow":false,"mobile_login":true,"access_code_login":true}""") {
            if (it == "/v2/getOrderByAccessCode") """{"status":true,"msg":"","data":$order}""" else null
        }
        // The order is the login box, then the card, mobile and access-code rows; this tab_config
        // turns on mobile and access-code login but not VIP card login, which gives [true, false,
        // true, true].
        val visible = listOf(R.id.login_view, R.id.login_rfid_rl, R.id.login_mobile_rl, R.id.login_access_code_rl)
            .map { activity.findViewById<View>(it).visibility == View.VISIBLE }
        assertEquals(listOf(true, false, true, true), visible)
        activity.findViewById<View>(R.id.access_code_login).performClick()
        type(activity, R.id.access_code, "123456")
        activity.findViewById<CheckBox>(R.id.tc_check1).isChecked = true
        activity.findViewById<View>(R.id.submitAccessCode).performClick()
        assertTrue(Kiosk.runUntil(8000) { Kiosk.screen(activity) is PickProductFragment })
        // The single item's door_id 2 is stored as the JSON array "[2]".
        assertEquals("[2]", Kiosk.prefs.getString("doors_to_open"))
    }

    @Test
    fun v1HomeRefusesShortNumbersAndUntickedTermsAndShowsTheTerms() {
        val activity = v1Home()
        // A five-digit number is refused before any request goes out.
        phoneLogin(activity, "98765")
        assertTrue(ShadowToast.showedToast("Please enter a valid mobile number"))
        // A full number with the terms box unticked is refused as well.
        phoneLogin(activity, terms = false)
        assertTrue(ShadowToast.showedToast("Please tick terms and conditions to proceed"))
        Kiosk.runUntil(1000)
        // After 1 s neither refused attempt has reached /initAuth.
        assertTrue(askedFor("/initAuth").isEmpty())
        activity.findViewById<View>(R.id.tc_link).performClick()
        // The terms link opens a dialog, checked through Robolectric's latest dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun v1HomeShowsLoginFailuresThenComesBack() {
        // Captured by the override, so flipping it mid-test changes what /initAuth answers.
        var disabled = false
        val activity = v1Home {
            when (it) {
                "/initAuth" -> if (disabled) null else """{"status":"FAILED"}"""
                "/completeAuth" -> """{"status":"SUCCESS","isUserDisabled":true,"data":{"mpin":"4321","type":"old",
                    "offers":[],"pendingAmount":{"post_paid_threshold":100,"total_balance":50}}}"""
                else -> null
            }
        }
        phoneLogin(activity)
        assertTrue(shows(activity, "Unable to verify your mobile number"))
        // Waits up to 8 s for the container to be shown again after the failure message.
        assertTrue(Kiosk.runUntil(8000) { activity.findViewById<View>(R.id.container).isShown })
        // The number field is empty again after the failed login.
        assertEquals("", activity.findViewById<EditText>(R.id.phoneNo).text.toString())
        disabled = true
        phoneLogin(activity)
        // /initAuth now succeeds, but the /completeAuth reply carries isUserDisabled true, so the
        // message shows and the screen stays on the v1 home.
        assertTrue(shows(activity, "Your account is disabled"))
        assertTrue(Kiosk.screen(activity) is OtpPhoneFragment)
    }

    @Test
    fun vipCardOpensTheDoors() {
        // A detected card whose info holds an order and the active doors "1" and "2".
        val card = """{"status":"True","msg":"","data":{"mobile":"9876543210","card_number":"C-1","state":"CARD_DETECTED",
            "name":"Asha","info":{"order_id":"55","door_size":2,"active_doors":["1","2"]}}}"""
        // With only vip_card_login on, the card details are fetched without any tap, and the
        // welcome text and door screen follow.
        val activity = v1Home("""{"v1.5_flow":false,"vip_card_login":true}""") {
            if (it == "/getVipCardDetails") card else null
        }
        assertTrue(shows(activity, "Welcome Asha to ShopBox !"))
        assertTrue(Kiosk.runUntil(8000) { Kiosk.screen(activity) is DoorOpenFragment })
        // The active doors ["1","2"] end up stored as the single string "12".
        assertEquals("12", Kiosk.prefs.getString("door_id"))
    }

    @Test
    fun vipCardWithoutItsDoorsShowsAScanError() {
        // The same card reply without its info object, so there is no order or doors.
        val card = """{"status":"True","msg":"","data":{"mobile":"9876543210","card_number":"C-1","state":"CARD_DETECTED","name":"Asha"}}"""
        val activity = v1Home("""{"v1.5_flow":false,"vip_card_login":true}""") {
            if (it == "/getVipCardDetails") card else null
        }
        assertTrue(shows(activity, "Error scanning card."))
    }

    @Test
    fun cardPaymentErrorGoesBackToTheLoginUnlessTheScreenWasLeft() {
        var noConfig = false
        val activity = v1Home {
            when (it) {
                "/tabConfig" -> if (noConfig) "" else null
                "/readCard" -> """{"status":true,"data":{"cardNumber":"","tid":""}}"""
                else -> null
            }
        }
        activity.changeFragment(ScanCardFragment(), false, false, false)
        // The test reads the fragment's errorTimer field directly and waits until it is non-null.
        assertTrue(Kiosk.runUntil(5000) { (Kiosk.screen(activity) as? ScanCardFragment)?.errorTimer != null })
        val left = OtpPhoneFragment()
        activity.changeFragment(left, false, false, false)
        // After the card screen is left, the new screen must still be the same instance after 16 s
        // of real time, so the error timer did not switch screens.
        assertFalse(Kiosk.runUntil(16000) { Kiosk.screen(activity) !== left })
        noConfig = true
        // Clears the stored tab_config as well as the controller's answer before the second card
        // screen opens.
        Kiosk.prefs.addString("tab_config", "")
        activity.changeFragment(ScanCardFragment(), false, false, false)
        assertTrue(Kiosk.runUntil(5000) { Kiosk.screen(activity) is ScanCardFragment })
        // This time the card screen is left alone and must give way to OtpPhoneFragment within 20
        // s.
        assertTrue(Kiosk.runUntil(20000) { Kiosk.screen(activity) is OtpPhoneFragment })
    }

    @Test
    fun userPhoneTheControllerRefusesShowsTheFailure() {
        // Any reply without the expected success fields; here an error object for
        // /setUserForOrder.
        val activity = v1Home { if (it == "/setUserForOrder") """{"error":"no order"}""" else null }
        activity.changeFragment(PhoneFragment(), false, false, false)
        assertTrue(Kiosk.runUntil(5000) { Kiosk.screen(activity) is PhoneFragment })
        type(activity, R.id.phoneNo, "9876543210")
        activity.findViewById<View>(R.id.submitPhoneNo).performClick()
        // The toast is polled because it only shows once the controller's reply has been handled.
        assertTrue(Kiosk.runUntil(5000) { ShadowToast.showedToast("Failed to update user phone!!!") })
    }

    @Test
    fun bannersThatFailToLoadGiveWayToTheLoginAndIdleResets() {
        // Stores one banner entry in preferences and writes an 8-byte file of zeros under the same
        // name in the productimages directory before the v1 home opens.
        val activity = v1Home(prepare = {
            Kiosk.prefs.addString("BannerImageList", """{"b1.png":"https://store.example/b1.png"}""")
            File(Kiosk.context.getDir("productimages", Context.MODE_PRIVATE), "b1.png").writeBytes(ByteArray(8))
        }) { if (it == "store.example:443") null.also { Thread.sleep(1500) } else null }
        assertTrue(activity.findViewById<View>(R.id.banner_view).isShown)
        // Confirms the app tried to fetch the banner through the proxy.
        assertTrue(Kiosk.runUntil(5000) { askedFor("store.example:443").isNotEmpty() })
        val phoneView = activity.findViewById<View>(R.id.phone_view)
        // After the fetch fails, the phone view replaces the banner.
        assertTrue(Kiosk.runUntil(5000) { phoneView.isShown && !activity.findViewById<View>(R.id.banner_view).isShown })
        type(activity, R.id.phoneNo, "98765")
        // The typed digits stay for 8 s of real time, then must be cleared within the next 12 s,
        // which places the idle reset in that window.
        assertFalse(Kiosk.runUntil(8000) { activity.findViewById<EditText>(R.id.phoneNo).text.isEmpty() })
        assertTrue(Kiosk.runUntil(12000) { activity.findViewById<EditText>(R.id.phoneNo).text.isEmpty() })
    }

    @Test
    fun idleResetWithoutATabConfigShowsThePhoneLogin() {
        var noConfig = false
        // prepare runs after the first set-up has succeeded, so only later /tabConfig calls get
        // the empty body.
        val activity = v1Home(prepare = { noConfig = true; Kiosk.prefs.addString("tab_config", "") }) {
            if (it == "/tabConfig" && noConfig) "" else null
        }
        type(activity, R.id.phoneNo, "98765")
        // Allows up to 60 s of real time for the idle reset to clear the field.
        assertTrue(Kiosk.runUntil(60000) { activity.findViewById<EditText>(R.id.phoneNo).text.isEmpty() })
        assertTrue(activity.findViewById<View>(R.id.phone_view).isShown)
    }
}
