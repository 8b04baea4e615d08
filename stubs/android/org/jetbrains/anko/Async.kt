// Stand-in for Anko's async helpers (org.jetbrains.anko: doAsync, uiThread, AnkoAsyncContext).
// Not the library: a small replacement written for this app's calls.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val pool = Executors.newCachedThreadPool { r -> Thread(r, "doAsync").apply { isDaemon = true } }

/** Runs task on a background thread; a failure is logged and kept in the returned Future. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return pool.submit<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            Log.e("doAsync", "background task failed", e)
            throw e
        }
    }
}

/** Posts f to the main looper with the receiver, if it is still there. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    Handler(Looper.getMainLooper()).post { f(ref) }
    return true
}
