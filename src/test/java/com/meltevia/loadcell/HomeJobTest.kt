/*
 * Drives MainActivity under Robolectric against MockWebServer controllers to check the v2 home
 * screen's jobs: access-code vending, continue shopping, order-id vending, hidden tap gestures and
 * the background ping timer. home() starts a controller that records every request in hits and
 * calls, serves the set-up replies first and hands the rest to each test's answer lambda, then
 * starts the kiosk and waits for the home panel. Tests act through click and type, wait with
 * Kiosk.runUntil, and count requests per path to check retries. reloaded() detects a return home
 * by requiring a MobileFragment instance other than the one captured before the action.
 */
package com.meltevia.loadcell

import android.app.AlertDialog
import android.content.DialogInterface
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.meltevia.loadcell.Otp.view.MpinFragment
import com.meltevia.loadcell.Otp.view.OtpFragment
import com.meltevia.loadcell.Settings.view.PiUpdateFragment
import com.meltevia.loadcell.Settings.view.RefillPhoneFragment
import com.meltevia.loadcell.v2UI.view.MobileFragment
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/** The customer home jobs of the v2 tap-to-start screen (MobileFragment), driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class HomeJobTest {
    /**
     * Holds every MockWebServer a test starts, including ones a test adds itself, so stop() shuts
     * all of them down.
     */
    private val servers = ArrayList<MockWebServer>()
    /**
     * These are copy-on-write lists because MockWebServer answers on its own threads while the
     * test thread reads and counts them.
     */
    private val hits = CopyOnWriteArrayList<String>()      // paths asked, in order
    private val calls = CopyOnWriteArrayList<String>()     // "path?query body" of each request
    private lateinit var activity: MainActivity

    @Before
    fun settings() = Kiosk.pointAtLoopback()

    @After
    fun stop() = servers.forEach { it.shutdown() }

    /** Starts the kiosk on its home screen; answer gives the replies past set-up (null: a 404). */
    private fun home(tabConfig: String = """{"landing_page":"mobile"}""", answer: (String, RecordedRequest) -> String?) {
        Kiosk.knownMachine()
        val setup = Kiosk.setupAnswers(tabConfig)
        // Each request is recorded before it is answered; only the first /tabConfig gets the
        // set-up reply, so later polls go to the test's answer.
        servers += Kiosk.controller { path, request ->
            hits.add(path)
            calls.add(request.path + " " + request.body.readUtf8())
            (if (path == "/tabConfig" && hits.count { it == path } > 1) null else setup(path)) ?: answer(path, request)
        }
        activity = Kiosk.start()
        // A config containing the spiral flag's key lands on the order-id entry panel; any other
        // config lands on tap-to-start.
        val wrap = if (tabConfig.contains("dunzo")) R.id.dunzo_order_id_wrap else R.id.tap_start_wrap
        // An update the controller asks for can take the home's place at its first background tick.
        assertTrue(Kiosk.runUntil(30000) { Kiosk.screen(activity) is MobileFragment && shown(wrap) || Kiosk.screen(activity) is PiUpdateFragment })
    }

    /**
     * A missing view counts as not shown, and isShown also needs every ancestor to be visible.
     */
    private fun shown(id: Int) = activity.findViewById<View>(id)?.isShown == true
    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
    /**
     * performClick returns false when no click listener is set, so clicking a control that has no
     * listener fails the test.
     */
    private fun click(id: Int) = assertTrue(activity.findViewById<View>(id)!!.performClick())
    private fun type(id: Int, s: String) = activity.findViewById<EditText>(id)!!.setText(s)
    private fun seen() = Kiosk.screen(activity).toString() + Kiosk.texts(activity) + hits
    private fun ok(done: Boolean) = assertTrue(seen(), done)   // the message is taken after the wait
    private fun count(path: String) = hits.count { it == path }
    private fun fragment() = Kiosk.screen(activity) as MobileFragment
    /**
     * The identity check means a screen that merely stayed put never counts as reloaded, even with
     * its panel visible.
     */
    private fun reloaded(from: Any?, wrap: Int = R.id.tap_start_wrap, ms: Long = 10000) =
        Kiosk.runUntil(ms) { Kiosk.screen(activity).let { it is MobileFragment && it !== from } && shown(wrap) }

    /**
     * One SKU at qty 2 × unit_price 20 = 40, equal to invoice_bill; bill_amount is 50, and
     * proposed_sku_json is a JSON string nested in the JSON.
     */
    private fun order(code: String, id: String = "O1") = """{"rstatus":true,"data":{"access_code":"$code","order_id":"$id",
        "mobile":"9876543210","proposed_sku_json":"[{\"name\":\"Chips\",\"skuid\":11,\"door_id\":1,\"qty\":2,\"unit_price\":20}]",
        "invoice_bill":40,"bill_amount":50}}"""

    private fun enterCode(code: String) {
        click(R.id.tap2start)
        type(R.id.access_input, code)
        click(R.id.access_circle_ok_view)
    }

    private fun ago(ms: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(Date(System.currentTimeMillis() - ms))

    // ---- 1. access code vend ----------------------------------------------------------------------

    @Test
    fun accessCodeVendsThenBillsAndGoesHome() {
        // The first processOrder gets code 20001, which UpdateProcessOrderRunnable retries after
        // its 5000 ms timer; every later call gets the success reply.
        val process = listOf("""{"rstatus":false,"error":{"code":20001,"umessage":"wait"}}""", """{"rstatus":true,"delay":500}""")
        // Two unfinished status replies carry door headers before the finished one; minOf repeats
        // the last reply if polling continues.
        val status = listOf("""{"rstatus":false,"delay":500,"SectionStatus":{"UI_Header":"Door 1 open"}}""",
            """{"rstatus":false,"delay":500,"SectionStatus":{"UI_Header":"Door 1 closed"}}""", """{"rstatus":true}""")
        // hits is appended before answer runs, so n is zero-based: the first /processOrder gives n
        // = 0.
        home { path, _ ->
            val n = count(path) - 1
            when (path) {
                "/v2/getOrderByAccessCode" -> order("482913")
                "/processOrder" -> process[minOf(n, 1)]
                "/getOrderStatus" -> status[minOf(n, 2)]
                "/invoiceOrder" -> """{"rstatus":true,"order_status":"Completed"}"""
                else -> null
            }
        }
        val home = Kiosk.screen(activity)
        enterCode("482913")
        ok(Kiosk.runUntil(10000) { text(R.id.door_open_txt) == "DOORS\nWILL\nOPEN\nNOW" })
        // session_id carries the entered code, the same value as access_code.
        assertTrue(calls.any { it.startsWith("/v2/getOrderByAccessCode?access_code=482913&imei=${Kiosk.IMEI}&session_id=482913") })
        // The longer wait covers the 5000 ms retry after 20001; the status poll's UI_Header then
        // replaces the door text.
        ok(Kiosk.runUntil(15000) { text(R.id.door_open_txt) == "Door 1 open" })
        ok(Kiosk.runUntil(10000) { shown(R.id.bill_wrap) })
        // One retried 20001 reply plus the accepted one.
        assertEquals(2, count("/processOrder"))
        assertTrue(calls.any { it.startsWith("/startCam?order_id=O1") })
        // Clicking shows the thank-you page at once, ahead of the five-second fallback in
        // InvoiceOrderRunnable.
        click(R.id.bill_ok_btn)
        assertTrue(shown(R.id.thankyou_wrap))
        ok(reloaded(home))
    }

    @Test
    fun processOrderRetriesSixTimesThenGivesUp() {
        // rstatus false with no error object takes the retry path each time, so this order is
        // never accepted.
        home { path, _ -> if (path == "/v2/getOrderByAccessCode") order("482913") else if (path == "/processOrder") """{"rstatus":false}""" else null }
        val home = Kiosk.screen(activity)
        enterCode("482913")
        ok(Kiosk.runUntil(30000) { shown(R.id.door_error_text) })
        // The text is the message DoorTimer shows when it finishes.
        assertEquals("Sorry unable to open doors \nTry again later", text(R.id.door_error_text))
        // The first request plus six retries.
        assertEquals(7, count("/processOrder"))
        // ShowDoorErrorRunnable reloads the fragment five seconds after showing the error.
        ok(reloaded(home))
    }

    @Test
    fun doorAndBillErrorsShowTheServersMessageThenGoHome() {
        // paid looks for session_id=222222 in each request's path and query, so requests made for
        // 111111 fail.
        home { path, request ->
            val paid = request.path.contains("session_id=222222")
            when (path) {
                "/v2/getOrderByAccessCode" -> order(request.requestUrl.queryParameter("access_code")!!)
                "/processOrder" -> if (paid) """{"rstatus":true,"delay":0}""" else """{"rstatus":false,"error":{"code":20003,"umessage":"Payment not received"}}"""
                "/getOrderStatus" -> """{"rstatus":true}"""
                "/invoiceOrder" -> """{"rstatus":false,"error":{"code":20009,"umessage":"Bill failed"}}"""
                else -> null
            }
        }
        var home = Kiosk.screen(activity)
        enterCode("111111")
        // Code 20003 is not the retried 20001, so the server's umessage goes straight to
        // showDoorError.
        ok(Kiosk.runUntil(10000) { shown(R.id.door_error_text) && text(R.id.door_error_text) == "Payment not received" })
        ok(reloaded(home))
        // The non-20001 error was not retried.
        assertEquals(1, count("/processOrder"))
        home = Kiosk.screen(activity)
        enterCode("222222")
        // Here the vend succeeds but invoiceOrder fails; ShowBillErrorTask shows its umessage in
        // place of the bill and reloads five seconds later.
        ok(Kiosk.runUntil(10000) { shown(R.id.invoice_failed_error_txt) && text(R.id.invoice_failed_error_txt) == "Bill failed" })
        ok(reloaded(home))
    }

    @Test
    fun wrongCodeShowsTheServersMessageAndBackGoesHome() {
        home { path, _ -> if (path == "/v2/getOrderByAccessCode") """{"rstatus":false,"error":{"code":20004,"umessage":"Invalid access code"}}""" else null }
        enterCode("999999")
        ok(Kiosk.runUntil(10000) { shown(R.id.access_error_text) && text(R.id.access_error_text) == "Invalid access code" })
        // The OK button stays enabled so another code can be tried.
        assertTrue(activity.findViewById<View>(R.id.access_circle_ok_view)!!.isEnabled)
        assertEquals(0, count("/processOrder"))
        click(R.id.access_back)
        assertTrue(shown(R.id.tap_start_wrap))
        assertFalse(shown(R.id.enter_access_code_wrap))
    }

    // ---- 2. continue shopping ---------------------------------------------------------------------

    private fun auth(mpinEnabled: Boolean) = """{"status":"SUCCESS","data":{"mpin":"4321","isMpinEnabled":$mpinEnabled,"type":"old",
        "offers":[{"offer_id":"OF11"}],"enableAutoOtp":"0","isVipEnabled":true,"isUserDisabled":false,"vipThreshold":300,
        "pendingAmount":{"total_balance":150,"post_paid_threshold":500}}}"""

    /**
     * Sets phone directly, runs the fragment's continueShopping, then clicks the button, which
     * must have a listener by then.
     */
    private fun continueShopping() {
        fragment().phone = "9876543210"   // the link screen that sets it has no way in (issue 10, item 6)
        fragment().continueShopping()
        click(R.id.continue_shopping)
    }

    @Test
    fun continueShoppingLogsInAndOpensMpin() {
        home { path, _ -> when (path) { "/initAuth" -> """{"status":"SUCCESS"}"""; "/completeAuth" -> auth(true); else -> null } }
        continueShopping()
        ok(Kiosk.runUntil(10000) { Kiosk.screen(activity) is MpinFragment })
        // initAuth carries the phone as user_id with txnType order, and completeAuth sends wallet
        // 1.
        assertTrue(calls.any { it.startsWith("/initAuth") && it.contains(""""user_id":"9876543210"""") && it.contains(""""txnType":"order"""") })
        assertTrue(calls.any { it.startsWith("/completeAuth") && it.contains(""""wallet":1""") })
        val p = Kiosk.prefs
        // wallet_balance and post_paid_threshold come from pendingAmount and are stored as the
        // strings 150 and 500.
        assertEquals(listOf("4321", "old", "150", "500", "9876543210"),
            listOf(p.getString("mpin"), p.getString("type"), p.getString("wallet_balance"), p.getString("post_paid_threshold"), p.getString("user_phone")))
        assertTrue(p.getString("offers_list").contains("OF11"))
        assertTrue(p.getBoolean("mpinEnabled") && p.getBoolean("isVipEnabled"))
        assertEquals(300, p.getInt("vipThreshold"))
    }

    @Test
    fun completeAuthFailuresReloadWithAMessageElseOtpWithoutMpin() {
        // Picked by count - 1: first a FAILED status, then unparseable text, then a success with
        // mpin disabled.
        val replies = listOf("""{"status":"FAILED"}""", "not json", auth(false))
        home { path, _ -> when (path) { "/initAuth" -> """{"status":"SUCCESS"}"""; "/completeAuth" -> replies[count(path) - 1]; else -> null } }
        // Both failing replies reload the home and raise the same toast; the reset makes each
        // round show its own toast.
        for (i in 0..1) {
            val home = Kiosk.screen(activity)
            continueShopping()
            ok(reloaded(home))
            assertEquals("Error fetching details", ShadowToast.getTextOfLatestToast())
            ShadowToast.reset()
        }
        // With isMpinEnabled false, OTP opens instead of MPIN.
        continueShopping()
        ok(Kiosk.runUntil(10000) { Kiosk.screen(activity) is OtpFragment })
    }

    // ---- 3. order-id vend (dunzo_spiral) ----------------------------------------------------------

    private val spiral = """{"landing_page":"mobile","dunzo_spiral":true}"""

    @Test
    fun orderIdVendsAndShowsSuccess() {
        home(spiral) { path, _ ->
            when (path) {
                "/v2/getOrderByAccessCode" -> order("DZ123", "DZ123")
                "/processOrder" -> """{"rstatus":true,"delay":0}"""
                "/getOrderStatus" -> """{"rstatus":true}"""
                "/invoiceOrder" -> """{"rstatus":true,"order_status":"Completed"}"""
                else -> null
            }
        }
        val home = Kiosk.screen(activity)
        type(R.id.dunzo_id_input, "DZ123")
        click(R.id.dunzo_ok_btn)
        // With delay 0 the progress panel may already have given way to success, so either one
        // passes.
        ok(Kiosk.runUntil(10000) { shown(R.id.vending_in_progress) || shown(R.id.vend_success) })
        ok(Kiosk.runUntil(10000) { shown(R.id.vend_success) })
        assertTrue(calls.any { it.startsWith("/processOrder") && it.contains(""""order_id":"DZ123"""") })
        ok(reloaded(home, R.id.dunzo_order_id_wrap))
    }

    @Test
    fun emptyOrderIdIsRefusedAndAFailedVendShowsFailure() {
        home(spiral) { path, _ ->
            when (path) {
                "/v2/getOrderByAccessCode" -> order("DZ9", "DZ9")
                "/processOrder" -> """{"rstatus":true,"delay":0}"""
                "/getOrderStatus" -> """{"rstatus":true}"""
                "/invoiceOrder" -> """{"rstatus":true,"order_status":"Failed"}"""
                else -> null
            }
        }
        val home = Kiosk.screen(activity)
        click(R.id.dunzo_ok_btn)
        assertTrue(shown(R.id.dunzo_error_text))
        assertEquals("Enter a valid OrderID", text(R.id.dunzo_error_text))
        assertEquals(0, count("/v2/getOrderByAccessCode"))
        // The error hides again within 8 s without any input.
        assertTrue(Kiosk.runUntil(8000) { !shown(R.id.dunzo_error_text) })
        type(R.id.dunzo_id_input, "DZ9")
        click(R.id.dunzo_ok_btn)
        // Any order_status other than Completed shows the failure view.
        ok(Kiosk.runUntil(10000) { shown(R.id.vend_fail) })
        ok(reloaded(home, R.id.dunzo_order_id_wrap))
    }

    @Test
    fun aHomeReplacedWithAnOrderIdErrorOrAReloadPendingStaysQuiet() {
        home(spiral) { _, _ -> null }
        // An empty id shows the error, which leaves a delayed reset pending on this fragment.
        click(R.id.dunzo_ok_btn)
        assertTrue(shown(R.id.dunzo_error_text))
        val old = fragment()
        Thread { old.reloadFragment() }.apply { start(); join() }   // a reload asked from a network thread
        val next = MobileFragment()
        activity.changeFragment(next, false, false, false)
        // Runs past the pending reset and reload; the test expects neither one to replace next.
        Kiosk.runUntil(8000)
        ok(Kiosk.screen(activity) === next)
    }

    @Test
    fun aHomeReplacedBeforeANotReadyOrderIsResentSendsItNoMore() {
        // Every processOrder reply arms the 5000 ms retry timer.
        home(spiral) { path, _ -> if (path == "/v2/getOrderByAccessCode") order("DZ5", "DZ5") else if (path == "/processOrder") """{"rstatus":false}""" else null }
        type(R.id.dunzo_id_input, "DZ5")
        click(R.id.dunzo_ok_btn)
        ok(Kiosk.runUntil(10000) { count("/processOrder") == 1 })
        Kiosk.runUntil(1000)
        activity.changeFragment(MobileFragment(), false, false, false)   // the home is left within the 5 s
        // Runs well past when the old fragment's retry would fire.
        Kiosk.runUntil(9000)
        assertEquals(1, count("/processOrder"))
    }

    // ---- 4. hidden gestures -----------------------------------------------------------------------

    @Test
    fun fiveQuickTapsOpenAgentRefill() {
        home { _, _ -> null }
        repeat(4) { click(R.id.tap_start_wrap) }
        Thread.sleep(3100)                       // a pause over 3 s starts the count again
        // After the pause, this tap starts a new count of one.
        click(R.id.tap_start_wrap)
        Kiosk.runUntil(300)
        assertTrue(Kiosk.screen(activity) is MobileFragment)
        repeat(4) { click(R.id.tap_start_wrap) }
        ok(Kiosk.runUntil(5000) { Kiosk.screen(activity) is RefillPhoneFragment })
        assertEquals("Agent Refill mode enabled", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun nineTapsOpenTheSettingsPin() {
        // exit_code is the PIN the settings dialog accepts; only the lookup is answered, so the
        // vend stops at the door screen.
        home("""{"landing_page":"mobile","exit_code":"2468"}""") { path, _ -> if (path == "/v2/getOrderByAccessCode") order("482913") else null }
        enterCode("482913")
        ok(Kiosk.runUntil(10000) { shown(R.id.door_open_wrap) })
        repeat(9) { click(R.id.door_open_wrap) }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertTrue(Kiosk.screen(activity) is MobileFragment)   // door screen taps never open refill mode
        // Finds the dialog's text field, enters s, presses the positive button, then runs 200 ms
        // for the result.
        fun pin(s: String) {
            editText(dialog.window!!.decorView)!!.setText(s)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            Kiosk.runUntil(200)
        }
        // A wrong PIN raises a toast and leaves forceClosed unset.
        pin("1848")
        assertEquals("Invalid code", ShadowToast.getTextOfLatestToast())
        assertFalse(Kiosk.prefs.getBoolean("forceClosed"))
        repeat(9) { click(R.id.door_open_wrap) }
        pin("2468")
        // The right PIN sets forceClosed and starts the system Settings screen.
        assertTrue(Kiosk.prefs.getBoolean("forceClosed"))
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    /**
     * Depth-first search of the view tree for the first EditText, or null if there is none.
     */
    private fun editText(v: View): EditText? =
        v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    // ---- 5. background ping timer -----------------------------------------------------------------

    @Test
    fun pingTimerReportsStatusAndOpensAPiUpdate() {
        Kiosk.prefs.addString("camera_url", "http://${Kiosk.host}:5000")
        home { path, _ -> if (path == "/isUpdateNeeded") """{"status":1,"message":"Update ready"}""" else null }
        ok(Kiosk.runUntil(10000) { Kiosk.screen(activity) is PiUpdateFragment })
        assertEquals("pi_api_update", Kiosk.prefs.getString("which_upgrade"))
        // Besides the update check, the timer also reports status, pings the camera and polls
        // /tabConfig again.
        ok(Kiosk.runUntil(5000) { count("/status/updateTab") > 0 && count("/pingCam") > 0 && count("/tabConfig") > 1 })
        val status = calls.first { it.startsWith("/status/updateTab") }
        // calls joins path and body with a space, so type=tab followed by a space means type is
        // the last query parameter.
        assertTrue(status, status.startsWith("/status/updateTab?imei=${Kiosk.IMEI}&type=tab ") && status.contains("battery_level") && status.contains("ssid"))
        assertTrue(hits.contains("/stopCam"))
    }

    @Test
    fun pingTimerKeepsItsIntervals() {
        Kiosk.prefs.addString("camera_url", "http://${Kiosk.host}:5000")
        Kiosk.prefs.addString("pi_timer", ago(6 * 60000))          // due, but only in the timer's last 3 minutes
        Kiosk.prefs.addString("tab_status_timer", ago(4 * 60000))  // every 5 minutes: not yet
        Kiosk.prefs.addString("cam_ping_timer", ago(2 * 60000))    // every minute: due
        // Any update check would open the update screen, so staying home shows that no check was
        // made.
        home { path, _ -> if (path == "/isUpdateNeeded") """{"status":1}""" else null }
        Kiosk.runUntil(4000)
        assertEquals(hits.toString(), listOf(1, 0, 0), listOf(count("/pingCam"), count("/status/updateTab"), count("/isUpdateNeeded")))
        assertTrue(Kiosk.screen(activity) is MobileFragment)
    }

    @Test
    fun aFailedCameraUpdateCheckDropsTheCameraUrl() {
        Kiosk.prefs.addString("camera_ip", "127.0.0.9")                // an older camera address
        Kiosk.prefs.addString("camera_url", "http://${Kiosk.host}:9")   // nothing listens there
        home { path, _ -> if (path == "/isUpdateNeeded") """{"status":0}""" else null }
        ok(Kiosk.runUntil(10000) { Kiosk.prefs.getString("camera_url") == "" })
    }

    @Test
    fun cameraUpdateIsFoundThroughTheCameraIp() {
        // A second server answers as the camera, reporting an update on /isUpdateNeeded and {} to
        // anything else.
        servers += MockWebServer().apply {
            setDispatcher(object : okhttp3.mockwebserver.Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                    if (request.path == "/isUpdateNeeded") """{"status":1,"message":"Camera update"}""" else "{}")
            })
            start(InetAddress.getByName(Kiosk.host), 8100)
        }
        // The controller reports no update itself but points getCameraIp at the test host.
        home { path, _ ->
            when (path) {
                "/isUpdateNeeded" -> """{"status":0}"""
                "/getCameraIp" -> """{"success":true,"camera_ip":"${Kiosk.host}"}"""
                else -> null
            }
        }
        ok(Kiosk.runUntil(10000) { Kiosk.screen(activity) is PiUpdateFragment })
        assertEquals("camera_pi_update", Kiosk.prefs.getString("which_upgrade"))
        // camera_url is built from the returned camera_ip and port 8100.
        assertEquals("http://${Kiosk.host}:8100", Kiosk.prefs.getString("camera_url"))
    }

    @Test
    fun failingBackgroundChecksLeaveTheKioskUsable() {
        Kiosk.prefs.addString("camera_url", "http://${Kiosk.host}:9")   // nothing listens there
        // Every reply past set-up is HTML, so each background check gets unparseable text.
        home { _, _ -> "<html>oops" }
        val home = Kiosk.screen(activity)
        ok(Kiosk.runUntil(8000) { count("/tabConfig") > 1 && count("/status/updateTab") > 0 && count("/isUpdateNeeded") > 0 })
        Kiosk.runUntil(1000)
        assertTrue(Kiosk.screen(activity) === home)
        // The set-up config survives the bad /tabConfig replies.
        assertTrue(Kiosk.prefs.getString("tab_config").contains("landing_page"))
        click(R.id.tap2start)
        assertTrue(shown(R.id.enter_access_code_wrap))
    }
}
