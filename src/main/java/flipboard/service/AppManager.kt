package flipboard.service

/** The app's central object under the name some screens use: the same object as [FlipboardManager]. */
typealias AppManager = FlipboardManager
