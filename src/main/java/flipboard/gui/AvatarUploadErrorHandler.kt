/*
 * Error consumer for the avatar upload that only hides the progress indicator and leaves the shown
 * avatar unchanged.
 */
package flipboard.gui

import io.reactivex.rxjava3.functions.Consumer

internal class AvatarUploadErrorHandler internal constructor(
        private val picker: AvatarPicker
) : Consumer<Throwable> {

    fun onUploadError(throwable: Throwable) {

        picker.activity.dismissProgressIndicator()
    }

    override fun accept(responseBodyResponse: Throwable) {
        onUploadError(responseBodyResponse)
    }
}
