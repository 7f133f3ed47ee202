package flipboard.activities;

/**
 * Puts the account login screen's view model among the view models that the view model component creates.
 * True: the component creates it, with no assisted arguments.
 */
public final class AccountLoginModelKeyModule {
    private AccountLoginModelKeyModule() {
    }

    public static boolean provide() {
        return true;
    }
}
