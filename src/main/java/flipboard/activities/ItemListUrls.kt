package flipboard.activities

import ads.ActivityNavigator
import ads.ItemListUtils
import android.content.Context

/** Opens [url] in the app's own web page screen, untitled; [navFrom] says where from. */
fun ItemListUtils.openUrl(context: Context, url: String, navFrom: String?) {
    ActivityNavigator.openGenericFragmentWithUrl(context, null, url, navFrom)
}
