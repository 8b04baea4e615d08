package com.meltevia.nueecore.Utils

/** Reads unsigned values out of a packet's bytes, big-endian. */
class ByteShiftUtil {
    fun byteAdd(b: Byte): Int = b.toInt() and 0xFF

    fun byteArrayToInt(bytes: ByteArray, offset: Int): Int =
            (byteAdd(bytes[offset]) shl 24) or (byteAdd(bytes[offset + 1]) shl 16) or
                    (byteAdd(bytes[offset + 2]) shl 8) or byteAdd(bytes[offset + 3])

    fun byteArrayShortToInt(bytes: ByteArray, offset: Int): Int =
            (byteAdd(bytes[offset]) shl 8) or byteAdd(bytes[offset + 1])
}
