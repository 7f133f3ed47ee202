package ads;

import flipboard.core.AppResources;

public class ResourceIdTable {

    /**
     * Resource ids kept together in one static array; the entries are resource references, so
     * their values come from the build.
     */
    public static int[] resourceIds = {
            AppResources.drawable.search_result_fl_icon,
            AppResources.layout.confirm_email_view,
            AppResources.string.hs__csat_additonal_feedback_message,
            AppResources.string.hs__csat_dislike_message,
            AppResources.string.hs__csat_like_message,
            AppResources.string.hs__csat_message
    };
}
