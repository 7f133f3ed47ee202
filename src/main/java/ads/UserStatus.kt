package ads

import flipboard.service.FlipboardManager

/** Whether the person using the app is already one of its users. */
object UserStatus {
    /** True when the user has signed in with an account, or finished the first launch before. */
    @JvmStatic
    fun isExistingUser(): Boolean {
        val manager = FlipboardManager.instance
        return !manager.currentUser.isAnonymous || !manager.isFirstLaunchPref
    }
}
