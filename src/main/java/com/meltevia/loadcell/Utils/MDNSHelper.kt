/*
 * Discovers devices on the local network over multicast DNS and stores their addresses in shared
 * preferences. init tears down any earlier session through deInit, joins the multicast group on
 * port 5353, starts a reader thread that parses responses, and schedules a task that sends queries
 * every two seconds. The reader and the query task share the socket, the domain string and
 * mDNSData, so init must run before pingQuery or validateIp. Matching responses update either the
 * camera URL or the pi address and URL, plus an expiry time that validateIp checks.
 */
package com.meltevia.loadcell.Utils

import android.content.Context
import android.net.wifi.WifiManager
import android.os.StrictMode
import com.meltevia.loadcell.Constants.Event
import com.meltevia.nueecore.Utils.ByteShiftUtil
import com.meltevia.nueecore.Utils.services.FileHandler
import com.meltevia.nueecore.models.MDNSData
import timber.log.Timber
import java.io.IOException
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object MDNSHelper {
    var i = 0
    var mDNSData: MDNSData = MDNSData()

    private const val multiCastAddress = "224.0.0.251"
    private const val port = 5353
    /**
     * Stays at this placeholder until the query task first copies the stored domain in; the reader
     * matches hostnames against it with ".local" removed.
     */
    private var domain: String = "Dummy"

    private var socket: MulticastSocket? = null
    private var group: InetAddress? = null
    /**
     * Read at the top of each reader loop pass; deInit clears it so the loop ends once the closed
     * socket makes receive throw.
     */
    private var isReading: Boolean = true

    private var readThread: Thread? = null
    private var pingTask: ScheduledFuture<*>? = null
    private var isInitialized: Boolean = false
    private var multiCastLock: WifiManager.MulticastLock? = null
    private var context: Context? = null

    private lateinit var sp: SharedPreferenceHelper
    private lateinit var fh: FileHandler

    fun init(context: Context) {

        fh = FileHandler()
        // Tearing down first keeps a repeated init from leaving a second socket, reader thread or
        // query task running.
        deInit(context)
        sp = SharedPreferenceHelper("Load_cell_data", context)
        mDNSData.domainName = sp.getString("domain")
        i = 0
        this.context = context

        // Lets network calls run on whichever thread calls pingQuery, including the main thread.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build());

        try {
            // An empty "mdns_group" setting falls back to the standard mDNS group address.
            group = InetAddress.getByName(SharedPreferenceHelper("settings", context).getString("mdns_group").ifEmpty { multiCastAddress })

            socket = MulticastSocket(port)
            socket?.joinGroup(group)
            socket?.broadcast = true

        } catch (e: IOException) {
            isInitialized = false
        }


        readThread = Thread(Runnable {
            val wm =
                MDNSHelper.context!!.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            multiCastLock = wm.createMulticastLock("mylock")
            // Android filters inbound multicast packets unless a multicast lock is held.
            multiCastLock?.acquire()
            val receivedPacketBytes = ByteArray(1024)
            val receivedPacket =
                DatagramPacket(receivedPacketBytes, 0, receivedPacketBytes.size)
            isReading = true
            while (isReading) {
                try {
                    val current = Date()
                    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    var ts = formatter.format(current)
                    // Records a heartbeat on every loop pass, so the stored time shows when the
                    // reader last ran.
                    sp.addString("last_mdns_thread_ts", ts)
                    if (Thread.interrupted()) {
                        EventLogger.addEvent(context, Event.DNS_READ_EXIT, hashMapOf(
                        )
                        )

                        break
                    }
                    // Blocks until a packet arrives; the same 1024-byte buffer is reused for every
                    // packet.
                    socket?.receive(receivedPacket)
                    val rb = receivedPacket.data
                    // Only packets whose third header byte is 132 are parsed, and only the first
                    // answer in them is read.
                    val flags = ByteShiftUtil().byteToUnsignedInt(rb[2])
                    if (flags == 132) {
                        val answerCount = ByteShiftUtil().byteToUnsignedInt(rb[7])
                        if (answerCount > 0) {
                            val hostLength = ByteShiftUtil().byteToUnsignedInt(rb[12])
                            // Reads the first label plus six more bytes, the length byte and
                            // "local"; for "abc.local" rb[12] is 3, bytes 13..21 hold "abc", a
                            // length byte and "local", and trimming six characters leaves "abc".
                            val rawHostname =
                                String(rb, 13, hostLength + 6, Charsets.UTF_8)
                            val hostname = rawHostname.substring(0, rawHostname.length - 6)
                            if (hostname.isEmpty() || domain.isEmpty()) continue
                            if (hostname.contains(domain.replace(".local", ""), ignoreCase = true) || hostname.contains("TMCAM",ignoreCase = true)) {
                                // Continuing the "abc" example, idx 22 is the name terminator,
                                // adding 2 reaches 24, the low byte of the record type, adding 1
                                // and 2 skips the class to the TTL at 27, and adding 4 and 2
                                // brings idx to the address at 33.
                                var idx = 13 + hostLength + 6
                                idx += 2
                                val type = ByteShiftUtil().byteToUnsignedInt(rb[idx])
                                // Only type 1 records are used, and their data is read as a
                                // four-byte IPv4 address.
                                if (type != 1) continue
                                idx += 1

                                idx += 2
                                val ttl = ByteShiftUtil().byteArrayToInt(rb, idx)
                                idx += 4
                                // data length; the address is always read as four bytes
                                ByteShiftUtil().byteArrayShortToInt(rb, idx)
                                idx += 2
                                val ipaddress =
                                    InetAddress.getByAddress(
                                        Arrays.copyOfRange(
                                            rb,
                                            idx,
                                            idx + 4
                                        )
                                    )
                                // Camera hostnames update only the camera URL on port 8100; every
                                // other match is treated as the pi and updates its address and URL
                                // on port 5000.
                                if (hostname.contains("TMCAM",ignoreCase = true)){

                                    try{
                                        val existingURL = sp.getString("camera_url")
                                        // The old and new values are logged only when the address
                                        // changed; the URL is stored either way.
                                        if (!existingURL.equals("http://" + ipaddress.hostAddress + ":8100",ignoreCase = true)){
                                            fh.appendLogcat("mdns","camera hostname $hostname")
                                            fh.appendLogcat("mdns","old camera ip -- ${sp.getString("camera_url")}")
                                            fh.appendLogcat("mdns","new camera ip -- http://" + ipaddress.hostAddress + ":8100")
                                        }
                                    } catch (e:Exception){}
                                    sp.addString("camera_url", "http://" + ipaddress.hostAddress + ":8100")
                                } else {

                                    if (ipaddress.hostAddress.isNotEmpty()){
                                        mDNSData.ip = ipaddress.hostAddress
                                        try {
                                            fh.appendLogcat("mdnshost","h:$hostname")
                                            if (!sp.getString("pi_ip_address").equals(ipaddress.hostAddress,ignoreCase = true)){
                                                fh.appendLogcat("mdns","pi hostname $hostname")
                                                fh.appendLogcat("mdns","old pi ip -- ${sp.getString("pi_ip_address")}")
                                                fh.appendLogcat("mdns","new pi ip -- ${ipaddress.hostAddress}")
                                            }
                                        } catch (e:Exception){}

                                        val current = Date()
                                        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                        ts = formatter.format(current)
                                        sp.addString("last_mdns_pi_ts",ts)
                                        sp.addString("pi_ip_address", ipaddress.hostAddress)
                                        sp.addString("PI_URL", "http://" + ipaddress.hostAddress + ":5000")
                                    }

                                }
                                val currentTime = Date().time
                                // The TTL is in seconds, so a TTL of 120 gives an expiry 120000 ms
                                // from now; this runs for camera and pi answers alike.
                                mDNSData.expiryTime = currentTime + (ttl * 1000)

                            }
                        }
                    }

                } catch (e: IOException) {
                    // Receive failures, including the one raised when deInit closes the socket,
                    // are logged, and the loop then checks isReading again.
                    e.printStackTrace()
                    Timber.e(Unit.toString())
                }

            }
        })
        try {
            readThread!!.start()
            EventLogger.addEvent(context, Event.DNS_READ_SUCCESS, hashMapOf(
            )
            )
            // Rereads the domain on each run, so a changed preference takes effect within one
            // period.
            val pingTrigger = Runnable {
                domain = sp.getString("domain")
                mDNSData.domainName = domain

                pingQuery(domain)
                if (sp.getString("camera_ip").isNotEmpty()) {
                    pingQuery(sp.getString("camera_ip"))
                }

            }

            // Runs at once and then every two seconds on its own single-thread executor.
            pingTask = Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(
                pingTrigger,
                0,
                2,
                TimeUnit.SECONDS
            )
            EventLogger.addEvent(context, Event.DNS_PING_THREAD_SUCCESS, hashMapOf(
            )
            )
        } catch (e: Exception) {
            isInitialized = false
        }
        isInitialized = true

    }

    /**
     * Builds a query with one question for a name ending in ".local" and sends it to the group. If
     * init has not succeeded it is called with the stored context, so init must already have run
     * once with a context. Names shorter than seven characters or without the suffix are ignored.
     */
    fun pingQuery(dName: String) {
        if (!isInitialized) {

            init(context!!)

        }

        if (dName.length < 7)
            return
        val domainSuffix = dName.substring(dName.length - 6)
        if (domainSuffix == ".local") {

            val cname = dName.substring(0, dName.length - 6)

            // For "abc.local" the buffer is 27 bytes: a 12-byte header with question count 1 at
            // byte 5, then length 3 at 12, "abc" at 13..15, 5 at 16 in place of the dot before
            // "local", a zero terminator at 22, type 1 at 24 and class 1 at 26.
            val retBuffer = ByteArray(24 + cname.length)
            retBuffer.fill(0)
            try {
                retBuffer[5] = 1
                // length prefix followed by the name bytes
                var idx = 12
                retBuffer[idx] = cname.length.toByte()
                val cBuffer = dName.toByteArray(Charsets.UTF_8)
                System.arraycopy(cBuffer, 0, retBuffer, 13, dName.length)
                idx = 13 + cname.length
                retBuffer[idx] = 5
                idx = 13 + dName.length + 2
                retBuffer[idx] = 1
                idx += 2
                retBuffer[idx] = 1
                val packet = DatagramPacket(retBuffer, retBuffer.size, group, port)
                socket?.send(packet)
            } catch (e: IOException) {
            }
        }
    }

    /**
     * Closes the socket first so a blocked receive returns, then resets state, releases the
     * multicast lock, interrupts the reader and cancels the query task; any exception is only
     * logged.
     */
    fun deInit(c: Context) {
        try {
            i = 0
            socket?.close()
            socket = null
            group = null
            isReading = false
            mDNSData = MDNSData()
            multiCastLock?.release()
            readThread?.interrupt()
            pingTask?.cancel(true)
            if (pingTask != null) {
                // The exit event is logged only when a query task has been scheduled.
                EventLogger.addEvent(c, Event.DNS_PING_THREAD_EXIT, hashMapOf(
                )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(Unit.toString())
        }
    }

    /**
     * Returns true only when the discovered domain contains the stored imei, ignoring case, an
     * address was found and its TTL has not run out; any exception, such as sp not yet set by
     * init, yields false.
     */
    fun validateIp(): Boolean {
        try {
            val domain = mDNSData.domainName
            if (domain.contains(sp.getString("imei"), ignoreCase = true) && mDNSData.ip.isNotEmpty() && mDNSData.expiryTime > Date().time) {
                return true
            } else {
                return false
            }
        } catch (e: Exception) {
            return false
        }
    }
}
