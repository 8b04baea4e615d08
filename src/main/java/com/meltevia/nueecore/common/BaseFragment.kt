/*
 * Base for fragments that inflate the subclass's layout, bind its views with ButterKnife and
 * create a BaseModel in onCreateView. onViewCreated then fetches the view presenter from
 * setViewPresenter and makes the root view focusable. It also lets the root absorb clicks and
 * touches, then calls initVariables on a fresh fragment or onResume when restored.
 */
package com.meltevia.nueecore.common

import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import butterknife.ButterKnife
import butterknife.Unbinder
import com.meltevia.nueecore.baseModel.BaseModel
import com.meltevia.nueecore.basePresenter.BaseViewPresenter

abstract class BaseFragment : Fragment() {
    protected lateinit var rootView: View
    private var unbinder: Unbinder? = null
    internal lateinit var baseModel: BaseModel
    private var isRestored: Boolean = false
    var baseViewPresenter : BaseViewPresenter ?= null

    abstract fun initVariables(view:View)

    open fun isInternetBack(hasInternet: Boolean){

    }

    abstract fun setLayoutId() : Int

    abstract fun setViewPresenter(): BaseViewPresenter?

    /** The fragment's view; throws once it is gone (support library 28 lacks this). */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(setLayoutId(), container, false)
        this.rootView = rootView
        this.unbinder = ButterKnife.bind(this, rootView)
        // baseViewPresenter is set only later in onViewCreated, so on first creation baseModel
        // receives null unless the property was assigned beforehand.
        baseModel = BaseModel(context, baseViewPresenter)
        return rootView
    }



  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        unbinder = ButterKnife.bind(this, this.view!!)
        baseViewPresenter = setViewPresenter()

        this.view!!.isFocusableInTouchMode = true
        this.view!!.requestFocus()
        // Clicks on the root view are consumed without action
        this.view!!.setOnClickListener(View.OnClickListener {
        })
        // touch event set
        this.view!!.setOnTouchListener { _, _ -> true }
        if (!isRestored) {
            // Do all the view intializations here
            initVariables(view)
        } else {
            onResume()
        }
    }

    /**
     * Converts dp to pixels using the display density and truncates the result, so 10 dp at
     * density 1.5 gives 15 px. An attached activity is required.
     */
    fun dpToPx(value : Int):Int {
        val r = activity!!.resources
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), r.displayMetrics)
        return px.toInt()
    }


}
