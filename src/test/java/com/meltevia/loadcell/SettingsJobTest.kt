/*
 * Drives MainActivity under Robolectric through agent login and the settings screens, against a
 * MockWebServer on Kiosk.host port 5000. Before each test, machine() seeds prefs and default
 * replies. The dispatcher then records every request and answers it from `replies` by path,
 * falling back to the `setup` answers and then to 404. Each test overwrites entries in `replies`
 * before the action that needs them. It then polls with Kiosk.runUntil and checks recorded
 * requests through sent and body. The helpers chain phonePage, login and then startRefill,
 * doorRefill or appSettings, so every test starts from a known screen.
 */
package com.meltevia.loadcell

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.meltevia.loadcell.Settings.model.RefillModel
import com.meltevia.loadcell.Settings.view.AppCheckFragment
import com.meltevia.loadcell.Settings.view.ConfigureImeiFragment
import com.meltevia.loadcell.Settings.view.DoorActionFragment
import com.meltevia.loadcell.Settings.view.MachineSettings
import com.meltevia.loadcell.Settings.view.QtyCorrectionFragment
import com.meltevia.loadcell.Settings.view.RefillOtp
import com.meltevia.loadcell.Settings.view.RefillPhoneFragment
import com.meltevia.loadcell.Settings.view.RefillSlotFragment
import com.meltevia.loadcell.Settings.view.SettingsDoorFragment
import com.meltevia.loadcell.Settings.view.SettingsGetWeight
import com.meltevia.loadcell.Settings.view.TareFragment
import com.meltevia.loadcell.Settings.view.UpdateReceiver
import com.meltevia.loadcell.Setup.view.SetupFragment
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The agent's jobs (issue 14): agent login, the settings menu and the machine and refill screens. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobTest {
    /**
     * Ten digits, so it passes the phone check that rejects "98765"; tests expect it back as
     * user_id.
     */
    private val phone = "9876543210"
    /**
     * Nullable so stop() can run even if start() in machine() failed; a fresh server is built for
     * every test.
     */
    private var server: MockWebServer? = null
    /**
     * The dispatcher appends from the server's threads while the test thread reads through sent(),
     * so a copy-on-write list lets reads see a stable snapshot.
     */
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    /** Replies by path: a body, or a list of bodies taken in turn (the last one repeats); DROP cuts the connection. */
    private val replies = HashMap<String, Any>()
    /** This run's own IMEI: other runs' mDNS answers name Kiosk.IMEI, and the app takes an answer for its own IMEI. */
    private val imei = "8675309" + Kiosk.host.replace(".", "").padStart(8, '0')
    /**
     * Called by the dispatcher with a request path when `replies` has nothing for it; a null
     * result becomes a 404.
     */
    private val setup = Kiosk.setupAnswers("""{"landing_page":"refill","exit_code":"2468"}""", imei)

    @Before
    fun machine() {
        // Runs before the server starts, so the app's first requests already find the machine, the
        // IMEI pref and the default replies in place.
        Kiosk.pointAtLoopback()
        Kiosk.knownMachine()
        // Stored before any screen loads, so requests carry this run's IMEI; tests compare the
        // imei query parameter against it.
        Kiosk.prefs.addString("imei", imei)
        // Defaults for a successful login: with allowed 1 the app asks for the 4-digit PIN 4321,
        // and an empty refill_id list is never consulted.
        replies["/initAuth"] = """{"status":"SUCCESS"}"""
        replies["/completeAuth"] = """{"success":"true","otp":4321,"allowed":1,"refill_id":[]}"""
        // Answered when back leaves settings; the menu test waits for this request.
        replies["/exitSettings"] = """{"success":true}"""
        server = MockWebServer().apply {
            setDispatcher(object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // Strips the query so "/initTransaction?user_id=…" matches its key; tests
                    // still read the parameters through requestUrl.
                    val path = request.path.substringBefore("?")
                    // Recorded before the reply is chosen, so even a dropped connection counts as
                    // sent.
                    requests.add(request)
                    // Serialises concurrent dispatches so each request takes exactly one list
                    // element. For a list [A, B], the first request removes and returns A (size 2
                    // > 1). Every later request sees size 1 and gets B again.
                    val reply = synchronized(replies) {
                        val r = replies[path]
                        if (r is MutableList<*> && r.size > 1) r.removeAt(0) else if (r is List<*>) r[0] else r
                    }
                    return when (reply) {
                        // Tested before the `is String` branch because DROP is itself a String; in
                        // the other order the marker would be sent as a body.
                        DROP -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                        is ByteArray -> MockResponse().setBody(Buffer().write(reply))
                        is String -> MockResponse().setBody(reply)
                        else -> setup(path)?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
                    }
                }
            })
            // A fixed port, so image and APK URLs in the tests can name this server; shutdown in
            // stop() frees it for the next test.
            start(InetAddress.getByName(Kiosk.host), 5000)
        }
    }

    @After
    fun stop() {
        server?.shutdown()
    }

    /**
     * Requests for a path in arrival order, ignoring the query string.
     */
    private fun sent(path: String) = requests.filter { it.path.substringBefore("?") == path }

    /**
     * Parses the latest request's body for the path and throws if none was sent. clone() keeps the
     * recorded Buffer unread, so the same request can be parsed again, as with the two reads of
     * /completeAuth.
     */
    private fun body(path: String) = JSONObject(sent(path).last().body.clone().readUtf8())

    /**
     * The view type is inferred at the call site; asking for the wrong type fails with a
     * ClassCastException.
     */
    private fun <T : View> MainActivity.view(id: Int): T = findViewById(id)

    private fun text(activity: MainActivity, id: Int) = activity.view<TextView>(id).text.toString()

    /**
     * Polls for up to ms until the current screen is an instance of `screen`. On timeout the
     * assertion message shows the screen that was there and its texts.
     */
    private fun on(activity: MainActivity, screen: Class<*>, ms: Long = 15000) =
            assertTrue("${Kiosk.screen(activity)} ${Kiosk.texts(activity)}", Kiosk.runUntil(ms) { screen.isInstance(Kiosk.screen(activity)) })

    /**
     * Passes when any visible text contains `text` as a substring, not only when it matches
     * exactly.
     */
    private fun shows(activity: MainActivity, text: String, ms: Long = 15000) =
            assertTrue("$text not in ${Kiosk.texts(activity)}", Kiosk.runUntil(ms) { Kiosk.texts(activity).any { it.contains(text) } })

    /** Jumps the main looper's clock (the screens' idle timers). */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Kiosk.runUntil(100) with no condition gives the click's follow-up work a short run before
     * the test's next step.
     */
    private fun click(activity: MainActivity, id: Int) {
        activity.view<View>(id).performClick()
        Kiosk.runUntil(100)
    }

    /** The kiosk starts in agent mode; the agent gives a phone number. */
    private fun phonePage(): MainActivity {
        // The first screen gets 30 s, twice the usual wait, because the app starts from scratch
        // here.
        val activity = Kiosk.start()
        on(activity, RefillPhoneFragment::class.java, 30000)
        return activity
    }

    /** Phone, then the code the machine sent: the settings menu. */
    private fun login(): MainActivity {
        val activity = phonePage()
        activity.view<EditText>(R.id.phoneNo).setText(phone)
        click(activity, R.id.submitPhoneNo)
        // Waits on the hint because the same otp id appears on other entry screens; findViewById
        // can be null until the PIN screen exists, hence the safe call.
        assertTrue(Kiosk.runUntil(15000) { activity.findViewById<EditText>(R.id.otp)?.hint == "Enter 4 digit PIN" })
        // No submit click: entering the four digits that match the otp in /completeAuth's reply is
        // enough to move on.
        activity.view<EditText>(R.id.otp).setText("4321")
        on(activity, MachineSettings::class.java)
        return activity
    }

    /**
     * Null when no AlertDialog has been shown yet.
     */
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    // ---- 1. agent login ------------------------------------------------------------------------

    @Test
    fun agentLogsInWithThePinTheMachineSent() {
        val activity = phonePage()
        // Five digits fail the length check with the 10-digit message and no screen change.
        activity.view<EditText>(R.id.phoneNo).setText("98765")
        click(activity, R.id.submitPhoneNo)
        assertEquals("Enter 10 digit mobile number", text(activity, R.id.mobile_error_text))
        assertTrue(Kiosk.screen(activity) is RefillPhoneFragment)

        activity.view<EditText>(R.id.phoneNo).setText(phone)
        click(activity, R.id.submitPhoneNo)
        assertTrue(Kiosk.runUntil(15000) { activity.findViewById<EditText>(R.id.otp)?.hint == "Enter 4 digit PIN" })
        // Both auth calls must carry txnType refill, and /completeAuth must carry the phone as
        // user_id.
        assertEquals("refill", body("/initAuth").getString("txnType"))
        assertEquals(phone, body("/completeAuth").getString("user_id"))
        assertEquals("refill", body("/completeAuth").getString("txnType"))

        // A wrong four-digit PIN clears the field and keeps the PIN screen.
        activity.view<EditText>(R.id.otp).setText("1234")
        assertEquals("", text(activity, R.id.otp))
        assertTrue(Kiosk.screen(activity) is RefillOtp)
        activity.view<EditText>(R.id.otp).setText("4321")
        on(activity, MachineSettings::class.java)
    }

    @Test
    fun withoutPinTheRefillIdMustBeOneOfThoseGiven() {
        // allowed 0 switches the PIN screen to refill-id entry, which accepts only the ids in
        // refill_id.
        replies["/completeAuth"] = """{"success":"true","otp":4321,"allowed":0,"refill_id":["RF1","RF2"]}"""
        val activity = phonePage()
        activity.view<EditText>(R.id.phoneNo).setText(phone)
        click(activity, R.id.submitPhoneNo)
        shows(activity, "Please enter the Refill ID")
        assertTrue(activity.view<Button>(R.id.submitRefill).isShown)
        // The PIN is not accepted in this mode and the field is cleared. "RF2" is one of the
        // listed ids, so it passes and is stored as the refill_id pref.
        activity.view<EditText>(R.id.otp).setText("4321")
        click(activity, R.id.submitRefill)
        assertEquals("", text(activity, R.id.otp))
        activity.view<EditText>(R.id.otp).setText("RF2")
        click(activity, R.id.submitRefill)
        on(activity, MachineSettings::class.java)
        assertEquals("RF2", Kiosk.prefs.getString("refill_id"))
    }

    @Test
    fun failedLoginCountsDownAndAsksForThePhoneAgain() {
        // A FAILED /initAuth shows the countdown and a toast, then returns to the phone page
        // within 8 s.
        replies["/initAuth"] = """{"status":"FAILED","message":"Unknown user"}"""
        val activity = phonePage()
        activity.view<EditText>(R.id.phoneNo).setText(phone)
        click(activity, R.id.submitPhoneNo)
        shows(activity, "Resetting in 00: ")
        assertTrue(activity.view<TextView>(R.id.error_text1).isShown)
        assertEquals("otp failed", ShadowToast.getTextOfLatestToast())
        assertTrue(Kiosk.runUntil(8000) { Kiosk.screen(activity) is RefillPhoneFragment && activity.view<View>(R.id.container).isShown })

        // Second round: /initAuth succeeds but /completeAuth's connection drops. That takes the
        // same countdown and reset path, after the request was still recorded.
        replies["/initAuth"] = """{"status":"SUCCESS"}"""
        replies["/completeAuth"] = DROP
        activity.view<EditText>(R.id.phoneNo).setText(phone)
        click(activity, R.id.submitPhoneNo)
        shows(activity, "Resetting in 00: ")
        assertTrue(sent("/completeAuth").isNotEmpty())
        assertTrue(Kiosk.runUntil(8000) { Kiosk.screen(activity) is RefillPhoneFragment && activity.view<View>(R.id.container).isShown })
    }

    // ---- 2. settings menu ----------------------------------------------------------------------

    @Test
    fun settingsMenuShowsTheMachineAndBackExitsThroughTheController() {
        val activity = login()
        // The menu shows the server host and this run's IMEI.
        assertEquals("PI-IP :${Kiosk.host}\nIMEI: $imei", text(activity, R.id.ip_text))
        click(activity, R.id.system_settings)
        // System settings asks for a pin in a dialog; the negative button dismisses it so back can
        // be pressed.
        assertEquals("Enter settings pin", shadowOf(latestDialog()).title)
        latestDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Back leads to SetupFragment, notifies the controller via /exitSettings and leaves the
        // agent phone pref empty.
        click(activity, R.id.back_btn)
        on(activity, SetupFragment::class.java)
        assertTrue(Kiosk.runUntil(5000) { sent("/exitSettings").isNotEmpty() })
        assertEquals("", Kiosk.prefs.getString("refill_agent_phone"))
    }

    @Test
    fun idleSettingsReturnToSetupAlsoAfterAFailedStart() {
        // Version "1" counts as no newer app, so the flow reaches /initTransaction, which here
        // refuses.
        replies["/machine/getAppUpgrade"] = upgrade("1")
        replies["/initTransaction"] = """{"status":"false","message":"not an agent"}"""
        val activity = login()
        click(activity, R.id.start_refill)
        assertTrue(Kiosk.runUntil(10000) { ShadowToast.getTextOfLatestToast() == "Error creating transaction" })
        // Moves the main looper clock 61 s ahead, past the settings idle timer, which must still
        // be armed after the failed start.
        idle(61)
        on(activity, SetupFragment::class.java)
    }

    @Test
    fun changeImeiOpensTheImeiScreenWhichGoesBackToSetupWhenIdle() {
        // The IMEI screen shows the stored IMEI and has its own idle timer back to setup.
        val activity = login()
        click(activity, R.id.change_imei)
        on(activity, ConfigureImeiFragment::class.java)
        assertEquals(imei, text(activity, R.id.imei_text))
        idle(61)
        on(activity, SetupFragment::class.java)
    }

    // ---- 3. start refill -----------------------------------------------------------------------

    private fun upgrade(version: String, link: String = "", apk: String = "") =
            """{"success":"true","data":{"update_version":"$version","upgrade_link":"$link","apk_name":"$apk"}}"""

    /**
     * Leaves settings on RefillSlotFragment with order RO1, door size 3 and active doors 1 and 2.
     * Version "1" keeps the upgrade check from offering an update.
     */
    private fun startRefill(activity: MainActivity) {
        replies["/machine/getAppUpgrade"] = upgrade("1")
        replies["/initTransaction"] = """{"status":"true","door_size":3,"order_id":"RO1","active_doors":["1","2"]}"""
        replies["/processOrder"] = """{"status":"true"}"""
        click(activity, R.id.start_refill)
        on(activity, RefillSlotFragment::class.java)
    }

    @Test
    fun startRefillOpensARefillOrderOnTheMachine() {
        val activity = login()
        startRefill(activity)
        // The upgrade check carries the IMEI; /initTransaction sends user_id and txnType as query
        // parameters, not in the body.
        assertEquals(imei, sent("/machine/getAppUpgrade").last().requestUrl.queryParameter("imei"))
        val init = sent("/initTransaction").last().requestUrl
        assertEquals(phone, init.queryParameter("user_id"))
        assertEquals("refill", init.queryParameter("txnType"))
        assertEquals("RO1", body("/processOrder").getString("order_id"))
        assertEquals("RO1", Kiosk.prefs.getString("refill_order_id"))
        assertEquals("3", Kiosk.prefs.getString("doorSize"))
        // The active_doors array ["1","2"] is stored joined, as "12".
        assertEquals("12", Kiosk.prefs.getString("activeDoors"))
    }

    /**
     * First attempt: /processOrder fails after /initTransaction already gave doors ["1","2"].
     */
    @Test
    fun startRefillAgainAfterAFailedProcessingStoresOnlyItsOwnDoors() {
        val activity = login()
        replies["/machine/getAppUpgrade"] = upgrade("1")
        replies["/initTransaction"] = """{"status":"true","door_size":3,"order_id":"RO1","active_doors":["1","2"]}"""
        replies["/processOrder"] = """{"status":"false"}"""
        click(activity, R.id.start_refill)
        assertTrue(Kiosk.runUntil(10000) { ShadowToast.getTextOfLatestToast() == "Error processing transaction" })
        startRefill(activity)
        // The second start stores "12", not "1212", so each start replaces activeDoors rather than
        // appending to it.
        assertEquals("12", Kiosk.prefs.getString("activeDoors"))
    }

    @Test
    fun startRefillSendsANewerAppToAppSettingsAndAFailedCheckToTheNetworkDialog() {
        // Version "2" is newer than the app, so a dialog appears before any transaction.
        replies["/machine/getAppUpgrade"] = upgrade("2")
        val activity = login()
        click(activity, R.id.start_refill)
        assertTrue(Kiosk.runUntil(10000) { latestDialog()?.isShowing == true })
        assertEquals("App update available", shadowOf(latestDialog()).title)
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        on(activity, AppCheckFragment::class.java)
        // Taking the update route opens AppCheckFragment and never calls /initTransaction.
        assertTrue(sent("/initTransaction").isEmpty())

        // Without an upgrade reply, the dispatcher falls back to the setup answers or 404, so the
        // check fails. The app then asks /status/capture, and "False" gives the Network Issue
        // dialog.
        replies.remove("/machine/getAppUpgrade")
        replies["/status/capture"] = "False"
        click(activity, R.id.back_btn)
        on(activity, MachineSettings::class.java)
        click(activity, R.id.start_refill)
        assertTrue(Kiosk.runUntil(10000) { shadowOf(latestDialog()).title == "Network Issue" && latestDialog()!!.isShowing })
        val capture = sent("/status/capture").last().requestUrl
        assertEquals(imei, capture.queryParameter("imei"))
        // The capture request names this IMEI with type tab.
        assertEquals("tab", capture.queryParameter("type"))
        assertTrue(sent("/initTransaction").isEmpty())
    }

    // ---- 4. refill by id -----------------------------------------------------------------------

    private fun rows(activity: MainActivity, list: Int): List<View> {
        // Only the RecyclerView's attached children, not every adapter item; rows scrolled off
        // screen are missing.
        val recycler = activity.view<android.support.v7.widget.RecyclerView>(list)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    /**
     * A real 4×4 PNG, so the app's image download gets decodable bytes.
     */
    private fun png(): ByteArray {
        val out = ByteArrayOutputStream()
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /**
     * Chips differs between database and tray (5 against 4); Soda matches (6 and 6).
     */
    private val mismatches = """[{"tray_id":3,"sku_id":17,"sku_name":"Chips","quantity_in_db":5,"quantity_on_tray":4},
        {"tray_id":4,"sku_id":18,"sku_name":"Soda","quantity_in_db":6,"quantity_on_tray":6}]"""

    @Test
    fun refillByIdCorrectsTheMismatchesThenSavesAndSyncsImages() {
        val activity = login()
        startRefill(activity)
        // An empty refill id stops at a toast without calling /completeOrder.
        click(activity, R.id.submit_button)
        assertEquals("Please enter the refill id.", ShadowToast.getTextOfLatestToast())
        assertTrue(sent("/completeOrder").isEmpty())

        replies["/completeOrder"] = """{"success":true,"tray_mismatches":$mismatches}"""
        activity.view<EditText>(R.id.refill_id).setText("RF1")
        click(activity, R.id.submit_button)
        assertTrue(Kiosk.runUntil(10000) { rows(activity, R.id.refillRecyclerView).size == 2 })
        // Both sides pass through JSONObject.toString, so the body must hold exactly these three
        // fields with these values.
        assertEquals(JSONObject("""{"order_id":"RO1","refill_id":"RF1","txnType":"refill"}""").toString(), body("/completeOrder").toString())
        val chips = rows(activity, R.id.refillRecyclerView).first { it.findViewById<TextView>(R.id.sku_name).text == "Chips" }
        assertEquals("5", chips.findViewById<TextView>(R.id.quantity_in_db).text.toString())
        (chips.findViewById<ViewGroup>(R.id.quantity_on_tray).getChildAt(2)).performClick()
        val submit = activity.view<View>(R.id.submit)
        // Submit stays disabled until every row is checked: one of two leaves it off, both turn it
        // on.
        rows(activity, R.id.refillRecyclerView)[0].findViewById<CheckBox>(R.id.item_check).performClick()
        assertTrue(!submit.isEnabled)
        rows(activity, R.id.refillRecyclerView)[1].findViewById<CheckBox>(R.id.item_check).performClick()
        assertTrue(submit.isEnabled)

        // door_close true lets the save go ahead; the error test below uses false.
        replies["/isDoorOpen"] = """{"door_close":true,"door_id":""}"""
        replies["/invoiceOrder"] = """{"success":true,"message":"Refill saved"}"""
        // The image URL points back at this server, where the /img/17.png entry serves the PNG.
        replies["/getImageUrl"] = """{"success":"true","data":[{"sku_id":"17","image":"http://${Kiosk.host}:5000/img/17.png"}]}"""
        replies["/img/17.png"] = png()
        submit.performClick()
        shows(activity, "Refill Success.\nSyncing product images please wait.")
        val invoice = body("/invoiceOrder")
        assertEquals("RO1", invoice.getString("order_id"))
        assertEquals("RF1", invoice.getString("refill_id"))
        assertEquals("refill", invoice.getString("txnType"))
        val content = invoice.getJSONArray("content")
        assertEquals(2, content.length())
        // Rows may be sent in any order, so the Chips entry is found by sku_id.
        val sent = (0 until 2).map { content.getJSONObject(it) }.first { it.getInt("sku_id") == 17 }
        assertEquals(5, sent.getInt("quantity_on_tray"))
        shows(activity, "Image Sync success")
        // The image fetch must reach the server before the app returns to the menu.
        assertTrue(sent("/img/17.png").isNotEmpty())
        on(activity, MachineSettings::class.java)
    }

    @Test
    fun refillModelSendsAnInvoiceAsItsFirstRequest() {
        replies["/invoiceOrder"] = """{"success":true}"""
        // RefillModel is driven directly with a fresh MachineSettings; orderId under sku_json must
        // come out as order_id in the first request.
        RefillModel(Kiosk.context, MachineSettings()).invoiceOrder(JSONObject("""{"sku_json":{"orderId":"RO1"}}"""))
        assertTrue(Kiosk.runUntil(5000) { sent("/invoiceOrder").isNotEmpty() })
        assertEquals("RO1", body("/invoiceOrder").getString("order_id"))
    }

    @Test
    fun refillErrorShowsItsPageAndReturnsToSettings() {
        val activity = login()
        startRefill(activity)
        // No mismatches, but door 2 is reported open, so the flow stops before any invoice.
        replies["/completeOrder"] = """{"success":true,"tray_mismatches":[]}"""
        replies["/isDoorOpen"] = """{"door_close":false,"door_id":"2"}"""
        activity.view<EditText>(R.id.refill_id).setText("RF1")
        click(activity, R.id.submit_button)
        shows(activity, "Doors are not locked properly.Please close door 2")
        shows(activity, " sec left")
        assertTrue(sent("/invoiceOrder").isEmpty())
        // The error page counts down and returns to settings within 8 s.
        on(activity, MachineSettings::class.java, 8000)
        assertTrue(activity.view<View>(R.id.container).isShown)
    }

    // ---- 5. door refill ------------------------------------------------------------------------

    /** The cloud is not reachable, the machine is: door refill, with the doors of the last refill order. */
    private fun doorRefill(): MainActivity {
        // Prefs as a prior refill order left them: door size 3, doors 1 and 3, order RO7.
        val activity = login()
        Kiosk.prefs.addString("doorSize", "3")
        Kiosk.prefs.addString("activeDoors", "13")
        Kiosk.prefs.addString("refill_order_id", "RO7")
        // No upgrade reply is set, so that check fails; capture "True" then routes to door refill.
        replies["/status/capture"] = "True"
        click(activity, R.id.start_refill)
        on(activity, SettingsDoorFragment::class.java)
        return activity
    }

    private fun door(activity: MainActivity, name: String) =
            rows(activity, R.id.doorlist_recycler).map { it.findViewById<TextView>(R.id.door_no) }.first { it.text == name }

    @Test
    fun doorRefillOpensTheDoorTappedUntilItClosesAgain() {
        // The first poll reports door 3 open (error 20001, delay 100) and is consumed; the closed
        // reply then repeats for every later poll.
        replies["/getOrderStatus"] = mutableListOf(
                """{"rstatus":false,"error":{"code":20001},"delay":100,"SectionStatus":{"Header":"Door 3 is open"}}""",
                """{"rstatus":true,"SectionStatus":{"Header":"Door 3 is closed"}}""")
        val activity = doorRefill()
        // activeDoors "13" yields one row per character: Door 1 and Door 3.
        assertEquals(listOf("Door 1", "Door 3"), rows(activity, R.id.doorlist_recycler).map { it.findViewById<TextView>(R.id.door_no).text.toString() })
        door(activity, "Door 3").performClick()
        assertTrue(Kiosk.runUntil(10000) { sent("/getOrderStatus").size >= 2 && text(activity, R.id.opendoortv) == "Select next door" })
        val first = JSONObject(sent("/getOrderStatus")[0].body.clone().readUtf8())
        // The opening request carries the stored order and door_open_init true; follow-up polls
        // send false.
        assertEquals("""{"order_id":"RO7","door_id":[3],"txnType":"refill","door_open_init":true}""", first.toString())
        assertEquals(false, JSONObject(sent("/getOrderStatus")[1].body.clone().readUtf8()).getBoolean("door_open_init"))
        // Once the door reports closed, Next is enabled and leads to the slot screen.
        assertTrue(activity.view<View>(R.id.next).isEnabled)
        click(activity, R.id.next)
        on(activity, RefillSlotFragment::class.java)
    }

    @Test
    fun doorThatFailsToOpenCountsDownAndReloadsTheDoors() {
        // Error 20005 on opening shows the failure with a countdown.
        replies["/getOrderStatus"] = """{"rstatus":false,"error":{"code":20005,"message":"Door jammed"}}"""
        val activity = doorRefill()
        val first = Kiosk.screen(activity)
        door(activity, "Door 1").performClick()
        shows(activity, "Unable to open door 1")
        shows(activity, " sec left")
        // Reloading the doors replaces the fragment, so the test waits for a different
        // SettingsDoorFragment instance.
        assertTrue(Kiosk.runUntil(8000) { Kiosk.screen(activity).let { it is SettingsDoorFragment && it !== first } })
        assertTrue(activity.view<View>(R.id.container).isShown)
    }

    // ---- 6. quantity correction ----------------------------------------------------------------

    @Test
    fun quantityCorrectionSendsTheCheckedTrayCounts() {
        // Tray data reuses the two mismatches; the invoice must carry order QO1.
        replies["/getTrayData"] = """{"success":true,"order_id":"QO1","tray_data":$mismatches,"message":"2 trays"}"""
        replies["/invoiceOrder"] = """{"success":true,"message":"saved"}"""
        val activity = login()
        click(activity, R.id.qty_correction)
        on(activity, QtyCorrectionFragment::class.java)
        assertTrue(Kiosk.runUntil(10000) { rows(activity, R.id.refillRecyclerView).size == 2 })
        assertEquals(phone, sent("/getTrayData").last().requestUrl.queryParameter("user_id"))
        // Sorted, because the row order is not part of the check.
        assertEquals(listOf("5", "6"), rows(activity, R.id.refillRecyclerView).map { it.findViewById<TextView>(R.id.quantity_in_db).text.toString() }.sorted())
        rows(activity, R.id.refillRecyclerView).forEach { it.findViewById<CheckBox>(R.id.item_check).performClick() }
        assertTrue(activity.view<View>(R.id.submit).isEnabled)
        click(activity, R.id.submit)
        shows(activity, "Qty Corrected Successfully.")
        val invoice = body("/invoiceOrder")
        assertEquals("QO1", invoice.getString("order_id"))
        assertEquals("refill", invoice.getString("txnType"))
        // One content entry per checked tray: two here.
        assertEquals(2, invoice.getJSONArray("content").length())
        on(activity, MachineSettings::class.java, 8000)
    }

    @Test
    fun quantityCorrectionKeepsTheChecksOfRowsScrolledAway() {
        // 30 trays are more than fit on screen, so rows are recycled while scrolling.
        val trays = (1..30).joinToString(",") { """{"tray_id":$it,"sku_id":$it,"sku_name":"S$it","quantity_in_db":1,"quantity_on_tray":1}""" }
        replies["/getTrayData"] = """{"success":true,"order_id":"QO1","tray_data":[$trays],"message":"30 trays"}"""
        val activity = login()
        click(activity, R.id.qty_correction)
        assertTrue(Kiosk.runUntil(10000) { rows(activity, R.id.refillRecyclerView).isNotEmpty() })
        // Scrolls to each position and checks only unchecked visible boxes; performClick toggles,
        // so re-clicking would undo earlier checks. Submit is enabled only if the checks of
        // recycled rows survived.
        for (position in 0 until 30) {
            activity.view<android.support.v7.widget.RecyclerView>(R.id.refillRecyclerView).scrollToPosition(position)
            Kiosk.runUntil(100)
            rows(activity, R.id.refillRecyclerView).map { it.findViewById<CheckBox>(R.id.item_check) }.filter { !it.isChecked }.forEach { it.performClick() }
        }
        assertTrue(activity.view<View>(R.id.submit).isEnabled)
    }

    @Test
    fun trayDataFailureShowsItsMessageAndReturnsToSettings() {
        // A dropped /getTrayData shows its message, then returns to settings within 8 s.
        replies["/getTrayData"] = DROP
        val activity = login()
        click(activity, R.id.qty_correction)
        shows(activity, "Unable to fetch details")
        on(activity, MachineSettings::class.java, 8000)
    }

    @Test
    fun backFromTheTrayDataFailureStaysInSettings() {
        replies["/getTrayData"] = DROP
        val activity = login()
        click(activity, R.id.qty_correction)
        shows(activity, "Unable to fetch details")
        // Back first, then a 6 s clock jump: the same settings instance must remain, so the
        // failure's return does not fire afterwards.
        click(activity, R.id.back_btn)
        on(activity, MachineSettings::class.java)
        val settings = Kiosk.screen(activity)
        idle(6)
        assertTrue(Kiosk.screen(activity) === settings)
    }

    // ---- 7. tare -------------------------------------------------------------------------------

    @Test
    fun tareOneTray() {
        replies["/tareTray"] = """{"success":true,"message":"Tray 3 tared"}"""
        val activity = login()
        click(activity, R.id.tare_settings)
        on(activity, TareFragment::class.java)
        val first = Kiosk.screen(activity)
        // An empty tray number tints the field red without a request.
        click(activity, R.id.tare_submit_button)
        assertEquals(android.graphics.Color.RED, activity.view<EditText>(R.id.tare_tray_num).backgroundTintList!!.defaultColor)
        activity.view<EditText>(R.id.tare_tray_num).setText("3")
        click(activity, R.id.tare_submit_button)
        // Tray "3" is sent as tray_id=3, and only once.
        assertTrue(Kiosk.runUntil(10000) { ShadowToast.getTextOfLatestToast() == "Tare succes in tray 3" })
        assertEquals(listOf("3"), sent("/tareTray").map { it.requestUrl.queryParameter("tray_id") })
        // After success, a new TareFragment instance replaces the old one within 5 s.
        assertTrue(Kiosk.runUntil(5000) { Kiosk.screen(activity).let { it is TareFragment && it !== first } })
    }

    @Test
    fun tareAllTraysHasItsOwnMessage() {
        // Tare all uses /tare and never /tareTray.
        replies["/tare"] = """{"success":true,"message":"12 trays tared"}"""
        val activity = login()
        click(activity, R.id.tare_settings)
        on(activity, TareFragment::class.java)
        click(activity, R.id.tare_all_submit_button)
        assertTrue(Kiosk.runUntil(10000) { ShadowToast.getTextOfLatestToast() == "tare all tray success" })
        assertTrue(sent("/tareTray").isEmpty())
    }

    // ---- 8. weights ----------------------------------------------------------------------------

    @Test
    fun weightOfOneTray() {
        replies["/getTrayWeight"] = """{"address":2,"weight":512}"""
        val activity = login()
        click(activity, R.id.get_weight_settings)
        on(activity, SettingsGetWeight::class.java)
        activity.view<EditText>(R.id.get_weight_tray_num).setText("2")
        click(activity, R.id.get_weight_submit_button)
        // The reply's address and weight fill the two result lines.
        assertTrue(Kiosk.runUntil(10000) { text(activity, R.id.show_result_tray) == "Tray number:2" })
        assertEquals("Tray weight : 512", text(activity, R.id.show_result_weight))
        assertEquals("2", sent("/getTrayWeight").last().requestUrl.queryParameter("tray_id"))
    }

    @Test
    fun weightsOfAllDoorsMarkTraysOffByMoreThan20() {
        // The four replies are used in request order, one per door.
        replies["/getActiveWeights"] = mutableListOf(
                """[{"tray_id":1,"expected_tray_weight":500,"tray_weight":480}]""",
                """[{"tray_id":5,"expected_tray_weight":500,"tray_weight":521}]""", "[]", "[]")
        val activity = login()
        click(activity, R.id.get_weight_settings)
        on(activity, SettingsGetWeight::class.java)
        click(activity, R.id.get_weight_all_button)
        assertTrue(Kiosk.runUntil(10000) { rows(activity, R.id.weight_list_view).size == 2 })
        // One request per door, ids 1 to 4.
        assertEquals(listOf("1", "2", "3", "4"), sent("/getActiveWeights").map { it.requestUrl.queryParameter("door_id") })
        val red = activity.resources.getColor(R.color.red, null)
        val colours = rows(activity, R.id.weight_list_view).associate {
            // A row's colour is read from the background of the tray label's parent.
            it.findViewById<TextView>(R.id.tray).text.toString() to (it.findViewById<View>(R.id.tray).parent as View).background.let { b -> (b as ColorDrawable).color }
        }
        // Tray 1 is off by 20 (500 against 480) and stays unmarked; tray 5 is off by 21 (500
        // against 521) and is red.
        assertTrue(colours["1"] != red)
        assertEquals(red, colours["5"])
    }

    // ---- 9. door enable and disable ------------------------------------------------------------

    @Test
    fun doorEnableAndDisableForTheDoorTyped() {
        replies["/enableDoor"] = """{"success":true}"""
        replies["/disableDoor"] = """{"success":false,"message":"Door 4 is open"}"""
        val activity = login()
        click(activity, R.id.door_action)
        on(activity, DoorActionFragment::class.java)
        // Door 5 is rejected locally with no confirm dialog.
        activity.view<EditText>(R.id.door_number).setText("5")
        click(activity, R.id.enable)
        assertEquals("Invalid Door number.", text(activity, R.id.door_tv))
        activity.view<EditText>(R.id.door_number).setText("2")
        click(activity, R.id.enable)
        // A valid door asks for confirmation; the positive button sends door_id as a query
        // parameter.
        assertEquals("Are you sure you want to Enable door 2", shadowOf(latestDialog()).title)
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Kiosk.runUntil(10000) { text(activity, R.id.door_tv) == "Door 2 is Enabled" })
        assertEquals("2", sent("/enableDoor").last().requestUrl.queryParameter("door_id"))
        activity.view<EditText>(R.id.door_number).setText("4")
        click(activity, R.id.disable)
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // On failure, the server's message is shown in door_tv.
        assertTrue(Kiosk.runUntil(10000) { text(activity, R.id.door_tv) == "Door 4 is open" })
        assertEquals("4", sent("/disableDoor").last().requestUrl.queryParameter("door_id"))
    }

    @Test
    fun backBeforeTheDoorReplyIsShownLeavesForSettings() {
        replies["/enableDoor"] = """{"success":true}"""
        val activity = login()
        click(activity, R.id.door_action)
        on(activity, DoorActionFragment::class.java)
        activity.view<EditText>(R.id.door_number).setText("2")
        click(activity, R.id.enable)
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val looper = shadowOf(Looper.getMainLooper())
        // Runs what is already queued, so the later wait sees only newly posted work.
        looper.idle()
        // The reply is posted to the main thread but not yet shown when back is pressed.
        val end = System.currentTimeMillis() + 10000
        // Waits in real time until /enableDoor was served and the reply's callback is queued on
        // the main looper but not yet run.
        while ((sent("/enableDoor").isEmpty() || looper.isIdle) && System.currentTimeMillis() < end) Thread.sleep(20)
        // Back pressed in that window must still reach settings.
        activity.view<View>(R.id.back_btn).performClick()
        on(activity, MachineSettings::class.java)
    }

    // ---- 10. app settings ----------------------------------------------------------------------

    private fun appSettings(): MainActivity {
        val activity = login()
        click(activity, R.id.app_info)
        on(activity, AppCheckFragment::class.java)
        return activity
    }

    @Test
    fun appSettingsShowTheVersionFindNoUpgradeAndSyncImages() {
        replies["/machine/getAppUpgrade"] = upgrade("1")
        replies["/getImageUrl"] = """{"success":"true","data":[{"sku_id":"17","image":"http://${Kiosk.host}:5000/img/17.png"}]}"""
        replies["/img/17.png"] = png()
        val activity = appSettings()
        click(activity, R.id.app_info_data)
        // The info text starts with the app version line.
        assertTrue(text(activity, R.id.app_text).startsWith("App version : 1\n"))
        click(activity, R.id.app_update)
        assertTrue(Kiosk.runUntil(10000) { text(activity, R.id.app_text) == "No upgrade available" })
        click(activity, R.id.image_sync)
        assertTrue(Kiosk.runUntil(10000) { text(activity, R.id.app_text) == "Image Sync Success." })
        assertTrue(sent("/img/17.png").isNotEmpty())
    }

    @Test
    fun appUpdateNeedsTheImeiReportsAFailedCheckAndInstallsANewerApp() {
        // A dropped upgrade check shows its error text.
        replies["/machine/getAppUpgrade"] = DROP
        val activity = appSettings()
        click(activity, R.id.app_update)
        assertTrue(Kiosk.runUntil(10000) { text(activity, R.id.app_text) == "Error fetching upgrade details." })

        replies["/machine/getAppUpgrade"] = upgrade("2", "http://${Kiosk.host}:5000/files/app.apk", "app.apk")
        replies["/files/app.apk"] = "PK-not-really-an-apk"
        // An empty IMEI pref stops the update at once with a message.
        Kiosk.prefs.addString("imei", "")
        click(activity, R.id.app_update)
        assertEquals("Cannot find IMEI. Please restart shopfront app.", text(activity, R.id.app_text))
        Kiosk.prefs.addString("imei", imei)
        click(activity, R.id.app_update)
        var install: android.content.Intent? = null
        // With the IMEI back, version "2" downloads the APK and starts an install intent for it
        // through the app's provider.
        assertTrue(Kiosk.runUntil(10000) { install = shadowOf(activity).nextStartedActivity; install != null })
        assertEquals(android.content.Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("com.meltevia.loadcell.provider", install!!.data!!.authority)
        assertTrue(sent("/files/app.apk").isNotEmpty())
        // Starting the install also sets the forceClosed pref.
        assertTrue(Kiosk.prefs.getBoolean("forceClosed"))
    }

    @Test
    fun machineUpdateWithoutAnSshServerReportsItsFailureAndReturnsToSetup() {
        val activity = appSettings()
        click(activity, R.id.machine_update)
        // Nothing answers the machine update at Kiosk.host, so after up to 40 s the failure
        // appears, then setup follows.
        assertTrue(Kiosk.runUntil(40000) { Kiosk.texts(activity).contains("Unable to update code in machine 1..") })
        on(activity, SetupFragment::class.java, 8000)
    }

    @Test
    fun backAfterTheMachineUpdateStaysInSettings() {
        val activity = appSettings()
        click(activity, R.id.machine_update)
        assertTrue(Kiosk.runUntil(40000) { Kiosk.texts(activity).contains("Unable to update code in machine 1..") })
        // Back after that failure must stay in settings, even after a 6 s clock jump.
        click(activity, R.id.back_btn)
        on(activity, MachineSettings::class.java)
        idle(6)
        assertTrue(Kiosk.screen(activity) is MachineSettings)
    }

    // ---- 11. the update receiver ---------------------------------------------------------------

    @Test
    fun updateReceiverIsRegisteredForAReplacedPackage() {
        // Only resolved, not delivered: it reboots through su, and this host has su.
        val replaced = android.content.Intent(android.content.Intent.ACTION_PACKAGE_REPLACED, android.net.Uri.parse("package:com.meltevia.loadcell"))
        // The PACKAGE_REPLACED intent for this package must resolve to UpdateReceiver.
        val receivers = Kiosk.context.packageManager.queryBroadcastReceivers(replaced, 0)
        assertTrue(receivers.any { it.activityInfo.name == UpdateReceiver::class.java.name })
    }

    companion object {
        /**
         * Compared by equality in the dispatcher, so any reply string with this exact text drops
         * the connection instead of being sent.
         */
        const val DROP = "<drop the connection>"
    }
}
