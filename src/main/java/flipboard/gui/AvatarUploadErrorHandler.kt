package flipboard.gui

import sb.e_2

/**
 * Upload failure only hides the progress indicator. The avatar and avatarUrl stay unchanged.
 */
internal class AvatarUploadErrorHandler internal constructor(
        private val picker: AvatarPicker
) : e_2<Throwable> {

    fun onUploadError(throwable: Throwable) {

        picker.activity.dismissProgressIndicator()
    }

    override fun accept(responseBodyResponse: Throwable) {
        onUploadError(responseBodyResponse)
    }
}
