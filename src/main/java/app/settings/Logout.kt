package app.settings

import flipboard.service.FlipboardManager
import flipboard.service.User

/**
 * Signs the user out and erases what the app kept on the device (settings included), then
 * starts the app afresh. The server is told of the sign-out when it can be reached.
 */
fun FlipboardManager.logoutAndRestart(activity: android.app.Activity?) {
    val context = activity ?: appContext
    currentUser = User("0")
    // The request names the device (its id is in the settings), so the settings are erased once
    // it has been answered.
    flapClient.service.logout()
        .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
        .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
        .doFinally {
            getPrefs().edit().clear().commit()
            AppRestarter.restartApp(context)
        }
        .subscribe({ }, { })
}
