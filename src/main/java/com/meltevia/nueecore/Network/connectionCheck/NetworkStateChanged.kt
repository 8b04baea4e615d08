package com.meltevia.nueecore.Network.connectionCheck

/** EventBus event posted when the network comes or goes. */
class NetworkStateChanged(val isInternetConnected: Boolean)
