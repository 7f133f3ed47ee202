/*
 * Lets the user replace their avatar by tapping the image or subtitle, which opens a dialog
 * offering camera capture, gallery choice and, when avatarUrl is set, removal. A chosen image is
 * loaded as a 256x256 bitmap, turned to match its EXIF orientation, compressed to JPEG and
 * uploaded through the user service. AvatarUploadSuccessHandler and AvatarUploadErrorHandler take
 * the response and call back into updateAvatar, the activity and onChooseComplete. avatarUrl is
 * the only mutable state.
 */
package flipboard.gui

import ui.ViewUtils
import util.DeviceInfo
import util.RxUtils
import rx.EmptyConsumer
import ads.setTitleRes
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import io.reactivex.rxjava3.functions.Consumer
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import java.io.ByteArrayOutputStream

class AvatarPicker constructor(
    internal val activity: FlipboardActivity,
    private val imageView: ImageView,
    private val subtitle: TextView? = null,
    internal val onChooseComplete: () -> Unit = {}
) {

    // Holds the last url passed to updateAvatar, blank included, and the chooser offers removal
    // whenever it is non-null.
    var avatarUrl: String? = null
        private set

    // A missing "flipboard" account yields null, which shows the add-photo placeholder.
    init {
        val account = FlipboardManager.instance.currentUser.findAccount("flipboard")
        updateAvatar(account?.profileImage)

        imageView.setOnClickListener { showSourceChooser() }
        subtitle?.setOnClickListener { showSourceChooser() }
    }

    // Null or blank urls show the local add-photo drawable without a network load, and any other
    // url is loaded with that drawable as placeholder.
    internal fun updateAvatar(imageUrl: String?) {
        avatarUrl = imageUrl
        if (imageUrl.isNullOrBlank()) {
            imageView.setImageResource(R.drawable.ic_add_a_photo_circle)
        } else {
            ImageManager.newRequestBuilder(activity)
                    .withDefaultBorder()
                    .placeholderRes(R.drawable.ic_add_a_photo_circle)
                    .withImageUrl(imageUrl)
                    .intoImageView(imageView)
        }
    }

    // Returns a new bitmap drawn through a rotation matrix with filtering, and for 90 or 270
    // degrees width and height swap, so 300x200 becomes 200x300.
    private fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    private fun uploadAvatar(uri: Uri?) {
        // Covers a gallery result with no uri, so nothing is loaded or shown.
        if (uri == null || uri.toString().isBlank()) {
            return
        }

        RxUtils.subscribeOnIo(
                ImageManager.newRequestBuilder(activity)
                        .withImageUrl(uri.toString())
                        .asBitmapOfSize(256, 256)
        ).E(Consumer<Bitmap> { bitmap ->
            var bitmap = bitmap
            // Unlike the upload result below, this callback is not observed on main, so the UI
            // call is posted to the main thread.
            FlipboardManager.instance.runOnMainThread {
                activity.progressIndicator().show()
            }

            // Rotate the bitmap according to the EXIF orientation of the source image.
            activity.contentResolver.openInputStream(uri)?.use {
                val exif = ExifInterface(it)
                // A missing tag returns the default 0, which matches no branch and leaves the
                // bitmap as is.
                val orientation = exif.getAttributeInt("Orientation", 0)
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> bitmap = rotateBitmap(bitmap, 90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> bitmap = rotateBitmap(bitmap, 180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> bitmap = rotateBitmap(bitmap, 270f)
                }
            }

            val bos = ByteArrayOutputStream()
            // Uses quality 85 on JPEG's 0 to 100 scale, and the bytes become the request body
            // below.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos)
            val bitmapData = bos.toByteArray()

            val fileBody = bitmapData.toRequestBody("image/jpeg".toMediaType())
            val responseBody = FlipboardManager.instance.userService.getApiService().uploadAvatar(fileBody)
            // The response is subscribed on IO but observed on main, so both handlers may touch
            // views and dismiss the progress indicator.
            RxUtils.observeOnMain(RxUtils.subscribeOnIo(responseBody))
                    .E(AvatarUploadSuccessHandler(this))
                    .C(AvatarUploadErrorHandler(this))
                    .b(EmptyConsumer())
        }).C(Consumer<Throwable> {
            // Failures of the bitmap load hide the indicator and show the bad-image toast on the
            // main thread.
            FlipboardManager.instance.postOnMainThread {
                activity.dismissProgressIndicator()
                ViewUtils.showToast(activity, R.string.upload_bad_image)
            }
        })
                .b(EmptyConsumer())
    }

    private fun showSourceChooser() {
        val options = ArrayList<MenuOption>()
        options.add(MenuOption(R.string.take_photo, R.drawable.ic_camera_filled) {
            // A null file from createFile makes this option do nothing, and the millisecond
            // timestamp gives each capture its own file name.
            DeviceInfo.createFile(
                    activity, "avatar_images",
                    "${System.currentTimeMillis()}.jpg"
            )?.let { avatar ->
                val photoUri = FileProvider.getUriForFile(
                        activity,
                        activity.getString(R.string.share_file_provider_authorities),
                        avatar
                )
                val takeAvatarIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                takeAvatarIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                // The FileProvider uri is private to this app, so every activity able to handle
                // the capture intent gets read and write access to it.
                val resInfoList = activity.packageManager.queryIntentActivities(takeAvatarIntent, PackageManager.MATCH_DEFAULT_ONLY)
                for (resolveInfo in resInfoList) {
                    val packageName = resolveInfo.activityInfo.packageName
                    activity.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                // Permission is revoked for any result, while only RESULT_OK leads to uploading
                // the file the camera wrote.
                activity.startForResult(takeAvatarIntent, 123) { _, resultCode, _ ->
                    // Take back the permission granted above.
                    activity.revokeUriPermission(photoUri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (resultCode == Activity.RESULT_OK) {
                        uploadAvatar(photoUri)
                    }
                }
            }
        })
        options.add(MenuOption(R.string.choose_existing_photo, R.drawable.ic_photo_library) {
            val osIntent = Intent()
            osIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            osIntent.type = "image/*"
            osIntent.action = Intent.ACTION_GET_CONTENT
            activity.startForResult(osIntent, 124) { _, resultCode, data ->
                if (resultCode == Activity.RESULT_OK) {
                    uploadAvatar(data?.data)
                }
            }
        })
        if (avatarUrl != null) {
            options.add(MenuOption(R.string.remove_photo, R.drawable.ic_cancel) {
                // A blank url makes updateAvatar show the placeholder, and no server call is made
                // here.
                updateAvatar("")
                onChooseComplete()
            })
        }
        val adapter = AvatarOptionsAdapter(options)

        // Rows and options share one order, so the clicked index picks the option to run, and
        // onChooseComplete runs whenever the dialog closes, picks included.
        MaterialAlertDialogBuilder(activity).setTitleRes(R.string.compose_screen_pick_source)
                .setAdapter(adapter, DialogInterface.OnClickListener { _, which ->
                    adapter.getItem(which).optionAction()
                })
                .setOnDismissListener(DialogInterface.OnDismissListener { onChooseComplete() })
                .show()
    }

}
