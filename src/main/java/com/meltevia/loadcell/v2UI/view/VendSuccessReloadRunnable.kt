package com.meltevia.loadcell.v2UI.view

/**
 * Reloads the fragment that the given VendSuccessRunnable holds.
 */
class VendSuccessReloadRunnable(private val outer: VendSuccessRunnable): Runnable {
    override fun run() {
        outer.fragment.reloadFragment()
    }
}
