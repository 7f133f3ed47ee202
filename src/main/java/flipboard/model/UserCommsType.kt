package flipboard.model

/**
 * The kind of a user communication (a message from the app's makers): a dialog, a tooltip over a
 * view, a full-screen education, or a direct-response offer (a snackbar with an action). Usage
 * events carry it in lower case, as their other type values.
 */
enum class UserCommsType {
    DIALOG, TOOLTIP, EDU, DIRECT_RESPONSE;

    override fun toString(): String = name.lowercase()
}

/** How a user communication is put on screen. */
enum class UserCommsDisplayType {
    /** A sheet from the bottom of the screen (a dialog with the buttons). */
    SLIDE_UP_SHEET,

    /** A hint bubble pointing at a view on screen. */
    HINT,

    /** A full-screen education, one page at a time. */
    FULL_SCREEN,

    /** A snackbar at the bottom of the screen, with the primary button as its action. */
    SNACKBAR;

    override fun toString(): String = name.lowercase()
}

/** What a user communication's primary button does. */
enum class UserCommsActionType {
    /** Shows the user communication whose id is the action's value next. */
    SEQUENCE,

    /** The screen that showed it handles the action itself. */
    CUSTOM
}
