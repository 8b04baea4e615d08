/*
 * Supplies a shared activity base: onCreate inflates the subclass layout, runs subclass setup,
 * keeps the screen on and registers on the default EventBus, and onDestroy unregisters it. When a
 * NetworkStateChanged event reports the internet is back, the fragment in R.id.container is told
 * through isInternetBack. Fragment adds and replaces into that same container implement
 * FragmentCallbacks.
 */
package com.meltevia.nueecore.common

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager

import com.meltevia.nueecore.Network.connectionCheck.NetworkStateChanged
import com.meltevia.nueecore.R
import com.meltevia.nueecore.callbacks.FragmentCallbacks

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

abstract class BaseActivity : AppCompatActivity(), FragmentCallbacks {
    abstract fun initVariables()
    abstract fun setLayoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(setLayoutId())
        // Runs after setContentView, so subclasses can look up their views here.
        initVariables()
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onEventMainThread(event: NetworkStateChanged) {
        // Only reconnection is forwarded; a lost connection produces no call.
        if (event.isInternetConnected) {
            getCurrentFragment(R.id.container).isInternetBack(true)
        }
    }

    fun getCurrentFragment(container: Int):BaseFragment {
        return supportFragmentManager.findFragmentById(container) as BaseFragment
    }
    override fun fragmentAdd(fragment: Fragment) {
        try {
            val transaction = supportFragmentManager.beginTransaction()
            val backStateName = fragment.javaClass.name
            transaction.add(R.id.container, fragment)
            // Each add is pushed onto the back stack under the fragment's class name, so Back
            // removes it.
            transaction.addToBackStack(backStateName)
            transaction.commit()
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e("Error in creating fragment")
        }
    }
    override fun fragmentReplace(fragment: Fragment) {
        try {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.container,fragment, "currentFragment")
            // The replacement runs at once and skips the back stack; failures in either method are
            // only logged.
            transaction.commitNow()
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e("Error in creating fragment")
        }
    }
    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

    }
}
