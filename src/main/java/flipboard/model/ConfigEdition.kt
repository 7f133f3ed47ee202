package flipboard.model

/**
 * One edition of the content guide: the language and locale whose sections it offers, by the name
 * shown in the settings. [currentEdition] marks the one the user reads.
 */
class ConfigEdition {
    var displayName: String? = null
    var language: String? = null
    var locale: String? = null
    var currentEdition: Boolean = false
}
