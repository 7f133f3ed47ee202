package app.selmemex.util

import java.security.MessageDigest

/**
 * The hashes an email is sent to the identity-envelope SDK as (never the address itself): SHA-1,
 * SHA-256 and MD5, in lower-case hex.
 */
object Hashing {
    fun primaryHash(text: String): String = hex("SHA-1", text)

    fun secondaryHash(text: String): String = hex("SHA-256", text)

    fun tertiaryHash(text: String): String = hex("MD5", text)

    private fun hex(algorithm: String, text: String): String =
        MessageDigest.getInstance(algorithm).digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
