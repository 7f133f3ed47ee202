package app.di;

import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import kotlin.jvm.functions.Function1;

/**
 * The current user's profile image on a service (by service id), read on each call: the URL of
 * their account's image, or "" when they have no account there or it has no image.
 */
public final class ProfileImageUrlFactory {
    private ProfileImageUrlFactory() {
    }

    public static Function1<String, String> provideProfileImageUrl() {
        return service -> {
            Account account = FlipboardManager.getInstance().getCurrentUser().findAccount(service);
            String image = account == null ? null : account.getProfileImage();
            return image == null ? "" : image;
        };
    }
}
