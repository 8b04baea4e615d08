// Stand-in for Razorpay's Checkout (com.razorpay), a billing service. Not the library: it keeps no
// user data and preloads nothing, and it never reports a payment.
package com.razorpay

import android.content.Context

class Checkout {
    companion object {
        @JvmStatic
        fun clearUserData(context: Context) {
        }

        @JvmStatic
        fun preload(context: Context) {
        }
    }
}
