/*
 * Success consumer for the avatar upload that shows the url in the result, hides the progress
 * indicator and then calls the picker's onChooseComplete, in that order.
 */
package flipboard.gui

import flipboard.model.FlapObjectResult
import io.reactivex.rxjava3.functions.Consumer

internal class AvatarUploadSuccessHandler internal constructor(
        private val picker: AvatarPicker
) : Consumer<FlapObjectResult<String>> {

    fun onUploadSuccess(flapResult: FlapObjectResult<String>) {

        picker.updateAvatar(flapResult.result)
        picker.activity.dismissProgressIndicator()
        picker.onChooseComplete()
    }

    override fun accept(flapResult: FlapObjectResult<String>) {
        onUploadSuccess(flapResult)
    }
}
