package app.selmemex.util

import java.util.Locale

/**
 * An email in the one form its hashes are made from: trimmed and lower-cased, so that the same
 * address always gives the same envelope.
 */
object EmailNormalizer {
    fun normalize(email: String): String = email.trim().lowercase(Locale.ROOT)
}
