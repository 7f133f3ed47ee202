/*
 * Holds a fixed, read-only set of three social service type names.
 */
package ads

object SocialServiceTypes {
    private val SOCIAL_TYPES = setOf("activity", "altavo", "mastodon")
    fun getTypes(): Set<String?> {
        return SOCIAL_TYPES
    }
}
