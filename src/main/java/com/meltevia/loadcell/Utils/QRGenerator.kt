/*
 * Encodes the text into a square zxing bit matrix, then turns each set cell black and each clear
 * cell white in an ARGB bitmap.
 */
package com.meltevia.loadcell.Utils

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter

/** Draws a QR code of a text, e.g. a UPI payment link. */
object QRGenerator {
    private const val SIZE = 500

    fun encodeAsBitmap(text: String): Bitmap? {
        val matrix = try {
            MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE, null)
        } catch (e: Exception) {
            e.printStackTrace()
            // Any encoding failure gives null instead of throwing.
            return null
        }
        // Row-major: index i is column i % width, row i / width, e.g. width 500 puts index 501 at
        // column 1, row 1.
        val pixels = IntArray(matrix.width * matrix.height) { if (matrix.get(it % matrix.width, it / matrix.width)) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
