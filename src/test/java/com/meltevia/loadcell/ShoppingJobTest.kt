/*
 * Drives the kiosk's shopping screens end to end under Robolectric, with MainActivity talking to a
 * MockWebServer bound to Kiosk.host port 5000. The server's dispatcher records each request's
 * path, body and full query, then answers first from the setup answers and then from the test's
 * own lambda. The helpers build on one another in a fixed order: machine starts the server, start
 * launches the activity and waits past SetupFragment, loggedInList seeds the session prefs and
 * opens the product list, pickedCart picks items and checks out, picking pays, and billing reaches
 * the invoice screen. Each test enters at the deepest stage it needs, then reads views by id,
 * prefs, dialog texts and the recorded calls.
 */
package com.meltevia.loadcell

import android.graphics.Paint
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.meltevia.loadcell.Door.view.DoorOpenFragment
import com.meltevia.loadcell.Door.view.ItemBillingFragment
import com.meltevia.loadcell.Door.view.ProposedItemBillingFragment
import com.meltevia.loadcell.Otp.view.OtpPhoneFragment
import com.meltevia.loadcell.Payment.view.PaymentList
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.product.view.CartFragment
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.loadcell.product.view.ProductListFragment
import com.meltevia.loadcell.v2UI.view.MobileFragment
import com.travijuu.numberpicker.library.NumberPicker
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress

/**
 * The shopping jobs: product list, cart, pick product, proposed item billing and the v1 door and
 * billing screens, each driven through MainActivity against a MockWebServer controller.
 */
@RunWith(RobolectricTestRunner::class)
class ShoppingJobTest {
    /**
     * Set by machine and shut down in stop; it stays null for a test that never starts the
     * controller, and then stop does nothing.
     */
    private var server: MockWebServer? = null
    /**
     * Every request path in arrival order, without its query string. The dispatcher runs on the
     * server's own threads, so every read and write of calls, bodies and queries locks on this
     * list.
     */
    private val calls = ArrayList<String>()
    /**
     * The latest request body for each path, keyed by the path without its query. A later call to
     * the same path overwrites an earlier one, so body() returns only the most recent post.
     */
    private val bodies = HashMap<String, String>()
    /**
     * The latest full path with its query string for each path. The wallet test reads it under the
     * calls lock to check the parameters /updatePaymentGateway was sent with.
     */
    private val queries = HashMap<String, String>()

    @Before
    fun settings() = Kiosk.pointAtLoopback()

    /**
     * Runs after each test. Every test binds the same fixed port, so the server has to be shut
     * down before the next test can bind it again.
     */
    @After
    fun stop() {
        server?.shutdown()
    }

    // ---- the machine ---------------------------------------------------------------------------

    private fun product(tray: Int, sku: Int, name: String, mrp: Int, price: Int, stock: Int) =
        """{"tray_id":$tray,"sku_id":$sku,"name":"$name","image":"","mrp":$mrp,"selling_price":$price,"quantity":$stock,"discount":0,"offer_price":0,"offer_desc":""}"""

    /** Door 1: a sold-out Juice (tray 1), Cola (stock 2, mrp 40 at 35), Chips (20, offer 1 at 15); door 2: Water. */
    private val products = """{"success":true,"message":"","product_list":[
        {"door_id":1,"products":[${product(1, 103, "Juice", 25, 22, 0)},${product(2, 102, "Cola", 40, 35, 2)},${product(3, 101, "Chips", 20, 20, 8)}]},
        {"door_id":2,"products":[${product(5, 105, "Water", 20, 20, 12)}]}]}"""

    /**
     * Builds one cart line in the controller's format. sku_total is qty times price as a double,
     * so sku(2, 102, "Cola", 2, 35) gives 70.0. door_id is 1 on every line, even for Water from
     * tray 5, and offer_desc is empty unless one is given. In the proposed cart the lines sum to
     * 15 + 70 + 20 = 105, which is its total_amount; at mrp they come to 20 + 80 + 20 = 120, its
     * bill_amount.
     */
    private fun sku(tray: Int, sku: Int, name: String, qty: Int, price: Number, offer: String = "") =
        """{"name":"$name","skuid":$sku,"tray_id":$tray,"door_id":1,"qty":$qty,"unit_price":$price,"sku_total":${qty * price.toDouble()},"image_url":"","offer_desc":"$offer","offer_id":""}"""

    /** The controller's proposed cart: Chips 1 at the offer price 15, Cola 2 at 35, Water 1 at 20. */
    private val cart = """{"res":true,"orderId":"O1","skus":[${sku(3, 101, "Chips", 1, 15, "Rs 5 off one")},${sku(2, 102, "Cola", 2, 35)},${sku(5, 105, "Water", 1, 20)}],"total_amount":105,"bill_amount":120}"""

