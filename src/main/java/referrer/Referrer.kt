package referrer

import android.net.Uri
import com.flipboard.data.models.ValidItem
import flipboard.service.FlipboardManager

/**
 * The referrer a page opened from [item] is told (Intent.EXTRA_REFERRER): this app, as an
 * "android-app://<package>" address.
 */
fun getReferrer(item: ValidItem<*>): Uri =
    Uri.parse("android-app://" + FlipboardManager.instance.appContext.packageName)
