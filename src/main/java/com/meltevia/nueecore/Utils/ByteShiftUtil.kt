/*
 * Big-endian reads: each byte is masked to 0..255 before shifting, so bytes 0x01 0x02 read as 258.
 */
package com.meltevia.nueecore.Utils

/** Reads unsigned values out of a packet's bytes, big-endian. */
class ByteShiftUtil {
    fun byteToUnsignedInt(b: Byte): Int = b.toInt() and 0xFF

    /**
     * A first byte of 0x80 or more makes the result negative.
     */
    fun byteArrayToInt(bytes: ByteArray, offset: Int): Int =
            (byteToUnsignedInt(bytes[offset]) shl 24) or (byteToUnsignedInt(bytes[offset + 1]) shl 16) or
                    (byteToUnsignedInt(bytes[offset + 2]) shl 8) or byteToUnsignedInt(bytes[offset + 3])

    fun byteArrayShortToInt(bytes: ByteArray, offset: Int): Int =
            (byteToUnsignedInt(bytes[offset]) shl 8) or byteToUnsignedInt(bytes[offset + 1])
}
