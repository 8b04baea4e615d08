/*
 * Reloads the fragment of the ShowBillErrorTask that posted it.
 */
package com.meltevia.loadcell.v2UI.view

class BillErrorResetRunnable(val task: ShowBillErrorTask) : Runnable {
    override fun run()
    {
        task.fragment.reloadFragment()
    }
}
