package flipboard.activities;

import com.flipboard.branch.BranchProvider;

/**
 * The account login screen's view model (its key is AccountLoginActivity$a), which reads the
 * Branch referral.
 */
public final class AccountLoginModelFactory {
    private AccountLoginModelFactory() {
    }

    public static AccountLoginActivity.a newInstance(BranchProvider branchProvider) {
        return new AccountLoginActivity.a(branchProvider);
    }
}
