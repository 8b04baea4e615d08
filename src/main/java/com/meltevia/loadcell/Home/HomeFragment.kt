package com.meltevia.loadcell.Home

import android.view.View

import com.meltevia.loadcell.R
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

/**
 * An empty screen; MainActivity only checks for its type when naming the visible fragment.
 */
class HomeFragment : BaseFragment() {
    override fun setLayoutId(): Int {
        return R.layout.fragment_home
    }

    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun initVariables(view: View) {
    }
}
