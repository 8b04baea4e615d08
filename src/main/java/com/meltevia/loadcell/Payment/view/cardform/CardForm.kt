/*
 * Builds its fields in code and stacks them in one vertical column. The card getter reads the
 * fields again on each call, so validation and the card handed to the pay listener both see the
 * text as it is at the moment of the tap. Validation runs every check before it answers, so all
 * wrong fields are marked at once, and a later tap clears the marks of fields that are now right.
 */
package com.meltevia.loadcell.Payment.view.cardform

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The new-card form: name, number, expiry (MM/YY) and CVC fields, a save-card box, a pay button and
 * a link to the saved cards. Pay checks the fields, marks the wrong ones, and passes the card to
 * its listener only when all are valid.
 */
class CardForm @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val nameField = field("Name on card", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME, 40)
    private val numberField = field("Card number", InputType.TYPE_CLASS_NUMBER, 19)
    /**
     * Seven characters fit a four-digit year with a separator, e.g. 12/2027. The getter and
     * isValid keep only the digits anyway.
     */
    private val expiryField = field("Expiry (MM/YY)", InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE, 7)
    private val cvcField = field("CVC", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD, 4)
    private val saveCardBox = CheckBox(context).apply { text = "Save this card for faster payments" }
    private val payBtn = Button(context).apply { text = "Pay" }
    private val savedCardsBtn = TextView(context).apply { text = "Pay with a saved card"; setPadding(0, 24, 0, 24) }

    private var payListener: OnPayBtnClickListner? = null
    private var savedCardsListener: OnSavedCardBtnClickListner? = null

    init {
        orientation = VERTICAL
        listOf(nameField, numberField, expiryField, cvcField, saveCardBox, payBtn, savedCardsBtn).forEach { addView(it) }
        // If no listener is set, a valid tap still clears the error marks but does nothing else.
        payBtn.setOnClickListener { if (isValid()) payListener?.onClick(card) }
        savedCardsBtn.setOnClickListener { savedCardsListener?.onClick() }
    }

    /** The card in the fields now; digits only for the number, expiry split into month and year. */
    val card: Card
        get() {
            // For "07/25" the digits are "0725", giving month 7 and year 25; "07/2025" gives year
            // 2025. A blank or non-numeric part becomes 0.
            val expiry = expiryField.text.toString().filter { it.isDigit() }
            return Card(nameField.text.toString().trim(), numberField.text.toString().filter { it.isDigit() },
                cvcField.text.toString(), expiry.take(2).toIntOrNull() ?: 0, expiry.drop(2).toIntOrNull() ?: 0)
        }

    val saveCard: Boolean
        get() = saveCardBox.isChecked

    fun setPayBtnClickListner(listener: OnPayBtnClickListner) {
        payListener = listener
    }

    fun setSavedcardsBtnClickListener(listener: OnSavedCardBtnClickListner) {
        savedCardsListener = listener
    }

    private fun isValid(): Boolean {
        val card = card
        val expiryDigits = expiryField.text.toString().filter { it.isDigit() }.length
        var valid = mark(nameField, card.name.isNotEmpty(), "Enter the name on the card")
        // Each mark call is on the left of && valid, so it always runs, and an earlier failed
        // field does not stop the later fields from being marked.
        valid = mark(numberField, card.number.length in 12..19, "Enter a valid card number") && valid
        // The month must be 1..12 and the expiry must have four or six digits in all. "13/25"
        // fails on the month; "7/25" has only three digits and fails.
        valid = mark(expiryField, card.expMonth in 1..12 && (expiryDigits == 4 || expiryDigits == 6), "Enter the expiry as MM/YY") && valid
        valid = mark(cvcField, card.cvc.length in 3..4 && card.cvc.all { it.isDigit() }, "Enter the 3 or 4 digit CVC") && valid
        return valid
    }

    private fun mark(field: EditText, ok: Boolean, error: String): Boolean {
        // A null error removes any mark left from an earlier tap.
        field.error = if (ok) null else error
        return ok
    }

    private fun field(hint: String, type: Int, maxLength: Int) = EditText(context).apply {
        this.hint = hint
        inputType = type
        filters = arrayOf(InputFilter.LengthFilter(maxLength))
    }
}
