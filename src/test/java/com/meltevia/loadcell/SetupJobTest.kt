/*
 * Robolectric tests that start MainActivity against a mock controller web server and check which
 * fragment ends up on screen, what lands in prefs, and which side effects follow, such as started
 * intents, toasts, dialogs and event log lines. Every test that starts a controller keeps it in
 * server so the @After hook shuts it down, and Kiosk.pointAtLoopback runs before each test. Most
 * waits go through Kiosk.runUntil, which takes a millisecond budget and an optional condition and
 * returns a Boolean that the tests assert.
 */
package com.meltevia.loadcell

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.SystemClock
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.meltevia.loadcell.Settings.view.ConfigureImeiFragment
import com.meltevia.loadcell.Settings.view.PiUpdateFragment
import com.meltevia.loadcell.Setup.view.SetupFragment
import com.meltevia.loadcell.Utils.AutoStartService
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Settings.view.RefillPhoneFragment
import com.meltevia.loadcell.product.view.ProductListFragment
import com.meltevia.loadcell.v2UI.view.MobileFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SetupJobTest {
    /**
     * Stays null in tests that never start a controller, so stop has nothing to shut down for
     * them.
     */
    private var server: okhttp3.mockwebserver.MockWebServer? = null

    @Before
    fun settings() = Kiosk.pointAtLoopback()

    @After
    fun stop() {
        server?.shutdown()
    }

    @Test
    fun startConnectsAndLandsOnTheMobileHome() {
        Kiosk.knownMachine()
        // answers maps a request path to a canned reply built around the given tab_config JSON.
        val answers = Kiosk.setupAnswers("""{"landing_page":"mobile","exit_code":"2468"}""")
        server = Kiosk.controller { path, _ -> answers(path) }
        val activity = Kiosk.start()
        assertTrue(Kiosk.runUntil(30000) { Kiosk.screen(activity) is MobileFragment })
        // The tab_config reply must be stored exactly as the controller sent it.
        assertEquals("""{"landing_page":"mobile","exit_code":"2468"}""", Kiosk.prefs.getString("tab_config"))
    }

    @Test
    fun landingPageFollowsTabConfig() {
        var landing = "product"
        server = Kiosk.controller { path, _ -> Kiosk.setupAnswers("""{"landing_page":"$landing"}""")(path) }
        Kiosk.knownMachine()
        val activity = Kiosk.start()
        assertTrue(Kiosk.runUntil(30000) { Kiosk.screen(activity) is ProductListFragment })
        // This phone number is not in the tab_config given here, so it must reach prefs through
        // another setup reply.
        assertEquals("9123456789", Kiosk.prefs.getString("vendor_phone"))
        landing = "refill"
        Kiosk.knownMachine()
        val next = Kiosk.start()
        assertTrue(Kiosk.runUntil(30000) { Kiosk.screen(next) is RefillPhoneFragment })
    }

    @Test
    fun withoutImeiItAsksForOneAndTheScanFindsTheMachine() {
        // Kiosk.knownMachine is not called here, so the app has no IMEI and must first show
        // ConfigureImeiFragment.
        server = Kiosk.controller { path, _ -> Kiosk.setupAnswers("""{"landing_page":"mobile"}""")(path) }
        val activity = Kiosk.start()
        assertTrue(Kiosk.runUntil(15000) { Kiosk.screen(activity) is ConfigureImeiFragment })
        val imeiView = activity.findViewById<EditText>(R.id.imei_text)
        // Saving while the field is still empty must show the validation message and not store
        // anything.
        activity.findViewById<Button>(R.id.save_imei).performClick()
        assertEquals("Please enter the IMEI", activity.findViewById<TextView>(R.id.imei_error).text.toString())
        imeiView.setText(Kiosk.IMEI)
        activity.findViewById<Button>(R.id.save_imei).performClick()
        // The domain is built from the IMEI plus ".local", so an IMEI of 123 would give
        // "123.local".
        assertEquals(Kiosk.IMEI + ".local", Kiosk.prefs.getString("domain"))
        // No address is known yet, so the first try fails; Try again searches the Wi-Fi subnet.
        val tryAgain = activity.findViewById<Button>(R.id.error_tryagain)
        assertTrue(Kiosk.runUntil(15000) { tryAgain.isShown })
        tryAgain.performClick()
        assertTrue(Kiosk.runUntil(30000) { Kiosk.screen(activity) is MobileFragment })
        // The subnet search must store the mock server's host as the machine address.
        assertEquals(Kiosk.host, Kiosk.prefs.getString("pi_ip_address"))
    }

    @Test
    fun leavingSetupBeforeItAsksForTheImeiIsSafe() {
        // No controller is started, so setup can never succeed in this test.
        val activity = Kiosk.start()
        Kiosk.runUntil(500)
        activity.changeFragment(ConfigureImeiFragment(), true, false, false)
        val left = SystemClock.uptimeMillis()
        // Waits at least 4000 ms past the switch, within a 10000 ms budget, so any setup work
        // still pending gets time to fire before the screen is checked.
        Kiosk.runUntil(10000) { SystemClock.uptimeMillis() > left + 4000 }
        assertTrue(Kiosk.screen(activity) is ConfigureImeiFragment)
    }

    @Test
    fun otherMachinesImeiShowsTheErrorAndTryAgainReconnects() {
        // The server first reports another machine's IMEI, so the app should refuse it and show
        // the error for Kiosk.IMEI.
        var imei = "111111111111111"
        server = Kiosk.controller { path, _ -> Kiosk.setupAnswers("""{"landing_page":"mobile"}""", imei)(path) }
        Kiosk.knownMachine()
        val activity = Kiosk.start()
        val error = activity.findViewById<TextView>(R.id.error_text1)
        val shown = Kiosk.runUntil(30000) { error.isShown && error.text.startsWith("Unable to connect to ${Kiosk.IMEI}") }
        // On failure the message lists the visible texts and the current fragment.
        assertTrue(Kiosk.texts(activity).toString() + Kiosk.screen(activity), shown)
        imei = Kiosk.IMEI
        activity.findViewById<Button>(R.id.error_tryagain).performClick()
        val landed = Kiosk.runUntil(30000) { Kiosk.screen(activity) is MobileFragment }
        // Adding the request count shows whether the app reached the server at all after Try
        // again.
        assertTrue(Kiosk.texts(activity).toString() + Kiosk.screen(activity) + server!!.requestCount, landed)
    }

    /**
     * Five quick clicks is the hidden gesture that opens the settings pin dialog.
     */
    private fun tapFiveTimes(view: android.view.View) = repeat(5) { view.performClick() }

    /**
     * Takes the newest dialog, checks its title, types the pin into its EditText, presses OK, and
     * then runs 100 ms so the resulting toast or intent can be seen.
     */
    private fun answerPin(pin: String): AlertDialog {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Enter settings pin", shadowOf(dialog).title.toString())
        (shadowOf(dialog).view as EditText).setText(pin)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Kiosk.runUntil(100)
        return dialog
    }

    @Test
    fun hiddenExitAsksForThePinAndOpensAndroidSettings() {
        // First boot: no machine answers and no tab_config is stored, so 1848 is the code.
        Kiosk.knownMachine()
        val activity = Kiosk.start()
        val errorImage = activity.findViewById<ImageView>(R.id.error_img)
        assertTrue(Kiosk.runUntil(15000) { errorImage.isShown })
        tapFiveTimes(errorImage)
        answerPin("0000")
        assertEquals("Invalid code", ShadowToast.getTextOfLatestToast())
        tapFiveTimes(errorImage)
        answerPin("1848")
        // The right pin must start Android's system settings and record forceClosed.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertTrue(Kiosk.prefs.getBoolean("forceClosed"))

        // With tab_config its exit code counts, from five taps on the heading too; unanswered, the dialog goes after 15 s.
        Kiosk.prefs.addString("tab_config", """{"exit_code":"2468"}""")
        activity.setToolbarSetting()
        tapFiveTimes(activity.findViewById(R.id.toolbar_heading))
        // The stored exit code is now 2468, so the default 1848 must be rejected.
        answerPin("1848")
        assertEquals("Invalid code", ShadowToast.getTextOfLatestToast())
        tapFiveTimes(activity.findViewById(R.id.toolbar_heading))
        val unanswered = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(unanswered.isShowing)
        Kiosk.runUntil(7000)
        assertFalse(unanswered.isShowing)
    }

    @Test
    fun losingWifiOnTheHomeShowsOfflineAndTryAgainReloadsSetup() {
        Kiosk.knownMachine()
        server = Kiosk.controller { path, _ -> Kiosk.setupAnswers("""{"landing_page":"mobile"}""")(path) }
        val activity = Kiosk.start()
        assertTrue(Kiosk.runUntil(30000) { Kiosk.screen(activity) is MobileFragment })
        val cm = activity.baseContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        // Clearing the active network and broadcasting CONNECTIVITY_ACTION makes the app see the
        // network as lost.
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        Kiosk.runUntil(500)
        assertEquals("Machine is offline", activity.findViewById<TextView>(R.id.error_text1).text.toString())
        shadowOf(cm).setActiveNetworkInfo(wifi)
        activity.findViewById<Button>(R.id.error_tryagain).performClick()
        // Try again must pass through SetupFragment before reaching the home screen again.
        assertTrue(Kiosk.runUntil(5000) { Kiosk.screen(activity) is SetupFragment })
        assertTrue(Kiosk.runUntil(30000) { Kiosk.screen(activity) is MobileFragment })
    }

    @Test
    fun inTheBackgroundTheWatchdogBringsTheKioskBackAndTheLockFollows() {
        Kiosk.knownMachine()
        // Builds the activity directly with Robolectric so the test can drive its lifecycle by
        // hand with pause.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Kiosk.runUntil(300)
        // Lock task mode is on while the activity is in the foreground and must be off once it
        // pauses.
        assertTrue(shadowOf(controller.get()).isLockTask)
        controller.pause()
        assertFalse(shadowOf(controller.get()).isLockTask)
        // Pausing must start AutoStartService, and the test reuses that intent to run the service.
        val started = shadowOf(Kiosk.context as android.app.Application).nextStartedService
        assertEquals(AutoStartService::class.java.name, started.component!!.className)
        // Creates the service and delivers one start command with flags 0 and start id 1.
        val service = Robolectric.buildService(AutoStartService::class.java, started).create().startCommand(0, 1)
        Kiosk.runUntil(11000) { shadowOf(service.get().application).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(service.get().application).nextStartedActivity.component!!.className)
    }

    @Test
    fun rebootFollowsTheRebootConfig() {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The weekday is formatted in the default locale, so the reboot_days entry is spelled the
        // same way the current locale names today.
        val weekday = SimpleDateFormat("EEEE", Locale.getDefault()).format(Date())
        fun config(rule: String) = """{"reboot_config":{"reboot_enabled":true,$rule}}"""
        // The arguments are the config JSON, the last reboot date and today; a disabled config or
        // an empty string must never ask for a reboot.
        assertFalse(CommonUtil.rebootCheck("""{"reboot_config":{"reboot_enabled":false,"reboot_interval":1}}""", "", today))
        assertFalse(CommonUtil.rebootCheck("", "", today))
        // With an interval of 3, a last reboot in 2000 is overdue, but a reboot already done today
        // is not.
        assertTrue(CommonUtil.rebootCheck(config(""""reboot_interval":3,"reboot_days":[]"""), "2000-01-01", today))
        assertFalse(CommonUtil.rebootCheck(config(""""reboot_interval":3,"reboot_days":[]"""), today, today))
        // A matching weekday asks for a reboot even when one already happened today.
        assertTrue(CommonUtil.rebootCheck(config(""""reboot_interval":0,"reboot_days":["$weekday"]"""), today, today))
        // With interval 0 and no days, an old last reboot still gives true, while a reboot done
        // today gives false.
        assertTrue(CommonUtil.rebootCheck(config(""""reboot_interval":0,"reboot_days":[]"""), "2000-01-01", today))
        assertFalse(CommonUtil.rebootCheck(config(""""reboot_interval":0,"reboot_days":[]"""), today, today))
    }

    @Test
    fun md5GivesTheFullHexDigest() {
        // The expected value is all 32 hex characters of the MD5 of empty input.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", CommonUtil.md5(""))
    }

    @Test
    fun eventsAreLoggedInTheEventLogFormat() {
        Kiosk.knownMachine()
        Kiosk.start()
        Kiosk.runUntil(500)
        // Events are written to storelogs/EVENT_LOG.txt under external storage.
        val log = File(android.os.Environment.getExternalStorageDirectory(), "storelogs/EVENT_LOG.txt")
        val line = log.readLines().first { it.contains("EV^SETUP_FRAGMENT_LOADED|") }
        // Each event line is caret-tagged fields split by pipes: session, event, IMEI, system,
        // environment, version and a timestamp of digits and dashes.
        assertTrue(line, Regex("""SE\^[^|]*\|EV\^SETUP_FRAGMENT_LOADED\|IMEI\^${Kiosk.IMEI}\|SYS\^android\|ENV\^prod\|V\^1\|TS\^[\d-]+""").matches(line))
    }

    @Test
    fun anUpdateTheControllerAsksForRunsUntilDoneAndSetupReturns() {
        Kiosk.knownMachine()
        var updated = false
        val setup = Kiosk.setupAnswers("""{"landing_page":"mobile"}""")
        // /isUpdateNeeded asks for an update until /doUpdate sets updated, and after that it
        // reports none; any other path falls through to the normal setup answers.
        server = Kiosk.controller { path, _ ->
            when (path) {
                "/isUpdateNeeded" -> if (updated) """{"status":0}""" else """{"status":1,"message":"Updating machine"}"""
                "/doUpdate" -> { updated = true; """{"status":1}""" }
                "/isUpdateDone" -> """{"status":1}"""
                else -> setup(path)
            }
        }
        val activity = Kiosk.start()
        assertTrue(Kiosk.runUntil(30000) { Kiosk.screen(activity) is PiUpdateFragment })
        // The message from the controller's update reply must show on the update screen.
        assertTrue(Kiosk.texts(activity).contains("Updating machine"))
        // Once the update is done, the app must go back to SetupFragment and then finish setup on
        // the home screen.
        assertTrue(Kiosk.runUntil(30000) { updated && Kiosk.screen(activity) is SetupFragment })
        assertTrue(Kiosk.runUntil(30000) { Kiosk.screen(activity) is MobileFragment })
    }
}
