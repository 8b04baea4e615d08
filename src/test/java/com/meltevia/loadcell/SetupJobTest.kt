package com.meltevia.loadcell

import android.widget.Button
import android.widget.TextView
import com.meltevia.loadcell.Settings.view.ConfigureImeiFragment
import com.meltevia.loadcell.Settings.view.RefillPhoneFragment
import com.meltevia.loadcell.product.view.ProductListFragment
import com.meltevia.loadcell.v2UI.view.MobileFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupJobTest {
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
        val answers = Kiosk.setupAnswers("""{"landing_page":"mobile","exit_code":"2468"}""")
        server = Kiosk.controller { path, _ -> answers(path) }
        val activity = Kiosk.start()
        assertTrue(Kiosk.runUntil(30000) { Kiosk.screen(activity) is MobileFragment })
        assertEquals("""{"landing_page":"mobile","exit_code":"2468"}""", Kiosk.prefs.getString("tab_config"))
    }

    @Test
    fun landingPageFollowsTabConfig() {
        var landing = "product"
        server = Kiosk.controller { path, _ -> Kiosk.setupAnswers("""{"landing_page":"$landing"}""")(path) }
        Kiosk.knownMachine()
        val activity = Kiosk.start()
        assertTrue(Kiosk.runUntil(30000) { Kiosk.screen(activity) is ProductListFragment })
        landing = "refill"
        Kiosk.knownMachine()
        val next = Kiosk.start()
        assertTrue(Kiosk.runUntil(30000) { Kiosk.screen(next) is RefillPhoneFragment })
    }

    @Test
    fun withoutImeiItAsksForOne() {
        val activity = Kiosk.start()
        assertTrue(Kiosk.runUntil(15000) { Kiosk.screen(activity) is ConfigureImeiFragment })
    }

    @Test
    fun otherMachinesImeiShowsTheErrorAndTryAgainReconnects() {
        var imei = "111111111111111"
        server = Kiosk.controller { path, _ -> Kiosk.setupAnswers("""{"landing_page":"mobile"}""", imei)(path) }
        Kiosk.knownMachine()
        val activity = Kiosk.start()
        val error = activity.findViewById<TextView>(R.id.error_text1)
        val shown = Kiosk.runUntil(30000) { error.isShown && error.text.startsWith("Unable to connect to ${Kiosk.IMEI}") }
        assertTrue(Kiosk.texts(activity).toString() + Kiosk.screen(activity), shown)
        imei = Kiosk.IMEI
        activity.findViewById<Button>(R.id.error_tryagain).performClick()
        val landed = Kiosk.runUntil(30000) { Kiosk.screen(activity) is MobileFragment }
        assertTrue(Kiosk.texts(activity).toString() + Kiosk.screen(activity) + server!!.requestCount, landed)
    }
}
