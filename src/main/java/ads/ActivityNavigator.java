/*
 * Builds and starts the app's navigation intents through static helpers. Many helpers branch on
 * the FlipboardManager singleton's phone or tablet check: phones go to HomeCarouselActivity with a
 * target action, and other devices go to TabletTocActivity or a section link. Nearly all helpers
 * pass a nav-from value through to the target screen. The detail-screen helpers share
 * createDetailIntentWithOptions, which openAdDetail and openFeedItem build on. The for-result feed
 * item launch runs markItemRead before it starts the activity.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import flipboard.activities.DetailActivity;
import flipboard.activities.FirstLaunchCategoryPickerActivity;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.ServiceListActivity;
import flipboard.core.R;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.section.SectionLinkNavigator;
import flipboard.home.TabletTocActivity;
import flipboard.model.Ad;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.model.SectionListItem;
import flipboard.service.FeedItemNavigator;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import usage.UsageEventFactory;

public class ActivityNavigator {

    /**
     * Returns the intent without starting it. On a tablet it targets the category picker, and on
     * other devices the cover screen. NEW_TASK lets the caller start it from a non-Activity
     * context. CLEAR_TOP drops any activities above an existing instance in the task.
     */
    public static Intent createFirstLaunchIntent(Context context, String navFrom) {
        Intent intent;
        FlipboardManager flipboardManager = FlipboardManager.requireInstance();
        if (flipboardManager.isTablet()) {
            intent = new Intent(context, FirstLaunchCategoryPickerActivity.class);
        } else {
            intent = new Intent(context, FirstLaunchCoverActivity.class);
        }

        // Only null is skipped here, so an empty navFrom is still stored. The detail helpers below
        // skip empty strings as well.
        if (navFrom != null) {
            intent.putExtra("flipboard_nav_from", navFrom);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Same as the options variant with the social card flag off.
     */
    public static Intent createDetailIntent(@NonNull Context context, @Nullable String itemId,
                                            @Nullable String sectionId, @Nullable String navFrom) {
        return createDetailIntentWithOptions(context, itemId, sectionId, navFrom, false);
    }

    /**
     * Each string extra is added only when it is non-empty, so for null or "" the receiver finds
     * no extra at all. The social card flag is written only when true and never as false.
     */
    public static Intent createDetailIntentWithOptions(@NonNull Context context, @Nullable String itemId,
                                                       @Nullable String sectionId, @Nullable String navFrom,
                                                       boolean openSocialCard) {
        Intent intent = new Intent(context, DetailActivity.class);

        if (!TextUtils.isEmpty(sectionId)) {
            intent.putExtra("extra_section_id", sectionId);
        }
        if (!TextUtils.isEmpty(itemId)) {
            intent.putExtra("extra_current_item", itemId);
        }
        if (!TextUtils.isEmpty(navFrom)) {
            intent.putExtra("flipboard_nav_from", navFrom);
        }
        if (openSocialCard) {
            intent.putExtra("extra_open_social_card", true);
        }
        return intent;
    }

    /**
     * Branches on isPhone rather than isTablet, so any device that is not a phone takes the
     * table-of-contents path.
     */
    public static void openProfile(@NonNull Context context, @Nullable String navFromValue) {
        if (FlipboardManager.requireInstance().isPhone()) {
            context.startActivity(HomeCarouselActivity.createIntent(context, navFromValue,
                    new HomeCarouselActivity.TargetAction.HomeTabAction()));
        } else {
            Intent intent = TabletTocActivity.Companion.createIntent(context, navFromValue,
                    TabletTocActivity.OpenAction.OPEN_PROFILE);
            // CLEAR_TOP brings an existing TabletTocActivity forward by finishing the activities
            // above it, rather than stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * On phones, customFeeds selects which sub-tab the carousel opens. On other devices the flag
     * is ignored and the tiles page always opens.
     */
    public static void openFollowingOrCustomFeeds(@NonNull Activity activity, boolean customFeeds,
                                                  @Nullable String navFromValue) {
        if (FlipboardManager.requireInstance().isPhone()) {
            String subTabId = customFeeds ? "tab_custom_feeds" : "tab_following";
            activity.startActivity(HomeCarouselActivity.createIntent(activity, navFromValue,
                    new HomeCarouselActivity.TargetAction.SubTabIdAction(subTabId)));
        } else {
            Intent intent = TabletTocActivity.Companion.createIntent(activity, navFromValue,
                    TabletTocActivity.OpenAction.OPEN_TILES_PAGE);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
    }

    /**
     * The opened event is reported for every item. Only readable items that are still unread get
     * marked read, so a repeated open does not mark the item again.
     */
    private static void markItemRead(FeedItem item, Section section) {
        FeedItemNavigator.onItemOpened(section, item);

        if (item.getCanRead() && !item.isRead()) {
            FlipboardManager.requireInstance().markItemRead(section, item);
            FlipboardManager.requireInstance().markItemRead(section, null);
        }
    }

    /**
     * The list screen is keyed by the service's account id plus the caller's page key. Key and
     * title may be null and are then stored as null extras.
     */
    public static void openServiceList(@NonNull Context context, @NonNull ConfigService service,
                                       String key, String title) {
        Intent intent = new Intent(context, ServiceListActivity.class);
        intent.putExtra("key_account_id", service.id);
        intent.putExtra("key_pagekey", key);
        intent.putExtra("key_title", title);
        context.startActivity(intent);
    }

    public static void openServiceSectionItem(@NonNull Context context, @NonNull ConfigService service,
                                              @NonNull SectionListItem item) {
        Intent intent = new Intent(context, ServiceListActivity.class);
        intent.putExtra("key_account_id", service.id);
        // The list item is passed as its toString() form, so the receiver must be able to rebuild
        // it from that string.
        intent.putExtra("key_section_list_item", item.toString());
        intent.putExtra("key_title", item.getTitle());
        context.startActivity(intent);
    }

    /** Starts GenericFragmentActivity for the given section */
    public static void openGenericWithSection(@NonNull Context context, @NonNull String sectionId, @Nullable String navFrom) {
        // The section id is added after createIntent builds its own extras.
        Intent intent = GenericFragmentActivity.createIntent(context, null, 16, navFrom);
        intent.putExtra("extra_section_id", sectionId);
        context.startActivity(intent);
    }

    /** Starts GenericFragmentActivity with the given title */
    public static void openGenericFragment(@NonNull Context context, @Nullable String title, @Nullable String navFrom) {
        context.startActivity(GenericFragmentActivity.createIntent(context, title, 12, navFrom));
    }

    /**
     * The URL travels as a separate extra next to the title and nav-from that createIntent stores.
     */
    public static void openGenericFragmentWithUrl(@NonNull Context context, @Nullable String title, @NonNull String url, @Nullable String navFrom) {
        Intent intent = GenericFragmentActivity.createIntent(context, title, 27, navFrom);
        intent.putExtra("extra_url", url);
        context.startActivity(intent);
    }

    /**
     * Both branches need a current user on the tablet path, because it reads that user's cover
     * stories section and opens it as a section link.
     */
    public static void openSectionPage(@NonNull Context context, @Nullable String navFrom) {
        if (FlipboardManager.requireInstance().isTablet()) {
            SectionLinkNavigator.forSection(FlipboardManager.requireInstance().getCurrentUser().getCoverStoriesSection())
                    .open(context, navFrom);
        } else {
            context.startActivity(HomeCarouselActivity.createIntent(context, navFrom,
                    new HomeCarouselActivity.TargetAction.CoverStoriesAction()));
        }
    }

    /**
     * Convenience overload that passes no options bundle.
     */
    public static void startFeedItemForResult(final Activity activity, final FeedItem item, final Section section,
                                              final Intent intent, final int requestCode) {
        startFeedItemForResultWithBundle(activity, item, section, intent, requestCode, null);
    }

    /**
     * Mutates the caller's intent before starting it. The read marking happens first, so it is
     * recorded even if the launch then fails.
     */
    public static void startFeedItemForResultWithBundle(final Activity activity, final FeedItem item,
                                                        final Section section, final Intent intent,
                                                        final int requestCode, final Bundle bundle) {
        markItemRead(item, section);
        // The section the item was opened from reaches the article view, followed or not.
        if (section != null) {
            intents.IntentExtras.putSection(intent, section);
        }
        // The launched_by_flipboard_activity extra is written only for a FlipboardActivity that is
        // not active. In every other case the intent carries no such extra.
        if (activity instanceof FlipboardActivity) {
            FlipboardActivity flipboardActivity = (FlipboardActivity) activity;
            if (!flipboardActivity.isActive()) {
                intent.putExtra("launched_by_flipboard_activity", false);
            }
        }
        activity.startActivityForResult(intent, requestCode, bundle);
    }

    /**
     * No item id is given, so the detail intent has no current-item extra. With a null section
     * there is no section id either. The ad must be non-null, since its id and type are read.
     */
    public static void openAdDetail(Context context, String detailOpenUrl, Ad ad, Section section) {
        Intent intent = createDetailIntent(context, null, section != null ?
                section.getRemoteId() : null, "advertisement");
        intent.putExtra("extra_item_promoted", true);
        intent.putExtra("extra_referring_ad_id", ad.ad_id);
        intent.putExtra("extra_referring_ad_type", UsageEventFactory.getAdType(ad));
        intent.putExtra("detail_open_url", detailOpenUrl);

        context.startActivity(intent);
    }

    public static void openLicenses(@NonNull Context context, @Nullable String navFrom) {
        context.startActivity(GenericFragmentActivity.createIntent(context,
                context.getString(R.string.open_source_licenses), 15, navFrom));
    }

    /**
     * Needs a current user, and compares that user's uid with userId. Your own likes use the
     * authenticated path. For another user the raw id is appended, so userId "42" gives
     * "flipboard/curator%2Flikes%2F42".
     */
    public static void openLikes(@NonNull Context context, @NonNull String userId, @Nullable String navFrom) {
        boolean myProfile = FlipboardManager.requireInstance().getCurrentUser().getUid().equals(userId);
        String section = myProfile ? "auth/flipboard/curator%2Flikes" : "flipboard/curator%2Flikes%2F" + userId;
        String title = context.getString(R.string.profile_metric_likes_plural);
        SectionLinkNavigator.forRemoteId(section, null, title, null, null).open(context, navFrom);
    }

    /**
     * Uses the section's own title and remote id. openContributors builds the same kind of intent
     * from a bare id with no title.
     */
    public static void openSectionGenericFragment(@NonNull Context context, @NonNull Section section,
                                                  @Nullable String navFrom) {
        Intent intent = GenericFragmentActivity.createIntent(context, section.getTitle(), 10, navFrom);
        intent.putExtra("extra_section_id", section.getRemoteId());
        context.startActivity(intent);
    }

    /** The user's magazines: their profile lists them. */
    public static void openMagazines(@NonNull Context context, @Nullable String navFrom) {
        openProfile(context, navFrom);
    }

    /** A magazine's contributors: its section's page of the generic screen (the magazine's details). */
    public static void openContributors(@NonNull Context context, @NonNull String sectionId, @Nullable String navFrom) {
        Intent intent = GenericFragmentActivity.createIntent(context, null, 10, navFrom);
        intent.putExtra("extra_section_id", sectionId);
        context.startActivity(intent);
    }

    /**
     * A dummy magazine has no feed to open, so it only gets a titled generic screen. A real one
     * opens as a section link built from its remote id, feed type, title, service and image.
     */
    public static void openMagazine(@NonNull Context context, @NonNull Magazine magazine,
                                    @Nullable String navFrom) {
        if (magazine.isDummyMagazine) {
            openGenericFragment(context, magazine.getTitle(), navFrom);
        } else {
            SectionLinkNavigator.forRemoteId(magazine.getRemoteid(), magazine.getFeedType(),
                    magazine.getTitle(), magazine.getService(), magazine.getImageURL()).open(context, navFrom);
        }
    }

    /**
     * Unlike openProfile, this branches on isTablet. The same subTabId reaches either target, and
     * null is passed on unchanged.
     */
    public static void openNotifications(@NonNull Context context,
                                         @Nullable String subTabId, @Nullable String navFrom) {
        Intent intent;
        if (FlipboardManager.requireInstance().isTablet()) {
            intent = TabletTocActivity.Companion.createIntent(context, navFrom,
                    TabletTocActivity.OpenAction.OPEN_NOTIFICATIONS, subTabId);
        } else {
            intent = HomeCarouselActivity.createIntent(context, navFrom,
                    new HomeCarouselActivity.TargetAction.SubTabAction(subTabId));
        }
        context.startActivity(intent);
    }

    public static void openLaunch(@NonNull Context context, @Nullable String navFrom) {
        Intent intent = LaunchActivity.createIntent(context, navFrom);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Reports the tap with no section. Unlike the for-result path, it does not mark the item read.
     */
    public static void openFeedItem(@NonNull Activity activity, @NonNull FeedItem item,
                                    @Nullable String navFrom) {
        FeedItemNavigator.Companion.onItemTapped(null, item);

        // A section item opens its first link only when the link list is non-empty. Otherwise it
        // falls through to the video check and then to the detail screen.
        if (item.isSection() && item.getSectionLinks() != null && item.getSectionLinks().size() > 0) {
            SectionLinkNavigator.create(item.getSectionLinks().get(0)).open(activity, navFrom);
        } else if (item.isVideo()) {
            VideoLauncher.startVideo(activity, null, null, null, item, item.getVideoUrl(), navFrom, true, false, null);
        } else {
            // Wraps the item in a new Section and registers it with the current user only when no
            // section with that remote id exists, so repeated opens do not add duplicates. The
            // detail intent always uses the new wrapper's remote id, which matches any section
            // that was found.
            Section s = new Section(item);
            Section section = FlipboardManager.requireInstance().getCurrentUser().findSection(s.getRemoteId());
            if (section == null) {
                FlipboardManager.requireInstance().getCurrentUser().addSection(s);
            }

            Intent intent = createDetailIntent(activity, item.getId(), s.getRemoteId(), navFrom);
            activity.startActivity(intent);
        }
    }

    /**
     * The user id goes in as an extra, next to the localized button label used as the title.
     */
    public static void openFindPeople(@NonNull Context context, @NonNull String userId,
                                      @Nullable String navFrom) {
        Intent intent = GenericFragmentActivity.createIntent(context,
                context.getString(R.string.find_people_to_follow_button), 5, navFrom);
        intent.putExtra("extra_user_id", userId);
        context.startActivity(intent);
    }
}
