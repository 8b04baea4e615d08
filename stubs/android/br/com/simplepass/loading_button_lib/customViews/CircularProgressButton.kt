// Stand-in for the loading-button library's CircularProgressButton (br.com.simplepass.loading_button_lib).
// Not the library: a plain Button that shows a busy state between startAnimation and stopAnimation.
package br.com.simplepass.loading_button_lib.customViews

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

class CircularProgressButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.buttonStyle
) : Button(context, attrs, defStyleAttr) {

    private var idleText: CharSequence? = null
    private var idleEnabled = true

    /** Shows the busy state: the text becomes "..." and the button takes no clicks. */
    fun startAnimation() {
        if (idleText != null) return
        idleText = text
        idleEnabled = isEnabled
        text = "..."
        isEnabled = false
    }

    /** Leaves the busy state, giving back the text and enabled state it had. */
    fun stopAnimation() {
        val saved = idleText ?: return
        idleText = null
        text = saved
        isEnabled = idleEnabled
    }

    fun dispose() {
        stopAnimation()
    }
}
