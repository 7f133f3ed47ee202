/*
 * Builds and dispatches share content for a feed item. shareItem runs an Rx chain over one
 * SharePackage: shortenLinks fills in short links on an IO thread, buildShareText composes its
 * text, and then, on the main thread, the target package of the intent picks shareViaSms,
 * shareViaWhatsApp or fillShareIntent before a usage event is submitted. Every step mutates the
 * same SharePackage instance, so later steps read what earlier ones wrote. fillShareIntent ignores
 * the package text and builds its own subject and body from the item, adding an HTML footer for
 * mail targets.
 */
package share;

import util.Artists;
import utils.MathUtils;
import utils.StringFormat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.text.HtmlCompat;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.model.FeedItem;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLMultipleLinkResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.service.AppSettings;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.sharepackages.SharePackage;
import flipboard.toolbox.usage.UsageEvent;

import java.util.Locale;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import ui.ViewUtils;

import io.reactivex.rxjava3.schedulers.Schedulers;

import usage.UsageEventFactory;

public final class ShareUtils {

    /**
     * Picks a localized template by checking, in order: a non-private magazine, a topic, a
     * non-private generic section, a section item, and finally a plain story. The first three need
     * a non-null sectionUrl, and section is only dereferenced after that check, so a null section
     * is tolerated only when sectionUrl is null. An empty shortURL falls back to the item's source
     * URL.
     */
    static String buildShareText(FlipboardActivity activity, Section section, FeedItem item, String shortURL, String sectionUrl, boolean hasImage) {
        if (TextUtils.isEmpty(shortURL)) {
            shortURL = item.getSourceURL();
        }
        // True only when no image accompanies the share and a title exists; in that case the
        // "with_title" template variants are used and the title is passed as their first argument.
        boolean imageSent = !hasImage && item.getTitle() != null;
        if (sectionUrl != null && section.isMagazine() && !section.isPrivate()) {
            return imageSent ?
                    StringFormat.format(
                            activity.getString(R.string.share_package_story_magazine_with_title),
                            item.getTitle(), shortURL, section.getTitle(), sectionUrl) :
                    StringFormat.format(
                            activity.getString(R.string.share_package_story_magazine),
                            shortURL, section.getTitle(), sectionUrl);
        } else if (sectionUrl != null && section.isTopic()) {
            return imageSent ?
                    StringFormat.format(
                            activity.getString(R.string.share_package_story_topic_with_title),
                            item.getTitle(), shortURL, section.getTitle(), sectionUrl) :
                    StringFormat.format(
                            activity.getString(R.string.share_package_story_topic),
                            shortURL, section.getTitle(), sectionUrl);
        } else if (sectionUrl != null && section.isGenericSection() && !section.isPrivate()) {
            return imageSent ?
                    StringFormat.format(
                            activity.getString(R.string.share_package_story_generic_with_title),
                            item.getTitle(), shortURL, section.getTitle(), sectionUrl) :
                    StringFormat.format(
                            activity.getString(R.string.share_package_story_generic),
                            shortURL, section.getTitle(), sectionUrl);
        } else if (item.isSection()) {
            // A nested section's feed type takes precedence over the item's own, so the checkout
            // line matches the shared section.
            String feedType = item.getSection() != null ? item.getSection().getFeedType() : item.getFeedType();
            String title = item.getTitle() != null ? item.getTitle() : "";
            // An empty author makes buildShareBody skip the author line entirely.
            String author = "";
            String sourceURL = item.getSourceURL();
            return buildShareBody(activity, feedType, title, author, sourceURL, "\n");
        } else {
            return imageSent ?
                    StringFormat.format(
                            activity.getString(R.string.share_package_story_no_section_with_title),
                            item.getTitle(), shortURL) :
                    StringFormat.format(
                            activity.getString(R.string.share_package_story_no_section),
                            shortURL);
        }
    }

