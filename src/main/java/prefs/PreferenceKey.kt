/*
 * Lists the keys PreferenceStore reads and writes integer values under.
 */
package prefs

@Suppress("unused")
enum class PreferenceKey {
    create_flip_magazine_sort_type
}
