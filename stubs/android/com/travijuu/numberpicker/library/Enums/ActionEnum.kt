// Stand-in for travijuu's NumberPicker library (com.travijuu.numberpicker.library.Enums.ActionEnum).
// Not the library: which button changed the value.
package com.travijuu.numberpicker.library.Enums

enum class ActionEnum { INCREMENT, DECREMENT }
