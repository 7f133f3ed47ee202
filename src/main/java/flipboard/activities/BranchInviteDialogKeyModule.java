package flipboard.activities;

/**
 * Puts BranchInviteDialog among the view models that the view model component creates.
 * True: the component creates it, with no assisted arguments.
 */
public final class BranchInviteDialogKeyModule {
    private BranchInviteDialogKeyModule() {
    }

    public static boolean provide() {
        return true;
    }
}
