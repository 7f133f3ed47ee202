package flipboard.service

/**
 * The base URL of the content API (the server [FlipboardApi] talks to): a stored override, else
 * [DEFAULT_BASE_URL]. The start command and the tests store the address of the local stand-in
 * server here.
 */
object FlapSettings {

    @JvmStatic
    val DEFAULT_BASE_URL = "https://api.example"

    private const val PREF_BASE_URL_OVERRIDE = "pref_key_flap_base_url_override"

    /** Null means no override, so [flapBaseUrl] falls back to [DEFAULT_BASE_URL]. */
    @JvmStatic
    fun getBaseUrlOverride(): String? =
        AppPreferences.sharedPreferences().getString(PREF_BASE_URL_OVERRIDE, null)

    /** Stores [url] as the base URL (null goes back to the default). */
    @JvmStatic
    fun setBaseUrlOverride(url: String?) {
        AppPreferences.sharedPreferences().edit().putString(PREF_BASE_URL_OVERRIDE, url).apply()
    }

    /** The base URL requests are sent to now. */
    @JvmStatic
    fun flapBaseUrl(): String = getBaseUrlOverride() ?: DEFAULT_BASE_URL

    @JvmStatic
    fun getBaseUrl(): String = flapBaseUrl()
}