    /**
     * Joins an optional "check out" line, the title and the author, each followed by delim, and
     * ends with the URL. For example, type "topic", title "Space", author "", URL "u" and delim
     * "\n" give the topic string, then "\n\n", then "Space\n", then "u".
     */
    private static String buildShareBody(Activity activity, String type, String title, String author, String sourceURL, String delim) {
        String checkoutText = "";
        int checkoutStringResId = 0;
        // A null or empty type skips the switch, because a switch on a null String would throw. An
        // unlisted type leaves the resource id at 0, so no checkout line is added.
        if (!TextUtils.isEmpty(type)) {
            switch (type) {
                case "magazine":
                    checkoutStringResId = R.string.check_out_magazine;
                    break;
                case "bundle":
                    checkoutStringResId = R.string.check_out_package;
                    break;
                case "profile":
                    checkoutStringResId = R.string.check_out_profile;
                    break;
                case "topic":
                    checkoutStringResId = R.string.check_out_topic;
                    break;
            }
        }
        if (checkoutStringResId != 0) {
            checkoutText += activity.getString(checkoutStringResId) + delim + delim;
        }
        String shareText = checkoutText;
        if (!TextUtils.isEmpty(title)) {
            shareText += title + delim;
        }
        if (!TextUtils.isEmpty(author)) {
            shareText += author + delim;
        }
        shareText += sourceURL;
        return shareText;
    }

