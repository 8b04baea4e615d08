// Stand-in for the FancyAlertDialog library (com.shashank.sony.fancydialoglib: FancyAlertDialog.Builder,
// Animation, Icon, FancyAlertDialogListener). Not the library: build() shows an android.app.AlertDialog
// with a coloured title band and coloured buttons.
package com.shashank.sony.fancydialoglib

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.widget.TextView

/**
 * Only POP here; the library's Animation enum also has SIDE and SLIDE.
 */
enum class Animation { POP }

/**
 * Only Visible here; the library's Icon enum also has Gone.
 */
enum class Icon { Visible }

interface FancyAlertDialogListener {
    fun OnClick()
}

class FancyAlertDialog private constructor() {

    class Builder(private val activity: Activity?) {
        private var title = ""
        private var message = ""
        private var positiveText = ""
        private var negativeText = ""
        private var positiveColor = Color.DKGRAY
        private var negativeColor = Color.LTGRAY
        private var backgroundColor = Color.DKGRAY
        private var animation: Animation? = null
        private var cancellable = true
        private var iconRes = 0
        private var icon: Icon? = null
        private var positive: FancyAlertDialogListener? = null
        private var negative: FancyAlertDialogListener? = null

        fun setTitle(text: String) = apply { title = text }
        fun setMessage(text: String) = apply { message = text }
        fun setPositiveBtnText(text: String) = apply { positiveText = text }
        fun setNegativeBtnText(text: String) = apply { negativeText = text }
        fun setPositiveBtnBackground(color: Int) = apply { positiveColor = color }
        fun setNegativeBtnBackground(color: Int) = apply { negativeColor = color }
        fun setBackgroundColor(color: Int) = apply { backgroundColor = color }
        fun setAnimation(anim: Animation) = apply { animation = anim }
        fun isCancellable(cancel: Boolean) = apply { cancellable = cancel }
        fun setIcon(drawable: Int, visibility: Icon) = apply { iconRes = drawable; icon = visibility }
        fun OnPositiveClicked(listener: FancyAlertDialogListener) = apply { positive = listener }
        fun OnNegativeClicked(listener: FancyAlertDialogListener) = apply { negative = listener }

        /** Builds and shows the dialog; each button dismisses it and calls its listener. */
        fun build(): AlertDialog {
            val context = activity!!
            val band = TextView(context)
            band.text = title
            band.textSize = 20f
            band.setPadding(40, 40, 40, 40)
            band.setBackgroundColor(backgroundColor)
            band.setTextColor(inkOn(backgroundColor))
            if (icon == Icon.Visible && iconRes != 0) {
                band.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0)
                band.compoundDrawablePadding = 24
            }
            // A stock platform AlertDialog with the band as its custom title, unlike the library,
            // which inflates its own dialog layout.
            val dialog = AlertDialog.Builder(context)
                .setCustomTitle(band)
                .setMessage(message)
                .setCancelable(cancellable)
                .setPositiveButton(positiveText) { _, _ -> positive?.OnClick() }
                .setNegativeButton(negativeText) { _, _ -> negative?.OnClick() }
                .create()
            // POP only selects the platform's standard dialog window animation, not the library's
            // own pop animation.
            if (animation == Animation.POP) dialog.window?.setWindowAnimations(android.R.style.Animation_Dialog)
            dialog.show()
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.apply { setBackgroundColor(positiveColor); setTextColor(inkOn(positiveColor)) }
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.apply { setBackgroundColor(negativeColor); setTextColor(inkOn(negativeColor)) }
            return dialog
        }

        /** Black on light colours, white on dark ones. */
        private fun inkOn(color: Int) =
            if (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 128000) Color.BLACK else Color.WHITE
    }
}
