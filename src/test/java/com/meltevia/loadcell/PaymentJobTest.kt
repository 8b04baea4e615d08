/*
 * Tests the payment screens by opening PaymentList over a started kiosk whose controller is a
 * MockWebServer. The dispatcher records each request with its query and body in sent, and answers
 * from replies by bare path, else from the set-up answers, else with a 404. Tests put replies in
 * place before the click that needs them, find gateway rows by their label, and read the request
 * bodies back with last. Time runs in two ways: Kiosk.runUntil gives real time for network
 * replies, and fast moves the looper clock ahead to reach the screens' timers. afterNextPoll
 * chains the two, and timer and running read CountDownTimer state by reflection.
 */
package com.meltevia.loadcell

import android.content.DialogInterface
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.meltevia.loadcell.Payment.view.CardFragment
import com.meltevia.loadcell.Payment.view.PaymentList
import com.meltevia.loadcell.Payment.view.Paytm
import com.meltevia.loadcell.Payment.view.UpiFragment
import com.meltevia.loadcell.Payment.view.lazyPayOtp
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.product.view.PickProductFragment
import com.meltevia.loadcell.v2UI.view.MobileFragment
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The payment screens from PaymentList, reached as CartFragment reaches it (the cart's preferences, then
 * changeFragment) once the kiosk has started. Gateways answer unpaid unless a test scripts a paid reply.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class PaymentJobTest {
    /**
     * Started in open() and shut down after each test; it stays null if a test fails before open
     * runs.
     */
    private var server: MockWebServer? = null
    /** Replies by path; other paths get the set-up answers or a 404. */
    private val replies = ConcurrentHashMap<String, String>()
    /** Every request the app sent: path with query, and body. */
    private val sent = CopyOnWriteArrayList<Pair<String, String>>()

    /**
     * Runs before each test, so preferences, Wi-Fi and the proxy point at loopback before the
     * kiosk starts.
     */
    @Before
    fun settings() = Kiosk.pointAtLoopback()

    @After
    fun stop() {
        server?.shutdown()
    }

    // ---- 1. Payment list ------------------------------------------------------------------------

    @Test
    fun paymentListSendsTheBuiltAmountAndOpensTheChosenGateway() {
        // With the default cart (calculated_price 120, wallet_balance -30) the list shows 150 as
        // both the payable text and the editable amount.
        val activity = open()
        assertEquals("Amount Payable : \u20B9 150", text(activity, R.id.amount_payable_tv))
        assertEquals("150", text(activity, R.id.add_money))
        // Ticking the +50 box raises the amount sent as pre_auth_amount from 150 to 200.
        activity.findViewById<CheckBox>(R.id.add_50).performClick()
        replies["/initPayment"] = UPI_REPLY
        // The reply must be in place before the click, because the click sends /initPayment at
        // once.
        row(activity, "PhonePe")!!.performClick()
        assertTrue(Kiosk.runUntil(10000) { Kiosk.screen(activity) is UpiFragment })
        // Reads the body of the most recent /initPayment request.
        val body = JSONObject(last("/initPayment"))
        assertEquals(200.0, body.getDouble("pre_auth_amount"), 0.0)
        assertEquals("phonepe", body.getString("payment_gateway"))
        assertEquals("ORD7", body.getString("order_id"))
    }

    @Test
    fun walletToggleOnAClearedAmountCountsItAsNothing() {
        val activity = open("wallet_balance" to "50")
        replies["/initPayment"] = """{"status":"FAILED"}"""
        row(activity, "Paytm")!!.performClick()
        val amount = activity.findViewById<EditText>(R.id.add_money)
        // Waits for the error icon from the FAILED reply, then for up to 6 s of looper time until
        // the amount field is enabled again.
        assertTrue(Kiosk.runUntil(10000) { activity.findViewById<View>(R.id.error_iv).isShown } && fast(6000) { amount.isEnabled })
        amount.setText("")
        activity.findViewById<CheckBox>(R.id.wallet_checkbox).performClick()
        // The empty amount counts as 0, so toggling the 50 balance gives -50.
        assertEquals("-50", amount.text.toString())
    }

    @Test
    fun rowsFollowTheEnableRulesAndTheKnownEligibilityNeedsNoPoll() {
        val activity = open("user_lp_eligibility" to "not_eligible", "cards_eligibility" to "not_eligible")
        // With the default wallet_balance of -30 the wallet row shows its label with no balance
        // after it.
        assertEquals("Tiny Wallet", rowText(activity, "Tiny Wallet"))
        for (label in listOf("Tiny Wallet", "LazyPay", "Card")) {
            // Rows made ineligible by the preferences hide their radio button, and clicking them
            // must send nothing.
            assertEquals(label, View.INVISIBLE, row(activity, label)!!.findViewById<RadioButton>(R.id.rb).visibility)
            row(activity, label)!!.performClick()
        }
        assertEquals(View.VISIBLE, row(activity, "Paytm")!!.findViewById<RadioButton>(R.id.rb).visibility)
        // Google Pay has active 0 in GATEWAYS, so it gets no row at all.
        assertEquals(null, row(activity, "Google Pay"))
        Kiosk.runUntil(1000)
        assertEquals(null, sent.find { it.first.startsWith("/initPayment") })
        // The eligibility answers were already in preferences, so no eligibility timer was
        // started.
        assertFalse(running(timer(Kiosk.screen(activity)!!, "eligibilityTimer")))
    }

    @Test
    fun eligibilityPollEnablesLazyPayWhenItsAnswerArrivesThenStops() {
        // An empty LazyPay eligibility makes the list poll for the answer.
        val activity = open("user_lp_eligibility" to "")
        val list = Kiosk.screen(activity)!!
        assertEquals(View.INVISIBLE, row(activity, "LazyPay")!!.findViewById<RadioButton>(R.id.rb).visibility)
        assertTrue(running(timer(list, "eligibilityTimer")))
        // Writing the answer into preferences mid-run is what the running poll picks up.
        Kiosk.prefs.addString("user_lp_eligibility", "repeat")
        assertTrue(Kiosk.runUntil(6000) { row(activity, "LazyPay")?.findViewById<RadioButton>(R.id.rb)?.visibility == View.VISIBLE })
        // 0.5 s more lets the poll notice it has finished before its timer is checked.
        Kiosk.runUntil(500)
        assertFalse(running(timer(list, "eligibilityTimer")))
    }

    @Test
    fun replyWithoutSuccessShakesTheAmountAndShowsTheError() {
        val activity = open()
        replies["/initPayment"] = """{"status":"FAILED","message":"Order not found"}"""
        row(activity, "Paytm")!!.performClick()
        val error = activity.findViewById<ImageView>(R.id.error_iv)
        assertTrue(Kiosk.runUntil(10000) { error.visibility == View.VISIBLE })
        val box = activity.findViewById<View>(R.id.add_money_container)
        // The amount box's background must come from the error_border drawable, read through its
        // shadow's resource id.
        assertEquals(R.drawable.error_border, shadowOf(box.background).createdFromResId)
        assertTrue(Kiosk.screen(activity) is PaymentList)
        // The error icon goes away again within 6 s of looper time.
        assertTrue(fast(6000) { error.visibility == View.INVISIBLE })
    }

    @Test
    fun errorsShowAgainAfterAnOlaLinkFailure() {
        val activity = open("ola_failures" to "0")
        (Kiosk.screen(activity) as PaymentList).handleOlaLinkFail()
        val error = activity.findViewById<ImageView>(R.id.error_iv)
        // First, the icon shown by the link failure clears within 6 s of looper time.
        assertTrue(fast(6000) { error.visibility == View.INVISIBLE })
        replies["/initPayment"] = """{"status":"FAILED"}"""
        row(activity, "Paytm")!!.performClick()
        assertTrue(Kiosk.runUntil(10000) { error.visibility == View.VISIBLE })
    }

    @Test
    fun idleListReturnsToMobileAfter90sAndATouchRestartsTheCount() {
        val activity = open()
        // 60 s of looper time idle, then a touch, then 60 s more: 120 s in all, over the 90 s
        // limit, yet the list must still be shown because the touch restarted the count.
        fast(60000)
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        fast(60000)
        assertTrue(Kiosk.screen(activity) is PaymentList)
        // 35 s after the second stretch makes 95 s since the touch, past the 90 s limit.
        assertTrue(fast(35000) { Kiosk.screen(activity) is MobileFragment })
    }

    @Test
    fun listWithoutGatewaysGoesToSetupAfter5s() {
        val activity = open()
        // Clearing the gateway list before a fresh PaymentList opens leaves it with nothing to
        // show.
        Kiosk.prefs.addString("active_payment_gateway", "")
        activity.changeFragment(PaymentList(), false, false, false)
        assertTrue(Kiosk.runUntil(3000) { activity.findViewById<View>(R.id.no_item)?.isShown == true })
        // Within 6 s of looper time the empty list gives way to SetupFragment.
        assertTrue(fast(6000) { Kiosk.screen(activity) is SetupFragment })
    }

    // ---- 2. Card --------------------------------------------------------------------------------

    @Test
    fun newCardPaysThroughTheGatewayPageAndCompletesWhenCharged() {
        val activity = openCard()
        assertTrue(activity.findViewById<View>(R.id.card_form).isShown)
        val web = toGatewayPage(activity)
        val data = JSONObject(last("/processPayment")).getJSONObject("data")
        // The number typed with spaces is sent as digits only, and the typed expiry "12/29" is
        // sent with the year "29".
        assertEquals("4111111111111111", data.getString("card_number"))
        assertEquals("29", data.getString("card_exp_year"))
        // The web view loads the url from the /processPayment reply.
        assertEquals("http://${Kiosk.host}:5000/juspay?order_id=ORD7", shadowOf(web).lastLoadedUrl)
        replies["/completePayment"] = """{"status":"SUCCESS"}"""
        // Calls the web client as if the gateway page had redirected to the capture url with
        // status CHARGED.
        web.webViewClient.shouldOverrideUrlLoading(web, "http://${Kiosk.host}:5000/juspayCapture?status=CHARGED&order_id=ORD7")
        assertTrue(Kiosk.runUntil(10000) { text(activity, R.id.error_text1) == "Payment successful" })
        // The capture url's status is passed on to /completePayment.
        assertEquals("CHARGED", JSONObject(last("/completePayment")).getJSONObject("data").getString("status"))
        // After the success text the kiosk moves to PickProductFragment within 6 s of looper time.
        assertTrue(fast(6000) { Kiosk.screen(activity) is PickProductFragment })
    }

    @Test
    fun declinedCardShowsTheGatewaysMessage() {
        val activity = openCard()
        val form = activity.findViewById<ViewGroup>(R.id.card_form)
        // Children 0 to 3 of the form are the name, number, expiry and CVC fields; here the expiry
        // is typed as "1229" with no slash.
        listOf("Asha Rao", "4111111111111111", "1229", "123").forEachIndexed { i, s -> (form.getChildAt(i) as EditText).setText(s) }
        replies["/processPayment"] = """{"success":false,"message":"Card declined by the bank"}"""
        // Child 5 of the form is the pay button.
        form.getChildAt(5).performClick()
        assertTrue(Kiosk.runUntil(10000) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        // The alert's title is the message from the gateway's reply.
        assertEquals("Card declined by the bank", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
    }

    @Test
    fun savedCardsRefuseAShortCvcAndDeleteAfterAskingThenRedraw() {
        val activity = openCard("stored_cards" to CARDS)
        val cards = activity.findViewById<RecyclerView>(R.id.saved_cards)
        assertTrue(Kiosk.runUntil(3000) { cards.childCount == 2 })
        // Selects the first saved card; a two-digit CVC is then refused with a toast when paying.
        cards.getChildAt(0).performClick()
        cards.getChildAt(0).findViewById<EditText>(R.id.saved_cvv).setText("12")
        activity.findViewById<Button>(R.id.makePayment).performClick()
        assertEquals("Enter cvv to continue the payment", ShadowToast.getTextOfLatestToast())
        replies["/deleteCard"] = """{"success":true}"""
        // The bin on the second row belongs to the card with token tok2.
        cards.getChildAt(1).findViewById<View>(R.id.bin).performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Do you want to delete this card?", shadowOf(ask).title.toString())
        // Nothing has been sent yet: deletion waits for the confirm dialog, and the short CVC
        // never reached /processPayment.
        assertEquals(null, sent.find { it.first.startsWith("/deleteCard") || it.first.startsWith("/processPayment") })
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Kiosk.runUntil(10000) { cards.childCount == 1 })
        // The delete request carries the card's token in its query.
        assertTrue(sent.any { it.first.startsWith("/deleteCard?card_token=tok2") })
        // The stored card list in preferences shrinks to the remaining card as well.
        assertEquals(1, JSONArray(Kiosk.prefs.getString("stored_cards")).length())
    }

    @Test
    fun cardCallsThatCannotReachTheControllerShowTheirFailure() {
        val activity = openCard("stored_cards" to CARDS)
        val cards = activity.findViewById<RecyclerView>(R.id.saved_cards)
        assertTrue(Kiosk.runUntil(3000) { cards.childCount == 2 })
        val controller = Kiosk.prefs.getString("PI_URL")
        // Nothing listens on port 1, so every controller call now fails to connect.
        Kiosk.prefs.addString("PI_URL", "http://${Kiosk.host}:1")
        cards.getChildAt(1).findViewById<View>(R.id.bin).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Kiosk.runUntil(10000) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString() == "Error deleting card, please try later." })
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Restores the controller so the new-card payment can reach the gateway page.
        Kiosk.prefs.addString("PI_URL", controller)
        activity.findViewById<View>(R.id.btn_use_new_card).performClick()
        val web = toGatewayPage(activity)
        // Breaks the controller again before the capture, so /completePayment fails and the screen
        // shows the failure.
        Kiosk.prefs.addString("PI_URL", "http://${Kiosk.host}:1")
        web.webViewClient.shouldOverrideUrlLoading(web, "http://${Kiosk.host}:5000/juspayCapture?status=CHARGED&order_id=ORD7")
        assertTrue(Kiosk.runUntil(10000) { text(activity, R.id.error_text1) == "Payment failed" })
    }

    @Test
    fun aScrolledSavedCardRowTakesTheCvvForItsOwnCardOnly() {
        // Sixty saved cards whose numbers and tokens share the same last two digits, 10 to 69.
        val many = JSONArray((10..69).map { JSONObject().put("card_number", "41111111111111$it").put("card_brand", "VISA")
            .put("card_token", "tok$it").put("name_on_card", "Asha Rao") }).toString()
        val activity = openCard("stored_cards" to many)
        val cards = activity.findViewById<RecyclerView>(R.id.saved_cards)
        assertTrue(Kiosk.runUntil(3000) { cards.childCount > 0 })
        // Twelve scrolls of a quarter of the list's height each, with 100 ms of looper time after
        // each, so rows are recycled for other cards.
        repeat(12) { cards.scrollBy(0, cards.height / 4); Kiosk.runUntil(100) }
        val row = cards.getChildAt(cards.childCount - 1)
        row.performClick()
        row.findViewById<EditText>(R.id.saved_cvv).setText("123")
        // Reads the fragment's map of cards, checking that the CVC went only to the card whose row
        // was typed in.
        val typed = (Kiosk.screen(activity) as CardFragment).map.values.filter { it.card_security_code == "123" }
        // Compares the last two digits of the row's card number with those of the token of every
        // entry holding CVC 123; exactly one must match.
        assertEquals(listOf(row.findViewById<TextView>(R.id.saved_card_number).text.takeLast(2).toString()), typed.map { it.card_token!!.takeLast(2) })
    }

    @Test
    fun failedCaptureShowsTheFailureFor7sThenTheList() {
        val activity = openCard()
        val web = toGatewayPage(activity)
        web.webViewClient.shouldOverrideUrlLoading(web, "http://${Kiosk.host}:5000/juspayCapture?status=AUTHORIZATION_FAILED&order_id=ORD7")
        assertTrue(Kiosk.runUntil(3000) { text(activity, R.id.error_text1) == "Payment failed" })
        // After 5 s of looper time the card screen is still showing its failure.
        fast(5000)
        assertTrue(Kiosk.screen(activity) is CardFragment)
        // Within 3 s more it returns to the list, so the failure shows for between 5 s and 8 s.
        assertTrue(fast(3000) { Kiosk.screen(activity) is PaymentList })
    }

    @Test
    fun vipCardFailureOffersTheVipScreenFor15sThenMobile() {
        // With isVipEnabled true, a failed capture shows the timed-out VIP layout.
        val activity = openCard("isVipEnabled" to true)
        val web = toGatewayPage(activity)
        web.webViewClient.shouldOverrideUrlLoading(web, "http://${Kiosk.host}:5000/juspayCapture?status=AUTHORIZATION_FAILED&order_id=ORD7")
        assertTrue(Kiosk.runUntil(3000) { activity.findViewById<View>(R.id.cards_timedout_layout).isShown })
        // After 13 s of looper time the card screen is still up; it must leave for MobileFragment
        // within the next 3 s.
        fast(13000)
        assertTrue(Kiosk.screen(activity) is CardFragment)
        assertTrue(fast(3000) { Kiosk.screen(activity) is MobileFragment })
    }

    // ---- 3. UPI ---------------------------------------------------------------------------------

    @Test
    fun upiShowsTheQrAndCompletesWhenThePollSaysSuccess() {
        val activity = open()
        replies["/initPayment"] = UPI_REPLY
        replies["/getPaymentStatus"] = """{"status":"pending"}"""
        row(activity, "PhonePe")!!.performClick()
        assertTrue(Kiosk.runUntil(10000) { Kiosk.screen(activity) is UpiFragment && qrShown(activity) })
        // With "timeout":1 in UPI_REPLY the countdown starts at "60 sec left".
        assertEquals("60 sec left", text(activity, R.id.paytm_timer_text))
        // The first status poll must come in while the reply still says pending.
        assertTrue(Kiosk.runUntil(3000) { sent.any { it.first.startsWith("/getPaymentStatus") } })
        replies["/completePayment"] = """{"status":"SUCCESS"}"""
        replies["/getPaymentStatus"] = """{"status":"success"}"""
        // Only after the reply switches to success does the next poll lead to PickProductFragment.
        assertTrue(afterNextPoll { Kiosk.screen(activity) is PickProductFragment })
        assertEquals("phonepe", JSONObject(last("/completePayment")).getString("payment_gateway"))
    }

    @Test
    fun unpaidUpiShowsTheTimeoutThenRenewsTheOrderAndReturnsToTheList() {
        val activity = open()
        // "timeout":15 makes the countdown start at "120 sec left".
        replies["/initPayment"] = UPI_REPLY.replace("\"timeout\":1", "\"timeout\":15")
        replies["/getPaymentStatus"] = """{"status":"pending"}"""
        row(activity, "PhonePe")!!.performClick()
        assertTrue(Kiosk.runUntil(10000) { Kiosk.screen(activity) is UpiFragment && qrShown(activity) })
        assertEquals("120 sec left", text(activity, R.id.paytm_timer_text))
        // Runs the whole two-minute countdown on the looper clock.
        fast(120000)
        assertTrue(Kiosk.runUntil(15000) { text(activity, R.id.error_text1) == "Payment could not be confirmed. If debited it will be refunded back." })
        // The unpaid session is reported on the gateway's timeout path.
        assertTrue(Kiosk.runUntil(3000) { sent.any { it.first.startsWith("/payment/phonepe/timeout") } })
        assertTrue(fast(6000) { Kiosk.screen(activity) is PaymentList })
        // The order id is renewed from ORD7 to ORD71 once the list is back.
        assertTrue(Kiosk.runUntil(3000) { sent.any { it.first.startsWith("/updateOrderId?order_id=ORD7&new_order_id=ORD71") } })
    }

    @Test
    fun upiBackStopsItsTimers() {
        val activity = open()
        // Removing the QR string from the reply makes QR creation fail, and the error screen
        // starts timedOutTimer.
        replies["/initPayment"] = UPI_REPLY.replace("upi://pay?pa=vend@upi&am=150", "")
        row(activity, "PhonePe")!!.performClick()
        assertTrue(Kiosk.runUntil(10000) { text(activity, R.id.error_text1) == "Unable to create QR, Try again later" })
        val upi = Kiosk.screen(activity)!!
        assertTrue(running(timer(upi, "timedOutTimer")))
        activity.findViewById<Button>(R.id.back_btn).performClick()
        assertTrue(Kiosk.runUntil(3000) { Kiosk.screen(activity) is PaymentList })
        // Going back stopped the same fragment's timer: no tick message is left queued.
        assertFalse(running(timer(upi, "timedOutTimer")))
    }

    // ---- 4. Paytm -------------------------------------------------------------------------------

    @Test
    fun paytmShowsTheImageAndCompletesWhenPaid() {
        val activity = open()
        // status false keeps the QR screen waiting as unpaid.
        replies["/getPaymentStatus"] = """{"status":false}"""
        openPaytm(activity)
        assertTrue(Kiosk.runUntil(3000) { sent.any { it.first.startsWith("/getPaymentStatus") } })
        replies["/completePayment"] = """{"status":"SUCCESS"}"""
        replies["/getPaymentStatus"] = """{"status":true}"""
        assertTrue(afterNextPoll { Kiosk.screen(activity) is PickProductFragment })
        // Both the status check and the completion name paytm as the gateway.
        assertEquals("paytm", JSONObject(last("/getPaymentStatus")).getString("payment_gateway"))
        assertEquals("paytm", JSONObject(last("/completePayment")).getString("payment_gateway"))
    }

    @Test
    fun paytmShowsTheErrorWhenCompletingAPaidOrderFails() {
        val activity = open()
        replies["/getPaymentStatus"] = """{"status":false}"""
        openPaytm(activity)
        assertTrue(Kiosk.runUntil(3000) { sent.any { it.first.startsWith("/getPaymentStatus") } })
        replies["/completePayment"] = """{"status":"FAILED"}"""
        replies["/getPaymentStatus"] = """{"status":true}"""
        // The payment is seen as paid, but the failed /completePayment shows the error and then
        // returns to the list.
        assertTrue(afterNextPoll { text(activity, R.id.error_text1) == "Oops!! Unable to confirm your payment at the moment. If debited it will be refunded back." })
        assertTrue(fast(6000) { Kiosk.screen(activity) is PaymentList })
    }

    @Test
    fun paytmShowsTheErrorWhenTheLastStatusCheckCannotReachTheController() {
        val activity = open()
        openPaytm(activity)
        // Makes every controller call fail to connect after the QR screen is up.
        Kiosk.prefs.addString("PI_URL", "http://${Kiosk.host}:1")
        // Runs the 60 s window, so its last status check is the one that cannot reach the
        // controller.
        fast(60000)
        assertTrue(Kiosk.runUntil(10000) { text(activity, R.id.error_text1) == "Oops!! Unable to confirm your payment at the moment. If debited it will be refunded back." })
    }

    @Test
    fun unpaidPaytmReportsTheTimeoutToTheCloudThenRenewsTheOrder() {
        val activity = open()
        replies["/getPaymentStatus"] = """{"status":false}"""
        openPaytm(activity)
        assertEquals("60 sec left", text(activity, R.id.paytm_timer_text))
        fast(60000)
        assertTrue(Kiosk.runUntil(15000) { sent.any { it.first.startsWith("/payment/paytm/timeout") } })
        // The timeout report is a JSON array; its first entry carries the status and the order id.
        val report = JSONArray(last("/payment/paytm/timeout")).getJSONObject(0)
        assertEquals("timeout", report.getString("status"))
        assertEquals("ORD7", report.getString("orderId"))
        assertTrue(fast(6000) { Kiosk.screen(activity) is PaymentList })
        assertTrue(Kiosk.runUntil(3000) { sent.any { it.first.startsWith("/updateOrderId?order_id=ORD7&new_order_id=ORD71") } })
    }

    @Test
    fun vipPaytmTimeoutOffersProceed() {
        // With VIP on, the timeout offers a proceed button, and tapping it opens
        // PickProductFragment and sets vip_proceed.
        val activity = open("isVipEnabled" to true)
        replies["/getPaymentStatus"] = """{"status":false}"""
        openPaytm(activity)
        val proceed = activity.findViewById<Button>(R.id.vip_proceed)
        fast(60000)
        assertTrue(Kiosk.runUntil(15000) { proceed.isShown })
        proceed.performClick()
        assertTrue(Kiosk.runUntil(3000) { Kiosk.screen(activity) is PickProductFragment })
        assertTrue(Kiosk.prefs.getBoolean("vip_proceed"))
    }

    @Test
    fun paytmBackAsksBeforeCancellingTheOrder() {
        val activity = open()
        openPaytm(activity)
        activity.findViewById<Button>(R.id.back_btn).performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        // The negative button leaves the QR screen in place with no cancellation.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Kiosk.runUntil(300)
        assertTrue(Kiosk.screen(activity) is Paytm)
        activity.findViewById<Button>(R.id.back_btn).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Kiosk.runUntil(5000) { Kiosk.screen(activity) is PaymentList && sent.any { it.first.startsWith("/updateOrderId") } })
        assertTrue(Kiosk.runUntil(3000) { sent.any { it.first.startsWith("/payment/paytm/timeout") } })
        // Cancelling sends the same report as a timeout, but with status cancelled.
        assertEquals("cancelled", JSONArray(last("/payment/paytm/timeout")).getJSONObject(0).getString("status"))
    }

    // ---- 5. LazyPay -----------------------------------------------------------------------------

    @Test
    fun repeatLazyPayProcessesThenCompletes() {
        val activity = open()
        replies["/initPayment"] = """{"status":"SUCCESS"}"""
        replies["/processPayment"] = """{"status":true}"""
        replies["/completePayment"] = """{"status":"SUCCESS"}"""
        // With the default eligibility "repeat" a LazyPay click goes through /initPayment and
        // /processPayment to PickProductFragment with no dialog.
        row(activity, "LazyPay")!!.performClick()
        assertTrue(Kiosk.runUntil(10000) { Kiosk.screen(activity) is PickProductFragment })
        // The LazyPay charge sends 120, the cart's calculated_price, not the 150 shown on the
        // list.
        assertEquals(120.0, JSONObject(last("/processPayment")).getDouble("pre_auth_amount"), 0.0)
        assertEquals("lazypay", JSONObject(last("/completePayment")).getString("payment_gateway"))
    }

    @Test
    fun newLazyPayUserGetsTheInstructions() {
        // A new LazyPay user gets an instructions dialog, and no /processPayment is sent.
        val activity = open("user_lp_eligibility" to "new")
        replies["/initPayment"] = """{"status":"SUCCESS"}"""
        row(activity, "LazyPay")!!.performClick()
        assertTrue(Kiosk.runUntil(10000) { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Please follow the instructions"))
        assertEquals(null, sent.find { it.first.startsWith("/processPayment") })
    }

    @Test
    fun declinedLazyPayShowsTheDebitFailedPopUp() {
        val activity = open()
        replies["/initPayment"] = """{"status":"SUCCESS"}"""
        replies["/processPayment"] = """{"status":false,"message":"lazypay payment declined"}"""
        row(activity, "LazyPay")!!.performClick()
        assertTrue(Kiosk.runUntil(10000) { ShadowDialog.getLatestDialog()?.isShowing == true })
        // Collects the dialog views whose text is "Payment failed"; there must be exactly one.
        val shown = ArrayList<View>().also { ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(it, "Payment failed", View.FIND_VIEWS_WITH_TEXT) }
        assertEquals(1, shown.size)
        assertEquals(null, sent.find { it.first.startsWith("/completePayment") })
    }

    @Test
    fun lazyPayOtpOffersResendAfter10sAndItsErrorCountdownEndsWithTheScreen() {
        val activity = open()
        replies["/initPaymentAuth"] = """{"status":true}"""
        // Opens the LazyPay OTP screen directly, with /initPaymentAuth answering status true.
        activity.changeFragment(lazyPayOtp(), false, false, false)
        assertTrue(Kiosk.runUntil(5000) { activity.findViewById<View>(R.id.lp_otp_layout)?.isShown == true })
        val resend = activity.findViewById<Button>(R.id.lp_resendOtp)
        // Resend becomes enabled within 11 s of looper time.
        assertTrue(fast(11000) { resend.isEnabled })
        assertEquals("Resend OTP", resend.text.toString())
        // status is the string "false" here, and the screen reports a failed validation.
        replies["/completePaymentAuth"] = """{"status":"false"}"""
        activity.findViewById<EditText>(R.id.lp_otp).setText("1234")
        activity.findViewById<View>(R.id.lp_submitOtp).performClick()
        assertTrue(Kiosk.runUntil(10000) { text(activity, R.id.error_text1) == "Unable to validate mobile number" })
        // The screen is left while its error countdown runs; 5 s of looper time later the screen
        // must still be MobileFragment.
        activity.changeFragment(MobileFragment(), true, false, false)
        fast(5000)
        assertTrue(Kiosk.screen(activity) is MobileFragment)
    }

    // ---- 6. Wallet ------------------------------------------------------------------------------

    @Test
    fun walletGoesStraightToPickProductOnceDebited() {
        val activity = open("wallet_balance" to "400")
        // A positive wallet balance is shown in the wallet row's label.
        assertEquals("Tiny Wallet (\u20B9400)", rowText(activity, "Tiny Wallet"))
        replies["/initPayment"] = """{"status":"SUCCESS"}"""
        row(activity, "Tiny Wallet")!!.performClick()
        assertTrue(Kiosk.runUntil(10000) { Kiosk.screen(activity) is PickProductFragment })
        // The wallet row pays with the gateway name neuu_wallet and goes straight to
        // PickProductFragment.
        assertEquals("neuu_wallet", JSONObject(last("/initPayment")).getString("payment_gateway"))
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** Starts the kiosk, sets what the cart sets (the defaults, then prefs) and opens PaymentList as CartFragment does. */
    private fun open(vararg prefs: Pair<String, Any>): MainActivity {
        // The set-up's tab_config lands the kiosk on MobileFragment.
        val setup = Kiosk.setupAnswers("""{"landing_page":"mobile"}""")
        // The full path with its query is recorded in sent, but replies are looked up by the path
        // without its query.
        server = Kiosk.controller { path, request ->
            sent.add(request.path to request.body.readUtf8())
            replies[path] ?: setup(path)
        }
        // Stores the machine's IMEI and address before start.
        Kiosk.knownMachine()
        val activity = Kiosk.start()
        assertTrue(Kiosk.runUntil(30000) { Kiosk.screen(activity) is MobileFragment })
        // The cart's defaults: price 120, wallet -30, order ORD7, every gateway in GATEWAYS,
        // repeat LazyPay user, cards eligible and no saved cards.
        val cart = mapOf<String, Any>("calculated_price" to "120", "wallet_balance" to "-30", "user_phone" to "9876543210",
            "order_id" to "ORD7", "old_order_id" to "ORD7", "session_id" to "", "active_payment_gateway" to GATEWAYS,
            "user_lp_eligibility" to "repeat", "cards_eligibility" to "true", "stored_cards" to "[]",
            "vipThreshold" to 200, "isVipEnabled" to false)
        // cart + prefs lets a test's pairs replace the defaults with the same key; each value is
        // stored by its type, so vipThreshold goes in as an int and isVipEnabled as a boolean.
        for ((key, value) in cart + prefs) when (value) {
            is Int -> Kiosk.prefs.addInt(key, value)
            is Boolean -> Kiosk.prefs.addBoolean(key, value)
            else -> Kiosk.prefs.addString(key, value.toString())
        }
        activity.changeFragment(PaymentList(), false, false, false)
        // The PhonePe row showing up is taken as the sign that the list is drawn.
        assertTrue(Kiosk.runUntil(5000) { row(activity, "PhonePe") != null })
        return activity
    }

    /** Picks Paytm from the gateway list and waits for its QR. */
    private fun openPaytm(activity: MainActivity) {
        replies["/initPayment"] = PAYTM_REPLY
        row(activity, "Paytm")!!.performClick()
        // The QR counts as shown only when the image view is visible and holds a drawable.
        assertTrue(Kiosk.runUntil(10000) { Kiosk.screen(activity) is Paytm && qrShown(activity) })
    }

    private fun openCard(vararg prefs: Pair<String, Any>): MainActivity {
        val activity = open(*prefs)
        replies["/initPayment"] = """{"status":"SUCCESS"}"""
        row(activity, "Card")!!.performClick()
        assertTrue(Kiosk.runUntil(10000) { Kiosk.screen(activity) is CardFragment })
        // 300 ms more of real time before the test reads the card form.
        Kiosk.runUntil(300)
        return activity
    }

    /** Pays with a new card on the form; the gateway answers with its page, which opens in the web view. */
    private fun toGatewayPage(activity: MainActivity): WebView {
        val form = activity.findViewById<ViewGroup>(R.id.card_form)
        // The fields are filled in order: name, number with spaces, expiry with a slash, CVC.
        listOf("Asha Rao", "4111 1111 1111 1111", "12/29", "123").forEachIndexed { i, s -> (form.getChildAt(i) as EditText).setText(s) }
        replies["/processPayment"] = """{"success":true,"url":"http://${Kiosk.host}:5000/juspay?order_id=ORD7"}"""
        // Child 5 of the form is the pay button.
        form.getChildAt(5).performClick()
        val web = activity.findViewById<WebView>(R.id.cards_webview)
        // The web view only shows once the /processPayment reply has been handled.
        assertTrue(Kiosk.runUntil(10000) { web.isShown })
        return web
    }

    /** The payment row whose label starts with label, if it is on screen. */
    private fun row(activity: MainActivity, label: String): View? {
        // Returns null when the list is not on screen; only rows the RecyclerView has laid out are
        // searched.
        val list = activity.findViewById<RecyclerView>(R.id.paymentRecyclerView) ?: return null
        // Matches by prefix, so "Paytm" finds the "Paytm QR" row.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.payment_name)?.text?.startsWith(label) == true }
    }

    private fun rowText(activity: MainActivity, label: String) = row(activity, label)!!.findViewById<TextView>(R.id.payment_name).text.toString()

    /**
     * Gives null when the id is not in the current layout.
     */
    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id)?.text?.toString()

    private fun qrShown(activity: MainActivity) = activity.findViewById<ImageView>(R.id.qr_image)?.let { it.isShown && it.drawable != null } == true

    /** The body of the last request to path. */
    private fun last(path: String) = sent.last { it.first.substringBefore("?") == path }.second

    /** Runs the main looper ms of its clock ahead, 0.5 s a step, letting network replies in between; until done holds. */
    private fun fast(ms: Long, done: () -> Boolean = { false }): Boolean {
        // One 0.5 s step per 500 ms of ms, so fast(6000) runs 12 steps and stops early once done
        // holds.
        repeat((ms / 500).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            if (done()) return true
            // The 15 ms real sleep gives the server threads time to post replies between steps.
            Thread.sleep(15)
        }
        return done()
    }

    /** Runs the clock to the next status poll, then gives its reply and what follows real time, as a slow machine needs. */
    private fun afterNextPoll(done: () -> Boolean): Boolean {
        // Counts the status polls so far, so the wait below ends at the first new one.
        val polls = sent.count { it.first.startsWith("/getPaymentStatus") }
        // Up to 12 s of looper time for the next poll, then up to 15 s of real time for its reply
        // and what follows.
        return fast(12000) { sent.count { it.first.startsWith("/getPaymentStatus") } > polls } && Kiosk.runUntil(15000, done)
    }

    /**
     * Reads a private field of the fragment by name; it is null when the timer has not been made,
     * and a missing field throws.
     */
    private fun timer(owner: Any, field: String) =
        owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(owner) as CountDownTimer?

    /** Whether a CountDownTimer is counting: a running one always has its next message queued. */
    private fun running(timer: CountDownTimer?): Boolean {
        if (timer == null) return false
        // mHandler is the platform CountDownTimer's handler, and message 1 is its queued next
        // tick.
        val handler = CountDownTimer::class.java.getDeclaredField("mHandler").apply { isAccessible = true }.get(timer) as Handler
        return handler.hasMessages(1)
    }

    companion object {
        /**
         * Rows show each payment's label; Google Pay has active 0, and LazyPay carries a
         * description.
         */
        const val GATEWAYS = """[{"header":"Wallet","payments":[{"name":"Neuu","label":"Tiny Wallet","active":1}]},
            {"header":"UPI","payments":[{"name":"PhonePe","label":"PhonePe","active":1},{"name":"GooglePay","label":"Google Pay","active":0}]},
            {"header":"Other","payments":[{"name":"Card","label":"Card","active":1},{"name":"PayTM","label":"Paytm QR","active":1},
            {"name":"LazyPay","label":"LazyPay","active":1,"description":"Pay later"}]}]"""
        /**
         * Tests edit this reply by text: the timeout value and the QR string are replaced in some
         * of them.
         */
        const val UPI_REPLY = """{"status":"SUCCESS","data":{"success":true,"qr":"upi://pay?pa=vend@upi&am=150","timeout":1}}"""
        /** A 1x1 PNG, Base64. */
        const val PAYTM_REPLY = """{"status":"SUCCESS","data":{"status":true,"timeout":1,
            "img":"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="}}"""
        /**
         * Two saved cards; the second one's token is tok2, the one the delete tests expect.
         */
        const val CARDS = """[{"card_number":"4111111111111111","card_brand":"VISA","card_token":"tok1","name_on_card":"Asha Rao"},
            {"card_number":"5500000000000004","card_brand":"MASTER","card_token":"tok2","name_on_card":"Asha Rao"}]"""
    }
}