    /**
     * Returns a cold Observable, so nothing is shortened or sent until the caller subscribes. The
     * intent must carry a component, because its package name selects the share path.
     */
    public static Observable<?> shareItem(final FlipboardActivity activity, final Section section, final FeedItem item, final Intent intent, final String navFrom, final boolean promoted) {
        // first get shortened links, and fill the SharePackage.
        final SharePackage sharePackage = new SharePackage();
        // The id and sourceURL must be set before shortening, because shortenItemUrl reads
        // sourceURL from this package.
        sharePackage.id = item.getIdString();
        sharePackage.sourceURL = item.getSourceURL();

        // Shortening and text building run on the IO scheduler. The switch to the main thread
        // afterwards is needed because the share paths start activities and may show a toast.
        return Observable.just(sharePackage).observeOn(Schedulers.io())
                .flatMap(ShareUtils.shortenLinks(activity, section, item))
                .doOnNext(new Consumer<SharePackage>() {
                    @Override
                    public void accept(final SharePackage sharePackage) {
                        // The text variant depends on whether an image URI was attached to the
                        // package.
                        boolean hasImage = sharePackage.imageUri != null;
                        sharePackage.text = buildShareText(activity, section, item, sharePackage.shortURL, sharePackage.sectionUrl, hasImage);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<SharePackage>() {
                    @Override
                    public void accept(final SharePackage sharePackage) {
                        // Several package names listed below share the SMS path. Any other package
                        // goes through fillShareIntent, which reuses the caller's intent.
                        String componentName = intent.getComponent().getPackageName();
                        switch (componentName) {
                            case "com.android.mms":
                            case "com.google.android.apps.messaging":
                            case "com.google.android.talk":
                                shareViaSms(activity, sharePackage, componentName);
                                break;
                            case "com.whatsapp":
                                shareViaWhatsApp(activity, sharePackage);
                                break;
                            default:
                                fillShareIntent(intent, sharePackage, activity, item);
                                break;
                        }

                        // The category follows whether the item is a section. The event is built
                        // only after the share intent has been started.
                        UsageEvent event = UsageEventFactory.create(item.isSection() ? UsageEvent.EventCategory.section : UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, componentName, -1);
                        // For section items, the remote id of the nested section is recorded as
                        // the method.
                        if (item.isSection() && item.getSection() != null) {
                            event.set(UsageEvent.CommonEventData.method, item.getSection().getRemoteid());
                        }
                        // A promotion flag from either the caller or the item marks the event as
                        // promoted.
                        if (promoted || item.isPromoted()) {
                            event.set(UsageEvent.CommonEventData.promoted, true);
                        }
                        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
                        event.submit(true);
                    }
                });
    }

    /**
     * Asks the link service for a permalink of the section, writes it into sectionUrl of the
     * shared package, and emits that same package.
     */
    static Observable<SharePackage> shortenSectionUrl(Section section, final SharePackage sharePackage) {
        return FlipboardManager.requireInstance().getUserService().getLinkService().shortenSection(section.getRemoteId(), section.getTitle(), section.getImageURL(), null, null).subscribeOn(Schedulers.io()).map(new Function<ShortenSectionResponse, SharePackage>() {
            @Override
            public SharePackage apply(ShortenSectionResponse shortenSectionResponse) {
                sharePackage.sectionUrl = shortenSectionResponse.getPermalink();
                return sharePackage;
            }
        });
    }

    /**
     * Non-section items use the article endpoint, which gives both a short URL and a short preview
     * URL. Section items use the generic shortener, which fills only shortURL.
     */
    static Observable<SharePackage> shortenItemUrl(FlipboardActivity activity, final SharePackage sharePackage, FeedItem item) {
        if (!item.isSection()) {
            return FlipboardManager.requireInstance().getUserService().shortenArticle(activity, null, sharePackage.sourceURL, item.getId()).map(new Function<ShortenURLMultipleLinkResponse, SharePackage>() {
                @Override
                public SharePackage apply(ShortenURLMultipleLinkResponse shortenURLResponse) {
                    sharePackage.shortURL = shortenURLResponse.getShortUrl();
                    sharePackage.shortFlipboardPreviewUrl = shortenURLResponse.getShortUrlWithItem();
                    return sharePackage;
                }
            });
        } else {
            return FlipboardManager.requireInstance().getUserService().shortenUrl(activity, null, sharePackage.sourceURL, null).map(new Function<ShortenURLResponse, SharePackage>() {
                @Override
                public SharePackage apply(ShortenURLResponse shortenURLResponse) {
                    sharePackage.shortURL = shortenURLResponse.getResult();
                    return sharePackage;
                }
            });
        }
    }

    /**
     * Builds the subject and body directly on the caller's intent and starts it. Target apps whose
     * component string contains "mail" receive an HTML body with an excerpt, links and a download
     * footer; all others receive plain text.
     */
    static void fillShareIntent(Intent intent, SharePackage sharePackage, final FlipboardActivity activity, FeedItem item) {
        // fill missing information
        String bodyLinkURL = sharePackage.shortURL;
        // When shortening failed or was skipped, the body falls back to the item's source URL.
        if (bodyLinkURL == null) {
            bodyLinkURL = item.getSourceURL();
        }

        // This may be null when only the generic shortener ran, and it is then formatted as "null"
        // into the email's preview link.
        String previewURL = sharePackage.shortFlipboardPreviewUrl;

        // Opens the target as its own document task instead of stacking it in the current task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        boolean isSMSEmail = false;

        // This stays unbounded unless the mail branch lowers it to 300.
        int maxTextLength = Integer.MAX_VALUE;
        String extraText = null;
        String extraSubject = null;
        String title = null;

        if (item.isStatus()) {
            String tweetString;
            String tweetFormat = activity.getString(R.string.tweet_by_name_on_service_format);
            String name = item.getAuthorDisplayName();

            // The service name is capitalized for display, and the comparison ignores case, so
            // both spellings match. Both branches use the same format and differ only in the label
            // passed to it.
            String service = MathUtils.capitalize(item.getService());
            if ("twitter".equalsIgnoreCase(service)) {
                tweetString = activity.getString(R.string.tweet);
                extraSubject = StringFormat.format(tweetFormat, tweetString, name, service);
            } else {
                tweetString = activity.getString(R.string.status_update);
                extraSubject = StringFormat.format(tweetFormat, tweetString, name, service);
            }
        } else {
            // A null title becomes "", so the "%s: %s" subjects still format and buildShareBody
            // skips the title line.
            title = item.getTitle();
            if (title == null) {
                title = "";
            }

            if (item.isPost()) {
                extraSubject = StringFormat.format("%s: %s", activity.getString(R.string.article), title);
            } else if (item.isVideo()) {
                extraSubject = StringFormat.format("%s: %s", activity.getString(R.string.video), title);
            } else if (item.isImage()) {
                extraSubject = StringFormat.format("%s: %s", activity.getString(R.string.picture), title);
            } else if (item.isAlbum()) {
                extraSubject = StringFormat.format("%s: %s", activity.getString(R.string.album), title);
            } else if (item.isAudio()) {
                extraSubject = StringFormat.format("%s: %s", activity.getString(R.string.audio), title);
            } else if (item.isSection()) {
                extraSubject = StringFormat.format(activity.getString(R.string.you_might_like_section_on_flipboard_format), title);
            }
        }

        if (extraSubject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, extraSubject);
        }

        // go through known apps that have their own custom tweakings
        String componentString = intent.getComponent().toString();
        // Locale.US keeps the lowercase conversion from depending on the device locale, so
        // substring checks such as "mail" match the same way everywhere.
        String componentStringLower = componentString.toLowerCase(Locale.US);

        // Email
        if (componentStringLower.contains("mail")) {
            // Any component string containing "mail" is handled as email: HTML body, a 300
            // character excerpt limit, and the download footer.
            isSMSEmail = true;
            maxTextLength = 300;

            // put relevant brief text in the body instead
            extraText = item.getStrippedExcerptText();
            if (!TextUtils.isEmpty(extraText)) {
                intent.setType("text/html");

                // Remove soft hyphens
                extraText = extraText.replaceAll(String.valueOf('\u00AD'), "");
                // The cut keeps the result at exactly maxTextLength. For example, a 450 character
                // excerpt becomes its first 297 characters plus "...", 300 in total.
                if (extraText.length() > maxTextLength) {
                    extraText = StringFormat.format("%s...", extraText.substring(0, maxTextLength - 3));
                }
            } else {
                // An empty excerpt becomes null, which sends the mail down the link-only branch
                // below.
                extraText = null;
            }
        } else {
            // put relevant brief text in the body instead
            if (item.isStatus()) {
                // Status items share their body text, while other items share their title.
                extraText = item.getPlainText();
            } else {
                extraText = item.getTitle();
            }

            // Applies only to a messaging app whose component contains this substring, and only
            // when the text is the item title and a subject exists.
            if (componentStringLower.contains("samsung.android.messaging") && extraSubject != null && extraText != null && extraText.equals(item.getTitle())) {
                // This app joins subject and text, so drop text the subject already contains
                if (extraSubject.contains(extraText)) {
                    extraText = null;
                }
            }
            // Plain text type is set for every non-mail target, so a later image stream is
            // attached only for mail.
            intent.setType("text/plain");
        }

        String feedType;
        if (item.isSection() && item.getSection() != null) {
            feedType = item.getSection().getFeedType();
        } else {
            feedType = item.getFeedType();
        }

        // Defaults to the bare link, which is what a non-mail target with no text receives.
        String shareText = bodyLinkURL;
        if (TextUtils.isEmpty(extraText)) {
            // There's no text to share; email still gets a link.
            if (isSMSEmail) {
                if (item.isSection()) {
                    // include section url
                    shareText = buildShareBody(activity, feedType, title, item.getDescription(), bodyLinkURL, "<br />");
                } else {
                    shareText = StringFormat.format("<a href=%s>%s</a>", bodyLinkURL, bodyLinkURL);
                }
            }
        } else if (Artists.findLinks(extraText, 0).isEmpty()) {
            // The text has no link of its own, so add the item link.
            if (isSMSEmail) {
                if (item.isSection()) {
                    // include section url
                    shareText = buildShareBody(activity, feedType, title, item.getDescription(), bodyLinkURL, "<br />");
                } else {
                    String viewFlipboardTeleText = activity.getString(R.string.view_article_flipboard);
                    String viewFlipboardRichText = activity.getString(R.string.view_article_more_flipboard);
                    shareText = StringFormat.format("%s<br/><br/>%s<br/><a href=%s>%s</a><br/><br/>%s<br/><a href=%s>%s</a>",
                            extraText, viewFlipboardTeleText, bodyLinkURL, bodyLinkURL, viewFlipboardRichText, previewURL, previewURL);
                }
            } else {
                // Plain-text targets get the text, a blank line, then the link.
                shareText = StringFormat.format("%s\n\n%s", extraText, bodyLinkURL);
            }
        } else {
            // The text already contains a link, so it is sent unchanged and no item link is
            // appended.
            shareText = extraText;
        }

        // Only the mail path gets the footer and an image stream. Its setType to image/jpeg
        // replaces the text/html type set earlier.
        if (isSMSEmail) {
            String appDownloadUrl;
            // Bundles, other sections and single items each use a different download URL.
            if ("bundle".equals(feedType)) {
                appDownloadUrl = AppSettings.get().getAppDownloadUrlForSharePackage();
            } else if (item.isSection()) {
                appDownloadUrl = AppSettings.get().getAppDownloadUrlForShareMagazine();
            } else {
                appDownloadUrl = AppSettings.get().getAppDownloadUrlForShareItem();
            }

            String appDownloadFooter = StringFormat.format(activity.getString(R.string.share_email_body_footer), appDownloadUrl) + "<br />" + appDownloadUrl;
            // The HTML is converted to a Spanned with flag 0, the legacy parsing mode, so mail
            // apps receive styled text with working links.
            intent.putExtra(Intent.EXTRA_TEXT, HtmlCompat.fromHtml(StringFormat.format("%s<br/><br/>%s", shareText, appDownloadFooter), 0));
            if (sharePackage.imageUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
                intent.setType("image/jpeg");
            }
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
        }
        activity.startActivity(intent);
    }

    /**
     * Sends the prebuilt package text. When componentName is null, the intent is left open to any
     * handler for ACTION_SEND.
     */
    static void shareViaSms(Activity activity, SharePackage sharePackage, String componentName) {
        Intent sms = new Intent(Intent.ACTION_SEND);
        if (componentName != null) {
            sms.setPackage(componentName);
        }
        // The same text goes into "sms_body" and EXTRA_TEXT so that messaging apps reading either
        // key get the body.
        sms.putExtra("sms_body", sharePackage.text);
        sms.putExtra(Intent.EXTRA_TEXT, sharePackage.text);
        if (sharePackage.imageUri != null) {
            sms.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
            sms.setType("image/jpeg");
        } else {
            sms.setType("text/plain");
        }
        // Grants read access to the image URI so that the receiving app can open the attached
        // stream.
        sms.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(sms);
    }

    /**
     * Targets only the com.whatsapp package, with the prebuilt package text and an optional JPEG
     * stream.
     */
    static void shareViaWhatsApp(Activity activity, SharePackage sharePackage) {
        Intent whatsapp = new Intent();
        whatsapp.setAction("android.intent.action.SEND");
        whatsapp.setPackage("com.whatsapp");
        whatsapp.putExtra(Intent.EXTRA_TEXT, sharePackage.text);
        if (sharePackage.imageUri != null) {
            whatsapp.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
            whatsapp.setType("image/jpeg");
        } else {
            whatsapp.setType("text/plain");
        }
        whatsapp.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(whatsapp);
        } catch (ActivityNotFoundException ex) {
            // A missing target app ends in a toast instead of an uncaught
            // ActivityNotFoundException.
            ViewUtils.showToast(activity, "WhatsApp is not installed.");
        }
    }

