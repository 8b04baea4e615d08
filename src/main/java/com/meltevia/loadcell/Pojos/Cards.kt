/*
 * Holds one stored card as nullable strings plus a selected flag, and passes it between components
 * as a Parcelable. The parcel constructor reads the fields in exactly the order writeToParcel
 * writes them, so adding or reordering a field means changing both together.
 */
package com.meltevia.loadcell.Pojos

import android.os.Parcel
import android.os.Parcelable

/**
 * A stored card from /getStoredCards.
 */
class Cards() : Parcelable {
    var card_number: String? = null
    var card_brand: String? = null
    var card_exp_month: String? = null
    var card_exp_year: String? = null
    var card_token: String? = null
    var name_on_card: String? = null
    var card_security_code: String? = null
    var selected: Boolean? = false

    constructor(parcel: Parcel) : this() {
        card_number = parcel.readString()
        card_brand = parcel.readString()
        card_exp_month = parcel.readString()
        card_exp_year = parcel.readString()
        card_token = parcel.readString()
        name_on_card = parcel.readString()
        card_security_code = parcel.readString()
        // selected goes through readValue and writeValue rather than a plain boolean, so a null
        // flag survives the round trip.
        selected = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(card_number)
        parcel.writeString(card_brand)
        parcel.writeString(card_exp_month)
        parcel.writeString(card_exp_year)
        parcel.writeString(card_token)
        parcel.writeString(name_on_card)
        parcel.writeString(card_security_code)
        parcel.writeValue(selected)
    }

    override fun describeContents(): Int = 0

    /**
     * It must be named CREATOR for Android to find the creator that Parcelable requires.
     */
    companion object CREATOR : Parcelable.Creator<Cards> {
        override fun createFromParcel(parcel: Parcel): Cards = Cards(parcel)
        override fun newArray(size: Int): Array<Cards?> = arrayOfNulls(size)
    }
}
