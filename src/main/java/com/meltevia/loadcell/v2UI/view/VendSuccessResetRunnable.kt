/*
 * Reloads the fragment held by its VendSuccessRunnable.
 */
package com.meltevia.loadcell.v2UI.view

internal class VendSuccessResetRunnable(private val outer: VendSuccessRunnable): Runnable {
    override fun run() {
        outer.fragment.reloadFragment()
    }
}
