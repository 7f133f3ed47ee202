package text.encoding

object Latin1Encoder {

    /**
     * Converts each char to one byte, keeping only its low 8 bits.
     */
    fun toLatin1Bytes(str: String): ByteArray {
        val length = str.length
        val bytes = ByteArray(length)
        for (i in 0 until length) {
            // Only the low 8 bits survive. 'é' (0xE9) becomes -23 as a signed byte, and U+0100
            // becomes 0.
            bytes[i] = str[i].code.toByte()
        }
        return bytes
    }

    fun toBytes(v: String): ByteArray {
        return toLatin1Bytes(v)
    }
}
