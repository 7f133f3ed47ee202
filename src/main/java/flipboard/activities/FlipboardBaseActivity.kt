package flipboard.activities

/**
 * Base of the screens whose members the app's dependency graph provides (the first-launch cover).
 */
abstract class FlipboardBaseActivity : FlipboardActivity()
