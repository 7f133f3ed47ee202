package ads

import flipboard.service.EditionManager

object LocaleUtils {
    /**
     * True when the user picked a content edition (locale) of their own in the settings, rather
     * than following the device's ("use_system_default", or none stored).
     */
    fun hasOwnLocale(): Boolean = EditionManager.getLocale().let { it != null && it != "use_system_default" }
}
