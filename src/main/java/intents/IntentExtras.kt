package intents

import android.content.Intent

/** Reading and writing the app's intent extras, safe against a missing intent or unreadable extras. */
object IntentExtras {

    /** The extra under which every screen receives where the user came from. */
    const val EXTRA_NAV_FROM = "flipboard_nav_from"

    @JvmStatic
    fun getString(intent: Intent?, name: String): String? =
        try {
            intent?.getStringExtra(name)
        } catch (e: RuntimeException) {
            null
        }

    @JvmStatic
    fun getInt(intent: Intent?, name: String, defaultValue: Int): Int =
        try {
            intent?.getIntExtra(name, defaultValue) ?: defaultValue
        } catch (e: RuntimeException) {
            defaultValue
        }

    @JvmStatic
    fun getNavFrom(intent: Intent?): String? = getString(intent, EXTRA_NAV_FROM)

    @JvmStatic
    fun putNavFrom(intent: Intent, navFrom: String?) {
        intent.putExtra(EXTRA_NAV_FROM, navFrom)
    }
}
