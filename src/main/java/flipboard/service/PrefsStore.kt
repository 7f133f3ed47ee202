package flipboard.service

/** The app's stored preferences under the name some callers use: the same object as [AppPreferences]. */
typealias PrefsStore = AppPreferences