    /**
     * Section items use their source URL as the short link without any network call. With no
     * section, only the item URL is shortened. Otherwise the section and item shortenings are
     * merged, both writing into the same package, and takeLast(1) emits that package once after
     * both complete.
     */
    public static Function<SharePackage, Observable<SharePackage>> shortenLinks(final FlipboardActivity activity, final Section section, final FeedItem item) {
        return new Function<SharePackage, Observable<SharePackage>>() {
            @Override
            public Observable<SharePackage> apply(final SharePackage sharePackage) {
                // Turns any shortening failure into an emission of the unchanged package, so
                // sharing still proceeds and buildShareText falls back to the source URL.
                final Function<Throwable, SharePackage> errorHandler = new Function<Throwable, SharePackage>() {
                    @Override
                    public SharePackage apply(Throwable throwable) {
                        return sharePackage;
                    }
                };

                if (item.isSection()) {
                    // Section items skip shortening, and their source URL is used directly as the
                    // link.
                    sharePackage.shortURL = sharePackage.sourceURL;
                    return Observable.just(sharePackage);
                } else if (section == null) {
                    // only the story url needs shortening
                    return ShareUtils.shortenItemUrl(activity, sharePackage, item).onErrorReturn(errorHandler);
                } else {
                    // call both the shorten url and shorten section api
                    return Observable.merge(
                            ShareUtils.shortenSectionUrl(section, sharePackage)
                                    .onErrorReturn(errorHandler),
                            ShareUtils.shortenItemUrl(activity, sharePackage, item)
                                    .onErrorReturn(errorHandler))
                            .takeLast(1);
                }
            }
        };
    }
}
