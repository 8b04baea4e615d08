/*
 * Requests to add or to replace a support-library Fragment.
 */
package com.meltevia.nueecore.callbacks

import android.support.v4.app.Fragment

interface FragmentCallbacks {
    fun fragmentAdd(fragment: Fragment)
    fun fragmentReplace(fragment: Fragment)
}