    /**
     * An order-status answer. done becomes rstatus, which the pick test flips to move on to
     * billing. Each vararg is a raw JSON item joined into SectionSKU.skus, and delay is 300 in
     * every answer built here.
     */
    private fun status(done: Boolean, vararg skus: String) =
        """{"rstatus":$done,"delay":300,"voiceNote":"","SectionMain":{"Header":"Order O1"},"SectionStatus":{"Header":"Door 1 open","SubHeader":"Pick your items","Note":""},"SectionSKU":{"Header":"Your items","skus":[${skus.joinToString(",")}]}}"""

    /**
     * A failed status carrying an error code and a user message. The process-order tests send
     * 20001 with "Not ready" to get a resend and 20003 to get a final message shown.
     */
    private fun error(code: Int, text: String) = """{"rstatus":false,"error":{"code":$code,"umessage":"$text"}}"""

    /** The controller on Kiosk.host:5000; an answer "DROP" drops the connection, null is a 404. */
    private fun machine(config: String, answer: (String, RecordedRequest) -> String?) {
        Kiosk.knownMachine()
        // For each path the setup answers are consulted first, and the test's answer runs only
        // where setup returns null. A test therefore cannot override a path that setup already
        // answers.
        val setup = Kiosk.setupAnswers(config)
        server = MockWebServer().apply {
            setDispatcher(object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // Strips the query so paths match the when branches in the tests; the full
                    // path is still kept in queries.
                    val path = request.path.substringBefore("?")
                    // Records the call before answering, so the counts include requests that are
                    // dropped or get a 404. readUtf8 consumes the body buffer here, so any answer
                    // lambda that reads the RecordedRequest body afterwards finds it already
                    // empty.
                    synchronized(calls) { calls.add(path); bodies[path] = request.body.readUtf8(); queries[path] = request.path }
                    val body = setup(path) ?: answer(path, request)
                    // Maps the answer to a response. Null becomes a 404, and the literal DROP
                    // reads the request and then disconnects, so the client sees a failed call.
                    // Any other string is sent as a 200 with that body.
                    return when (body) {
                        null -> MockResponse().setResponseCode(404)
                        "DROP" -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                        else -> MockResponse().setBody(body)
                    }
                }
            })
            // Binds port 5000 on the address of Kiosk.host, which is where the class comment
            // places the controller.
            start(InetAddress.getByName(Kiosk.host), 5000)
        }
    }

    /**
     * Counts the recorded requests to exactly this path; every retry and every poll adds one.
     */
    private fun count(path: String) = synchronized(calls) { calls.count { it == path } }

    /**
     * Gives an empty string when the path was never called, so the JSONObject calls on it throw
     * rather than read an earlier test's value.
     */
    private fun body(path: String) = synchronized(calls) { bodies[path] ?: "" }

    /** Starts the kiosk and waits for its landing page. */
    private fun start(config: String, answer: (String, RecordedRequest) -> String?): MainActivity {
        machine(config, answer)
        val activity = Kiosk.start()
        // Allows up to 30000 for any screen other than SetupFragment to appear; the assertion
        // fails the test if setup never finishes.
        assertTrue(Kiosk.runUntil(30000) { Kiosk.screen(activity).let { it != null && it !is SetupFragment } })
        return activity
    }

    /** A customer as the login screens and initTransaction leave the prefs; the MPIN then opens the list. */
    private fun loggedInList(wallet: String = "0", threshold: String = "0", answer: (String, RecordedRequest) -> String?): MainActivity {
        // Every list test turns v1.5_flow on. The mobile landing page is skipped by changing the
        // fragment directly below.
        val activity = start("""{"landing_page":"mobile","v1.5_flow":true}""", answer)
        // Seeds the prefs the login screens and initTransaction would leave, so the list opens
        // without the phone or OTP screens.
        Kiosk.prefs.apply {
            addString("user_phone", "9876543210")
            addString("session_id", "98765432101200")
            addString("order_id", "O1")
            addString("door_id", "1")
            addString("wallet_balance", wallet)
            addString("post_paid_threshold", threshold)
            // Chips (sku 101) get one unit at 15 instead of 20. The list tests depend on this
            // offer for their totals.
            addString("offers_list", """[{"allowed_qty":1,"sku_id":"101","offer_desc":"Rs 5 off one","offer_price":15}]""")
            // Marks the transaction as started. The back-button test flips this flag to reach both
            // of its branches.
            addBoolean("initTxn", true)
        }
        activity.changeFragment(ProductListFragment(), true, false, false)
        // Cola appears only once the products arrive from /getMachineProducts, so this waits for
        // that round trip.
        assertTrue(Kiosk.runUntil(15000) { card(activity, "Cola") != null })
        return activity
    }

    /** Picks 2 Cola and 1 Chips on the list and checks out to the loaded cart. */
    private fun pickedCart(wallet: String = "150", threshold: String = "100", answer: (String, RecordedRequest) -> String?): MainActivity {
        // Answers /getMachineProducts with the fixed catalogue and sends every other path to the
        // caller's answer. By default the wallet is 150 and the threshold 100.
        val activity = loggedInList(wallet, threshold) { path, r -> if (path == "/getMachineProducts") products else answer(path, r) }
        // Leaves 2 Cola at 35 and 1 Chips at the offer price of 15, which is the 85 the list test
        // checks.
        card(activity, "Cola")!!.findViewById<View>(R.id.units_add).performClick()
        plus(picker(card(activity, "Cola")!!, R.id.units_number))
        card(activity, "Chips")!!.findViewById<View>(R.id.units_add).performClick()
        activity.findViewById<View>(R.id.move_to_cart).performClick()
        // Waits for pay_now to become enabled as well as for the cart to show; the tests take the
        // enabled button as the sign that the cart has loaded.
        assertTrue(Kiosk.runUntil(10000) { Kiosk.screen(activity) is CartFragment && activity.findViewById<View>(R.id.pay_now).isEnabled })
        return activity
    }

    /** From the cart, paid from the wallet (a paid answer scripted here), on to picking. */
    private fun picking(answer: (String, RecordedRequest) -> String?): MainActivity {
        // Layers the answers: the proposed cart and a successful wallet debit are fixed here, and
        // every other path falls through to the test's answer.
        val activity = pickedCart { path, r ->
            when (path) {
                "/updateProposedJson" -> cart
                "/updatePaymentGateway" -> """{"status":true}"""
                else -> answer(path, r)
            }
        }
        // The cart test shows that wallet 150 plus threshold 100 makes pay_now debit the wallet.
        // With the successful gateway answer above, this click leads on to PickProductFragment.
        activity.findViewById<View>(R.id.pay_now).performClick()
        assertTrue(Kiosk.runUntil(10000) { Kiosk.screen(activity) is PickProductFragment })
        return activity
    }

    /** Doors opened and closed at once: the invoice screen asks for its bill. */
    private fun billing(invoice: String): MainActivity {
        // processOrder succeeds with no delay and the first status poll already reports done.
        // Picking therefore ends at once, and the invoice answer alone decides what the billing
        // screen shows.
        val activity = picking { path, _ ->
            when (path) {
                "/processOrder" -> """{"rstatus":true,"delay":0}"""
                "/getOrderStatus" -> status(true)
                "/invoiceOrder" -> invoice
                else -> null
            }
        }
        assertTrue(Kiosk.runUntil(10000) { Kiosk.screen(activity) is ProposedItemBillingFragment })
        return activity
    }

    // ---- the screens ---------------------------------------------------------------------------

    private fun rows(activity: MainActivity, list: Int): List<View> {
        // Returns an empty list when the list is not in the current layout. Only children the
        // RecyclerView has attached are returned, so rows scrolled out of view are missing.
        val rv = activity.findViewById<RecyclerView>(list) ?: return emptyList()
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Finds the first laid-out product row whose title equals name exactly. It returns null when
     * there is none, which callers turn into a failure with !!.
     */
    private fun card(activity: MainActivity, name: String) =
        rows(activity, R.id.productRecyclerView).firstOrNull { it.findViewById<TextView>(R.id.product_title).text == name }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * isShown is false when any ancestor is hidden, not only when the view itself is.
     */
    private fun visible(activity: MainActivity, id: Int) = activity.findViewById<View>(id).isShown

    private fun picker(row: View, id: Int) = row.findViewById<NumberPicker>(id)

    /**
     * Takes the NumberPicker's third child as its plus button; minus below takes the first child.
     * Both depend on the library's child order.
     */
    private fun plus(picker: NumberPicker) = picker.getChildAt(2).performClick()

    private fun minus(picker: NumberPicker) = picker.getChildAt(0).performClick()

    /**
     * Matches any text on screen that contains the string, so part of a longer message is enough.
     */
    private fun shown(activity: MainActivity, text: String) = Kiosk.texts(activity).any { it.contains(text) }

    /**
     * Collects texts depth first, with a view's own text before its children's, so index 0 is the
     * first TextView met inside a row.
     */
    private fun textsOf(view: View): List<String> =
        (if (view is TextView) listOf(view.text.toString()) else emptyList()) +
                if (view is ViewGroup) (0 until view.childCount).flatMap { textsOf(view.getChildAt(it)) } else emptyList()

    /** The texts of the dialog on top, if one shows. */
    private fun dialog(): List<String> =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { textsOf(it.window!!.decorView) } ?: emptyList()

    // ---- 1. product list -----------------------------------------------------------------------

    @Test
    fun productListSumsPickedUnitsAndChecksOutToTheCart() {
        val activity = loggedInList { path, _ -> if (path == "/getMachineProducts") products else null }
        card(activity, "Cola")!!.findViewById<View>(R.id.units_add).performClick()
        plus(picker(card(activity, "Cola")!!, R.id.units_number))
        card(activity, "Chips")!!.findViewById<View>(R.id.units_add).performClick()
        // Cola 2 × 35 = 70 plus one Chips at the offer price of 15 gives 85 over 3 units.
        assertEquals("3 Items", text(activity, R.id.item_count))
        assertEquals("Total ₹85", text(activity, R.id.bill_amount))
        activity.findViewById<View>(R.id.move_to_cart).performClick()
        assertTrue(Kiosk.runUntil(5000) { Kiosk.screen(activity) is CartFragment })
        // calculated_price is stored as a double string. doors_to_open lists only door 1 because
        // every picked item sits behind it.
        assertEquals("85.0", Kiosk.prefs.getString("calculated_price"))
        assertEquals("[1]", Kiosk.prefs.getString("doors_to_open"))
    }

    @Test
    fun unitsTakenOffAnOfferItemLeaveTheBillAsBefore() {
        val activity = loggedInList { path, _ -> if (path == "/getMachineProducts") products else null }
        card(activity, "Cola")!!.findViewById<View>(R.id.units_add).performClick()
        // Chips: mrp = price 20, one at the offer price; up to the offer's 1 and past it, then back to 0
        card(activity, "Chips")!!.findViewById<View>(R.id.units_add).performClick()
        plus(picker(card(activity, "Chips")!!, R.id.units_number))
        // Two minus clicks take Chips from 2 back down to 0.
        repeat(2) { minus(picker(card(activity, "Chips")!!, R.id.units_number)) }
        activity.findViewById<View>(R.id.move_to_cart).performClick()
        // Only the one Cola is left: 40 is its mrp and 35 its selling price, so the Chips offer
        // leaves no trace once the picker returns to 0.
        assertEquals("40.0", Kiosk.prefs.getString("total_bill_amount"))
        assertEquals("35.0", Kiosk.prefs.getString("calculated_price"))
    }

    @Test
    fun cartErrorTappedAsTheCartIsLeftOnlyCloses() {
        val activity = start("""{"landing_page":"mobile"}""") { _, _ -> null }
        // This value is not JSON, so the cart cannot read its products and shows the error dialog.
        Kiosk.prefs.addString("selected_product_list", "not a list")
        activity.changeFragment(CartFragment(), true, false, false)
        // Checked right after changeFragment with no wait, so the dialog must already show.
        assertTrue(dialog().any { it.contains("Error getting cart data") })
        // the tap is handled after the cart has been replaced
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // A fresh home screen replaces the cart. The test passes only if the earlier tap does not
        // move the activity away from it.
        val home = MobileFragment()
        activity.changeFragment(home, true, false, false)
        Kiosk.runUntil(1000)
        assertTrue(Kiosk.screen(activity) === home)
    }

    @Test
    fun stockOffersAndDisabledDoorsShapeTheList() {
        val activity = loggedInList { path, _ -> if (path == "/getMachineProducts") products else null }
        // in-stock items by tray, the sold-out one last and blurred
        assertEquals(listOf("Cola", "Chips", "Juice"), rows(activity, R.id.productRecyclerView).map { textsOf(it)[0] })
        assertTrue(card(activity, "Juice")!!.findViewById<View>(R.id.blur_effect).isShown)
        assertFalse(card(activity, "Cola")!!.findViewById<View>(R.id.blur_effect).isShown)
        // the picker stops at the stock of 2
        card(activity, "Cola")!!.findViewById<View>(R.id.units_add).performClick()
        // Two plus clicks from 1 would reach 3; the value stays at 2 because the picker is capped
        // at Cola's stock.
        repeat(2) { plus(picker(card(activity, "Cola")!!, R.id.units_number)) }
        assertEquals(2, picker(card(activity, "Cola")!!, R.id.units_number).value)
        // one Chips at the offer price 15, the next at 20
        assertEquals("₹15", textsOf(card(activity, "Chips")!!.findViewById(R.id.prize))[0])
        card(activity, "Chips")!!.findViewById<View>(R.id.units_add).performClick()
        plus(picker(card(activity, "Chips")!!, R.id.units_number))
        // Cola 2 × 35 = 70 and Chips 15 + 20 = 35 give 4 units and 105.
        assertEquals("4 Items", text(activity, R.id.item_count))
        assertEquals("Total ₹105", text(activity, R.id.bill_amount))
        // door 2 is not among the active doors
        rows(activity, R.id.list_doors).first { textsOf(it)[0] == "Door 2" }.findViewById<View>(R.id.door_text).performClick()
        assertTrue(Kiosk.runUntil(2000) { shown(activity, "Door 2 is disabled") })
        // Once the disabled-door message shows, the product list is hidden.
        assertFalse(visible(activity, R.id.productRecyclerView))
    }

    @Test
    fun checkoutWithNothingPickedSaysTheCartIsEmpty() {
        val activity = loggedInList { path, _ -> if (path == "/getMachineProducts") products else null }
        // Taps cart_card, not move_to_cart, while nothing is picked.
        activity.findViewById<View>(R.id.cart_card).performClick()
        assertTrue(Kiosk.runUntil(2000) { dialog().contains("Your cart is empty") })
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(Kiosk.runUntil(5000) { Kiosk.screen(activity) is MobileFragment })
    }

    @Test
    fun backWaitsOnAStartedTransactionAndOtherwiseKeepsTheList() {
        val activity = loggedInList { path, _ -> if (path == "/getMachineProducts") products else null }
        // With initTxn false, back leaves the list in place. With initTxn true, back at once shows
        // the loader and hides the list.
        Kiosk.prefs.addBoolean("initTxn", false)
        activity.findViewById<View>(R.id.back_btn).performClick()
        Kiosk.runUntil(500)
        assertTrue(visible(activity, R.id.product_layout))
        Kiosk.prefs.addBoolean("initTxn", true)
        activity.findViewById<View>(R.id.back_btn).performClick()
        assertTrue(visible(activity, R.id.product_loader))
        assertFalse(visible(activity, R.id.product_layout))
    }

    @Test
    fun productLandingStartsTheTransactionThenOpensTheCartAndPaysFromTheList() {
        // No prefs are seeded here. On the product landing page the app calls /initTransaction
        // itself, and its order O7 is what prefs hold afterwards.
        machine("""{"landing_page":"product"}""") { path, _ ->
            when (path) {
                "/getMachineProducts" -> products
                "/initTransaction" -> """{"rstatus":true,"order_id":"O7","door_size":2,"active_doors":["1"],"active_payment_gateways":[{"header":"UPI","payments":[{"name":"PhonePe","label":"PhonePe","active":1}]}]}"""
                "/updateProposedJson" -> cart
                "/initPayment" -> """{"status":"FAILED","message":"declined"}"""
                else -> null
            }
        }
        // Calls machine directly rather than start, because the landing page here is the product
        // list, not a screen reached by waiting past setup.
        val activity = Kiosk.start()
        assertTrue(Kiosk.runUntil(30000) { card(activity, "Chips") != null })
        card(activity, "Chips")!!.findViewById<View>(R.id.units_add).performClick()
        activity.findViewById<View>(R.id.move_to_cart).performClick()
        assertTrue(Kiosk.runUntil(10000) { Kiosk.screen(activity) is CartFragment && activity.findViewById<View>(R.id.pay_now).isEnabled })
        // Exactly one initTransaction, even after checkout to the cart.
        assertEquals(1, count("/initTransaction"))
        assertEquals("O7", Kiosk.prefs.getString("order_id"))
        // no wallet is known here: the cart reads it as 0 and pays through the payment list
        assertFalse(dialog().any { it.contains("Error getting cart data") })
        // change_payment stays hidden in this flow, and pay_now goes to the payment list instead
        // of the wallet.
        assertFalse(visible(activity, R.id.change_payment))
        activity.findViewById<View>(R.id.pay_now).performClick()
        assertTrue(Kiosk.runUntil(5000) { Kiosk.screen(activity) is PaymentList })
        // the list asks for the cart's total (105), and a gateway is asked for it
        assertEquals("Amount Payable : \u20B9 105", text(activity, R.id.amount_payable_tv))
        rows(activity, R.id.paymentRecyclerView).first { it.findViewById<TextView>(R.id.payment_name)?.text == "PhonePe" }.performClick()
        assertTrue(Kiosk.runUntil(5000) { count("/initPayment") == 1 })
        // /initPayment answers FAILED; the test checks only the amount sent, not what the screen
        // does next.
        assertEquals(105.0, JSONObject(body("/initPayment")).getDouble("pre_auth_amount"), 0.0)
    }

    // ---- 2. cart -------------------------------------------------------------------------------

    @Test
    fun cartShowsTheControllersTotalsRepostsChangesAndTriesTheWallet() {
        val activity = pickedCart { path, _ ->
            when (path) {
                "/updateProposedJson" -> cart
                "/updatePaymentGateway" -> """{"status":false,"message":"Wallet debit declined"}"""
                else -> null
            }
        }
        // The bill of 120 at mrp less the total of 105 shows as the 15 offer.
        assertEquals("₹105", text(activity, R.id.total_invoice_amount))
        assertEquals("₹120", text(activity, R.id.total_bill_amount))
        assertEquals("- ₹15", text(activity, R.id.offer_amount))
        val cartRows = rows(activity, R.id.cart_recyclerview)
        // Rows follow the controller's order, not the order in which items were picked.
        assertEquals(listOf("Chips", "Cola", "Water"), cartRows.map { it.findViewById<TextView>(R.id.product_name).text.toString() })
        assertEquals("Rs 5 off one", cartRows[0].findViewById<TextView>(R.id.product_desc).text.toString())
        // Cola is the second row, and one minus click reposts the cart.
        minus(picker(cartRows[1], R.id.quantity))
        // The first /updateProposedJson is the load and the second is the repost after the
        // quantity change.
        assertTrue(Kiosk.runUntil(5000) { count("/updateProposedJson") == 2 })
        // body keeps only the latest post, so this reads the repost and finds the Cola line in its
        // skus.
        val cola = JSONObject(body("/updateProposedJson")).getJSONArray("skus").let { s -> (0 until s.length()).map { s.getJSONObject(it) }.first { it.getString("name") == "Cola" } }
        assertEquals("1", cola.getString("qty"))
        // wallet 150 + threshold 100 covers the bill: pay now debits the wallet, which the stand-in declines
        assertTrue(Kiosk.runUntil(5000) { activity.findViewById<View>(R.id.pay_now).isEnabled })
        activity.findViewById<View>(R.id.pay_now).performClick()
        assertTrue(Kiosk.runUntil(5000) { shown(activity, "Error Initiating Payment") })
        // The wallet debit goes out as query parameters on the path, and queries keeps the full
        // path for this check.
        assertTrue(synchronized(calls) { queries["/updatePaymentGateway"]!! }.contains("payment=neuu_wallet&user_id=9876543210&pre_auth="))
    }

    @Test
    fun cartFallsBackToLocalTotalsAfterFiveFailures() {
        // Every cart post is dropped, so each attempt fails.
        val activity = loggedInList { path, _ -> if (path == "/getMachineProducts") products else if (path == "/updateProposedJson") "DROP" else null }
        card(activity, "Cola")!!.findViewById<View>(R.id.units_add).performClick()
        plus(picker(card(activity, "Cola")!!, R.id.units_number))
        card(activity, "Chips")!!.findViewById<View>(R.id.units_add).performClick()
        activity.findViewById<View>(R.id.move_to_cart).performClick()
        assertTrue(Kiosk.runUntil(15000) { Kiosk.screen(activity) is CartFragment && activity.findViewById<View>(R.id.pay_now).isEnabled })
        // Six or more posts: the first plus five failures must go by before the local fallback,
        // and the check is a floor, not an exact count.
        assertTrue(count("/updateProposedJson") >= 6)
        // selling prices 2 x 35 + 20, mrp 2 x 40 + 20; offers are the controller's, so none here
        assertEquals("₹90", text(activity, R.id.total_invoice_amount))
        assertEquals("- ₹10", text(activity, R.id.offer_amount))
    }

    // ---- 3. pick product -----------------------------------------------------------------------

    @Test
    fun pickProductProcessesTheOrderListsPolledItemsAndMovesToBilling() {
        // The answer lambda reads this on every status poll; setting it true makes the next poll
        // report done.
        var closed = false
        val activity = picking { path, _ ->
            when (path) {
                "/processOrder" -> """{"rstatus":true,"delay":0}"""
                "/getOrderStatus" -> status(closed, """{"name":"Cola","qty":2}""")
                else -> null
            }
        }
        assertTrue(Kiosk.runUntil(5000) { count("/processOrder") > 0 })
        assertEquals("O1", JSONObject(body("/processOrder")).getString("order_id"))
        // "2 Qty" comes from the polled SKU and "Door 1 open" from SectionStatus.
        assertTrue(Kiosk.runUntil(10000) { shown(activity, "2 Qty") && shown(activity, "Door 1 open") })
        closed = true
        assertTrue(Kiosk.runUntil(5000) { Kiosk.screen(activity) is ProposedItemBillingFragment })
    }

    @Test
    fun processOrderRetriesWhileNotReadyThenShowsTheServersMessage() {
        val activity = picking { path, _ ->
            when (path) {
                "/processOrder" -> if (count(path) == 1) error(20001, "Not ready") else error(20003, "Payment not received for order O1")
                else -> null
            }
        }
        assertTrue(Kiosk.runUntil(10000) { shown(activity, "Payment not received for order O1") })
        // Exactly two posts: one resend after not-ready and none after the final message.
        assertEquals(2, count("/processOrder"))
        assertTrue(Kiosk.runUntil(5000) { Kiosk.screen(activity) is ProposedItemBillingFragment })
    }

    @Test
    fun leavingBeforeANotReadyOrderIsResentSendsItNoMore() {
        val activity = picking { path, _ -> if (path == "/processOrder") error(20001, "Not ready") else null }
        assertTrue(Kiosk.runUntil(5000) { count("/processOrder") == 1 })
        Kiosk.runUntil(1000)
        activity.changeFragment(ProposedItemBillingFragment(), false, false, false)   // as the watchdog leaves, within the 5 s
        // Runs past the resend delay; a count that stays at 1 shows the resend was dropped once
        // the screen left.
        Kiosk.runUntil(9000)
        assertEquals(1, count("/processOrder"))
    }

    @Test
    fun processOrderGivesUpAfterSixResends() {
        val activity = picking { path, _ -> if (path == "/processOrder") "DROP" else null }
        // Every post is dropped. The error shows only after at least seven posts, the first plus
        // six resends.
        assertTrue(Kiosk.runUntil(10000) { shown(activity, "Error Processing Order") })
        assertTrue(count("/processOrder") >= 7)
    }

    // ---- 4. proposed item billing --------------------------------------------------------------

    @Test
    fun invoiceIsReconciledWithTheProposedItemsAndFinishReturnsToSetup() {
        // Chips as proposed, Cola 1 of 2, Water not taken, Juice taken though not proposed
        val invoice = """{"rstatus":true,"orderId":"O1","total_amount":70,"skus":[
            {"skuid":101,"name":"Chips","unit_price":15,"sku_total":15,"qty":1,"image_url":""},
            {"skuid":102,"name":"Cola","unit_price":35,"sku_total":35,"qty":1,"image_url":""},
            {"skuid":103,"name":"Juice","unit_price":20,"sku_total":20,"qty":1,"image_url":""}]}"""
        val activity = billing(invoice)
        // Five rows: the three proposed lines plus two more from the invoice.
        assertTrue(Kiosk.runUntil(5000) { rows(activity, R.id.proposed_recyclerView).size == 5 })
        val bill = rows(activity, R.id.proposed_recyclerView)
        // Proposed items come first in proposed order, followed by invoice items that match none
        // of them. Cola 1 differs from the proposed Cola 2 and is listed again as extra, and Juice
        // was never proposed.
        assertEquals(listOf("Chips x1", "Cola x2", "Water x1", "Cola x1", "Juice x1"),
            bill.map { it.findViewById<TextView>(R.id.product_name).text.toString() + " " + it.findViewById<TextView>(R.id.quantity).text })
        // Struck through are the proposed lines the invoice does not match: Cola x2 and Water x1.
        assertEquals(listOf(false, true, true, false, false),
            bill.map { it.findViewById<TextView>(R.id.product_name).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0 })
        // The extra Cola x1 at index 3 carries the extra label.
        assertTrue(bill[3].findViewById<View>(R.id.extra_label).isShown)
        // The total shown is the invoice's 70, not the proposed 105.
        assertEquals("₹70", text(activity, R.id.proposed_total_value))
        activity.findViewById<View>(R.id.proposed_finish).performClick()
        assertTrue(Kiosk.runUntil(5000) { Kiosk.screen(activity) is SetupFragment })
        // Finishing clears the picked list along with the move to setup.
        assertEquals("", Kiosk.prefs.getString("selected_product_list"))
    }

    @Test
    fun aMatchedItemOfTenOrMoreLetsTheNextProposedItemsMatch() {
        // Chips 10 against 1 proposed comes first; Cola and Water follow as proposed
        val activity = billing("""{"rstatus":true,"orderId":"O1","total_amount":240,"skus":[
            {"skuid":101,"name":"Chips","unit_price":15,"sku_total":150,"qty":10,"image_url":""},
            {"skuid":102,"name":"Cola","unit_price":35,"sku_total":70,"qty":2,"image_url":""},
            {"skuid":105,"name":"Water","unit_price":20,"sku_total":20,"qty":1,"image_url":""}]}""")
        // Four rows: three proposed lines plus one for the Chips count, with Cola and Water still
        // matching after it.
        assertTrue(Kiosk.runUntil(5000) { rows(activity, R.id.proposed_recyclerView).size == 4 })
        assertFalse(visible(activity, R.id.proposed_invoice_text))
    }

    @Test
    fun quantityOffByTenOrMoreShowsTheInvoiceErrorThenSetup() {
        // Cola 12 against the 2 proposed is off by 10.
        val activity = billing("""{"rstatus":true,"orderId":"O1","total_amount":420,"skus":[
            {"skuid":102,"name":"Cola","unit_price":35,"sku_total":420,"qty":12,"image_url":""}]}""")
        assertTrue(Kiosk.runUntil(5000) { visible(activity, R.id.proposed_invoice_text) && activity.findViewById<View>(R.id.proposed_finish).isEnabled })
        assertFalse(visible(activity, R.id.proposed_bill_layout))
        // With no tap, the error screen moves on to setup by itself within this wait.
        assertTrue(Kiosk.runUntil(8000) { Kiosk.screen(activity) is SetupFragment })
    }

    @Test
    fun aTapWhileTheInvoiceLoadsKeepsTheScreenPolling() {
        // The invoice never becomes ready, so the screen keeps polling.
        val activity = billing(error(20001, "Not ready"))
        activity.findViewById<View>(R.id.proposed_itembilling_layout).performClick()
        val tapped = SystemClock.uptimeMillis()
        // Runs the clock for 16 s past the tap; the screen must still be the billing screen
        // afterwards, so the tap did not end the polling.
        Kiosk.runUntil(30000) { SystemClock.uptimeMillis() > tapped + 16000 }
        assertTrue(Kiosk.screen(activity) is ProposedItemBillingFragment)
    }

    // ---- 5. v1 doors and billing ---------------------------------------------------------------

    @Test
    fun vipCardOpensTheDoorScreenThenItemBillingAndFinishGoesHome() {
        // The /isDoorOpen answer reads this on every request; setting it true reports the door as
        // closed.
        var doorClosed = false
        val activity = start("""{"landing_page":"mobile","v1.5_flow":true,"vip_card_login":true}""") { path, _ ->
            when (path) {
                "/getVipCardDetails" -> """{"status":"True","msg":"","data":{"mobile":"9876500002","card_number":"C1","state":"CARD_DETECTED","name":"Meera",
                    "info":{"order_id":"V1","door_size":2,"active_doors":["1","2"]}}}"""
                "/getOrderStatus" -> "True"
                "/isDoorOpen" -> """{"door_close":$doorClosed,"door_id":""}"""
                "/invoiceOrder" -> """{"res":"True","orderId":"V1","total_amount":35,"skus":[{"skuid":102,"name":"Cola","unit_price":35,"sku_total":35,"qty":1,"image_url":""}]}"""
                else -> null
            }
        }
        // With vip_card_login on, the flow from OtpPhoneFragment goes through the card lookup, and
        // the wait below shows that it reaches DoorOpenFragment.
        activity.changeFragment(OtpPhoneFragment(), true, false, false)
        assertTrue(Kiosk.runUntil(15000) { Kiosk.screen(activity) is DoorOpenFragment })
        // Flattens the table's rows into their cells and keeps only the RelativeLayout tiles, one
        // for each active door.
        val tiles = activity.findViewById<TableLayout>(R.id.table_layout).let { t ->
            (0 until t.childCount).flatMap { r -> (t.getChildAt(r) as TableRow).let { row -> (0 until row.childCount).map { row.getChildAt(it) } } }
        }.filterIsInstance<RelativeLayout>()
        assertEquals(listOf("DOOR 1", "DOOR 2"), tiles.map { textsOf(it)[0] })
        // Selects door 1, then presses open.
        tiles[0].performClick()
        activity.findViewById<View>(R.id.open_door).performClick()
        assertTrue(Kiosk.runUntil(5000) { text(activity, R.id.toolbar_heading) == "Door 1 is open" })
        // The open request posts the order id and door ids to /getOrderStatus, which answers with
        // the plain text True.
        val open = JSONObject(body("/getOrderStatus"))
        assertEquals("V1", open.getString("order_id"))
        assertEquals(1, open.getJSONArray("door_id").getInt(0))
        // Waits for at least one close poll before reporting the door as closed.
        assertTrue(Kiosk.runUntil(8000) { count("/isDoorOpen") >= 1 })
        doorClosed = true
        // Waits for the total as well as the screen, since the total is filled in from
        // /invoiceOrder.
        assertTrue(Kiosk.runUntil(8000) { Kiosk.screen(activity) is ItemBillingFragment && visible(activity, R.id.total_value) })
        assertEquals("₹35", text(activity, R.id.total_value))
        activity.findViewById<View>(R.id.finish).performClick()
        assertTrue(Kiosk.runUntil(5000) { Kiosk.screen(activity) is MobileFragment })
    }

    @Test
    fun leavingTheDoorScreenWhileADoorIsOpenSendsNoCloseCheck() {
        val activity = start("""{"landing_page":"mobile"}""") { path, _ -> if (path == "/getOrderStatus") "True" else null }
        // The order and door come from prefs here, with no card lookup.
        Kiosk.prefs.apply { addString("door_id", "1"); addString("order_id", "V1") }
        activity.changeFragment(DoorOpenFragment(), true, false, false)
        assertTrue(Kiosk.runUntil(5000) { Kiosk.screen(activity) is DoorOpenFragment })
        (activity.findViewById<TableLayout>(R.id.table_layout).getChildAt(0) as TableRow).getChildAt(0).performClick()
        activity.findViewById<View>(R.id.open_door).performClick()
        assertTrue(Kiosk.runUntil(5000) { text(activity, R.id.toolbar_heading) == "Door 1 is open" })
        activity.changeFragment(MobileFragment(), true, false, false)
        val left = SystemClock.uptimeMillis()
        // Runs 9 s past leaving the door screen; no /isDoorOpen request may go out in that time.
        Kiosk.runUntil(20000) { SystemClock.uptimeMillis() > left + 9000 }
        assertEquals(0, count("/isDoorOpen"))
    }

    @Test
    fun itemBillingShowsAPendingAmountWithDecimals() {
        val activity = start("""{"landing_page":"mobile"}""") { _, _ -> null }
        activity.changeFragment(ItemBillingFragment(), true, false, false)
        assertTrue(Kiosk.runUntil(5000) { Kiosk.screen(activity) is ItemBillingFragment })
        val billing = Kiosk.screen(activity) as ItemBillingFragment
        // Called off the main thread and joined. The runUntil after it lets any work it posts to
        // the main thread run before the text is read.
        Thread { billing.updatePaymentDebit("""{"collected_amt":"35","pending_amt":"12.5"}""") }.apply { start(); join() }
        Kiosk.runUntil(500)
        // A pending_amt of 12.5 is shown with its decimal rather than rounded.
        assertEquals("₹12.5", text(activity, R.id.balance_value))
    }
}
