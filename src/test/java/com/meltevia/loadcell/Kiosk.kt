package com.meltevia.loadcell

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.time.Duration

/**
 * What every test and the start share: the settings point the app at this machine (mDNS, the subnet
 * scan's fallback and the cloud all on loopback), Robolectric's Wi-Fi is up at 127.0.0.1, and the
 * main looper is run in step with the real clock while the app talks to its controller.
 */
object Kiosk {
    const val IMEI = "867530912345678"

    /** This machine's loopback address the run uses (-Dkiosk.host; runs side by side take 127.0.N.1 each). */
    val host: String = System.getProperty("kiosk.host") ?: "127.0.0.1"

    val context: Context get() = RuntimeEnvironment.getApplication()

    val prefs get() = SharedPreferenceHelper("Load_cell_data", context)

    fun pointAtLoopback(cloudUrl: String = "http://$host:5000") {
        val settings = SharedPreferenceHelper("settings", context)
        settings.addString("mdns_group", host)
        settings.addString("fallback_ip", host)
        settings.addString("cloud_url", cloudUrl)
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wm.isWifiEnabled = true
        val info = wm.connectionInfo
        shadowOf(info).setInetAddress(InetAddress.getByName(host))
        shadowOf(wm).setConnectionInfo(info)
        // Calls to any other host (the banner URL, log sync) reach the controller as "CONNECT host:443": no network.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(if (uri.host == host) Proxy.NO_PROXY
                else Proxy(Proxy.Type.HTTP, InetSocketAddress(host, 5000)))
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
    }

    /** The controller (and the cloud) on host:5000: answer(path, request) gives a reply's body, or null for a 404. */
    fun controller(answer: (String, RecordedRequest) -> String?): MockWebServer {
        val server = MockWebServer()
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = answer(request.path.substringBefore("?"), request)
                return if (body == null) MockResponse().setResponseCode(404) else MockResponse().setBody(body)
            }
        })
        server.start(InetAddress.getByName(host), 5000)
        return server
    }

    /** The set-up calls a machine answers, with its tab_config. */
    fun setupAnswers(tabConfig: String, imei: String = IMEI): (String) -> String? = {
        when (it) {
            "/pingIMEI" -> """{"data":{"env":"production"}}"""
            "/getMachineId" -> """{"IMEI":"$imei","vendor_phone":"9123456789","camera_ip":""}"""
            "/appCheckServer" -> """{"success":true}"""
            "/tabConfig" -> tabConfig
            else -> null
        }
    }

    /** A machine known by its IMEI and last address, as after a first set-up. */
    fun knownMachine() {
        prefs.addString("imei", IMEI)
        prefs.addString("pi_ip_address", host)
        prefs.addString("PI_URL", "http://$host:5000")
    }

    /** Starts the kiosk as the host does; a crash on a background thread is printed, not a JVM exit. */
    fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
        return activity
    }

    /** Runs the main looper for up to ms of real time, until done() holds; returns whether it did. */
    fun runUntil(ms: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    fun screen(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.container)

    /** The texts a person sees on the window now. */
    fun texts(activity: MainActivity) = texts(activity.window.decorView)

    private fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val own = if (view is TextView && view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()
        return own + if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()
    }
}
