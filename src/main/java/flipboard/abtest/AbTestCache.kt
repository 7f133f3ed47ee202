package flipboard.abtest

import flipboard.service.AppPreferences

/**
 * The A/B test groups the server put this user in, as it says with each sign-in and user info:
 * experiment id to group id. Kept in the app's preferences, so they last until the next answer;
 * the ad requests carry them as "experimentId_groupId".
 */
object AbTestCache {
    private const val PREF_KEY = "ab_test_experiments"

    /** Takes the server's experiments (id to group); null leaves the cached ones. */
    @JvmStatic
    fun updateExperiments(experiments: Map<String, Any?>?) {
        if (experiments == null) return
        val value = experiments.entries
            .filter { it.value != null }
            .joinToString(",") { "${it.key}_${groupId(it.value)}" }
        AppPreferences.getPrefs().edit().putString(PREF_KEY, value).apply()
    }

    /** The cached experiments as "experimentId_groupId", in the server's order. */
    @JvmStatic
    fun getExperiments(): List<String> =
        AppPreferences.getPrefs().getString(PREF_KEY, null)
            ?.split(',')
            ?.filter { it.isNotEmpty() }
            ?: emptyList()

    /** A group is sent as its id; the server writes whole numbers, which JSON may read as 1.0. */
    private fun groupId(value: Any?): String = when (value) {
        is Double -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
        is Float -> if (value % 1f == 0f) value.toLong().toString() else value.toString()
        else -> value.toString()
    }
}
