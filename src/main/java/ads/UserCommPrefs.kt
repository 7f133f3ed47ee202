/*
 * Records in app shared preferences, per id, whether the user has seen a user communication. Ids
 * never written read as false, and writes go through apply, which saves asynchronously.
 */
package ads

import flipboard.service.AppPreferences

object UserCommPrefs {

    private fun keyFor(id: String): String {
        return "has_seen_user_comm_$id"
    }

    fun hasSeen(id: String): Boolean {
        return AppPreferences.sharedPreferences().getBoolean(keyFor(id), false)
    }

    fun setHasSeen(id: String, hasSeen: Boolean) {
        AppPreferences.sharedPreferences().edit().putBoolean(keyFor(id), hasSeen).apply()
    }
}
