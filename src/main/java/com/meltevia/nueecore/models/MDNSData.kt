package com.meltevia.nueecore.models

/** The controller's address as last answered over mDNS, valid until expiryTime (ms). */
class MDNSData {
    var domainName: String = ""
    var ip: String = ""
    var expiryTime: Long = 0
}
