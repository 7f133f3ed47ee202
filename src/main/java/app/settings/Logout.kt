package app.settings

import flipboard.service.FlipboardManager
import flipboard.service.User

/**
 * Signs the user out and erases what the app kept on the device (settings included), then
 * starts the app afresh. The server is told of the sign-out when it can be reached.
 */
fun FlipboardManager.logoutAndRestart(activity: android.app.Activity?) {
    val context = activity ?: appContext
    flapClient.service.logout()
        .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
        .subscribe({ }, { })
    currentUser = User("0")
    getPrefs().edit().clear().commit()
    AppRestarter.restartApp(context)
}
