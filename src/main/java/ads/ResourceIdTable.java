/*
 * Holds six resource identifiers in a public, mutable static array: a drawable, a layout and four
 * strings.
 */
package ads;

import flipboard.core.R;

public class ResourceIdTable {

    public static int[] resourceIds = {
            R.drawable.search_result_fl_icon,
            R.layout.confirm_email_view,
            R.string.hs__csat_additonal_feedback_message,
            R.string.hs__csat_dislike_message,
            R.string.hs__csat_like_message,
            R.string.hs__csat_message
    };
}
