/*
 * Static setters that hand BranchLaunchActivity its Branch provider and helper by writing its
 * fields directly; the private constructor keeps anyone from instantiating the class.
 */
package com.flipboard.branch;

/**
 * Sets the injected fields of BranchLaunchActivity.
 */
public final class BranchLaunchActivityInjector {
    private BranchLaunchActivityInjector() {
    }

    public static void injectBranchProvider(BranchLaunchActivity instance, BranchProvider branchProvider) {
        instance.branchProvider = branchProvider;
    }

    public static void injectBranchHelper(BranchLaunchActivity instance, BranchHelper branchHelper) {
        instance.branchHelper = branchHelper;
    }
}
