package visibility

import android.view.View
import flipboard.core.R

/**
 * The view is on screen for the user (its page is the one shown): setting it tells the views
 * within ([ViewVisibility.setVisible]), e.g. the ads whose sessions run while they are seen.
 */
var View.active: Boolean
    get() = getTag(R.id.view_active) as? Boolean ?: false
    set(value) {
        setTag(R.id.view_active, value)
        ViewVisibility.setVisible(this, value)
    }
