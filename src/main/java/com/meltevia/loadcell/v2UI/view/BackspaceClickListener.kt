/*
 * Acts as an on-screen backspace: each click removes the one character just before the EditText's
 * cursor.
 */
package com.meltevia.loadcell.v2UI.view

import android.view.View
import android.widget.EditText

class BackspaceClickListener(private val editText: EditText): View.OnClickListener {
    override fun onClick(view: View?) {
            val editable = editText.text
            val charCount = editable.length
            if (charCount > 0) {
                val curPosition = editText.selectionStart
                // A cursor at position 0 has nothing before it, so nothing is deleted.
                if (curPosition >= 1 && charCount >= curPosition) {
                    editable.delete(curPosition - 1, curPosition)
                }
            }
    }
}
