/*
 * Checks mDNS discovery by sending hand-built DNS answers over UDP to port 5353 on the loopback
 * host. answer builds a packet with one A record for a name and address, and send fires it from a
 * throwaway socket. The first test drives MDNSHelper directly between init and deInit and reads
 * the addresses it stores. The second starts the whole kiosk and expects the set-up to reach
 * MobileFragment once the machine's name is answered.
 */
package com.meltevia.loadcell

import com.meltevia.loadcell.Utils.MDNSHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class MdnsDiscoveryTest {
    /** A DNS answer (flags 0x84) with one A record: name, type 1, class 1, ttl, length 4, the address. */
    private fun answer(name: String, ip: String, ttl: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // The 12-byte header: id 0, flags 0x84, zero questions and one answer record.
        out.write(byteArrayOf(0, 0, 0x84.toByte(), 0, 0, 0, 0, 1, 0, 0, 0, 0))
        // Each label is written as a length byte followed by its characters, so "other.local"
        // becomes 5, "other", 5, "local"; the 0 that opens the next write ends the name.
        for (label in name.split(".")) {
            out.write(label.length)
            out.write(label.toByteArray())
        }
        // The TTL goes out big-endian in four bytes, so 120 is written as 0, 0, 0, 120.
        out.write(byteArrayOf(0, 0, 1, 0, 1, (ttl shr 24).toByte(), (ttl shr 16).toByte(), (ttl shr 8).toByte(), ttl.toByte(), 0, 4))
        out.write(InetAddress.getByName(ip).address)
        return out.toByteArray()
    }

    private fun send(packet: ByteArray) = DatagramSocket().use {
        it.send(DatagramPacket(packet, packet.size, InetAddress.getByName(Kiosk.host), 5353))
    }

    @Test
    fun answerForTheMachineSetsItsAddress() {
        Kiosk.pointAtLoopback()
        Kiosk.prefs.addString("imei", Kiosk.IMEI)
        Kiosk.prefs.addString("domain", Kiosk.IMEI + ".local")
        MDNSHelper.init(Kiosk.context)
        try {
            // No address is valid before any answer has come in.
            assertFalse(MDNSHelper.validateIp())
            // Gives the helper 300 ms after init before the first packet is sent.
            Thread.sleep(300)
            // An answer for another name comes first and must not set the machine's address.
            send(answer("other.local", "127.0.0.9", 120))
            send(answer(Kiosk.IMEI + ".local", Kiosk.host, 120))
            assertTrue(Kiosk.runUntil(5000) { MDNSHelper.validateIp() })
            assertEquals(Kiosk.host, Kiosk.prefs.getString("pi_ip_address"))
            assertEquals("http://${Kiosk.host}:5000", Kiosk.prefs.getString("PI_URL"))

            // An answer for the camera's name is stored as camera_url on port 8100.
            send(answer("TMCAM1.local", "127.0.0.2", 120))
            assertTrue(Kiosk.runUntil(5000) { Kiosk.prefs.getString("camera_url") == "http://127.0.0.2:8100" })
        } finally {
            MDNSHelper.deInit(Kiosk.context)
        }
    }

    @Test
    fun setupConnectsToTheAddressMdnsFound() {
        Kiosk.pointAtLoopback()
        Kiosk.prefs.addString("imei", Kiosk.IMEI)
        Kiosk.prefs.addString("domain", Kiosk.IMEI + ".local")
        val server = Kiosk.controller { path, _ -> Kiosk.setupAnswers("""{"landing_page":"mobile"}""")(path) }
        try {
            val activity = Kiosk.start()
            // Runs the looper for 300 ms after start before the machine's name is answered.
            Kiosk.runUntil(300)
            send(answer(Kiosk.IMEI + ".local", Kiosk.host, 120))
            assertTrue(Kiosk.runUntil(20000) { Kiosk.screen(activity) is com.meltevia.loadcell.v2UI.view.MobileFragment })
        } finally {
            server.shutdown()
        }
    }
}
