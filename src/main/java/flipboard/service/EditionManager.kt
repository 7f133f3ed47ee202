package flipboard.service

import android.content.SharedPreferences
import flipboard.model.ConfigEdition
import flipboard.util.EventBus
import pb.l_2
import rx.EmptyConsumer
import rxutil.applySchedulers

/**
 * The content guide's editions and the one the user reads. The language and locale of the chosen
 * edition are stored ("use_system_default" for both follows the device); [getEventBus] tells the
 * screens that show the edition when it changes.
 */
object EditionManager {

    private const val PREF_LANGUAGE = "content_guide_language"
    private const val PREF_LOCALE = "content_guide_locale"

    /** The editions the server offers, the current one marked from the stored locale. */
    object Editions {
        private var all: List<ConfigEdition> = emptyList()

        fun getAll(): List<ConfigEdition> = all

        fun setAll(editions: List<ConfigEdition>) {
            val storedLocale = getLocale()
            editions.forEach { it.currentEdition = storedLocale != null && it.locale == storedLocale }
            all = editions
        }
    }

    @JvmField
    val editions = Editions

    /** The event posted is a bare signal (an [EmptyConsumer]): only its arrival counts. */
    private val eventBus = EventBus<EmptyConsumer<Any>>()

    private val prefs: SharedPreferences get() = AppPreferences.sharedPreferences()

    @JvmStatic
    fun getEventBus(): EventBus<EmptyConsumer<Any>> = eventBus

    /**
     * Fetches the editions the server's content guide offers (the current one marked from the
     * stored locale) and tells the screens that show the edition.
     */
    @JvmStatic
    fun loadEditions() {
        FlipboardManager.instance.userService.getApiService().getContentGuide()
            .applySchedulers()
            .subscribe({ guide ->
                guide.editions?.let {
                    editions.setAll(it)
                    eventBus.post(EmptyConsumer())
                }
            }, { })
    }

    /** Emits each time the edition changes. */
    @JvmStatic
    fun contentGuideObservable(): l_2<EmptyConsumer<Any>> = eventBus.events()

    @JvmStatic
    fun getLanguage(): String? = prefs.getString(PREF_LANGUAGE, null)

    @JvmStatic
    fun setLanguage(language: String?) {
        prefs.edit().putString(PREF_LANGUAGE, language).apply()
    }

    @JvmStatic
    fun getLocale(): String? = prefs.getString(PREF_LOCALE, null)

    @JvmStatic
    fun setLocale(locale: String?) {
        prefs.edit().putString(PREF_LOCALE, locale).apply()
    }

    /** Marks [edition] as the one read, and only it. */
    @JvmStatic
    fun setCurrentEdition(edition: ConfigEdition) {
        editions.getAll().forEach { it.currentEdition = it === edition }
        edition.currentEdition = true
    }

    /** The edition read now, or null when the device's edition is followed or none is known. */
    @JvmStatic
    fun getCurrentEdition(): ConfigEdition? = editions.getAll().firstOrNull { it.currentEdition }

    /** The locale of the edition read, as reported to support ("use_system_default" when none is chosen). */
    @JvmStatic
    fun getEdition(): String = getCurrentEdition()?.locale ?: getLocale() ?: "use_system_default"
}
