package com.meltevia.loadcell.Payment.view.cardform

/**
 * A card as typed into the CardForm. expMonth is 1..12; expYear is the year as typed (two or four
 * digits).
 */
class Card(val name: String, val number: String, val cvc: String, val expMonth: Int, val expYear: Int)
