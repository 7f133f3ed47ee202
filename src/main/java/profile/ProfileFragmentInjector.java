package profile;

import flipboard.service.FlipboardManager;

/**
 * Sets the injected fields of ProfileFragment.
 */
public final class ProfileFragmentInjector {
    private ProfileFragmentInjector() {
    }

    public static void injectFlipboardManager(ProfileFragment instance, FlipboardManager flipboardManager) {
        instance.flipboardManager = flipboardManager;
    }
}
