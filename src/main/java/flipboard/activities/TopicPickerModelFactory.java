/*
 * Builds the topic picker's view model around the given branch provider; the private constructor
 * allows static use only.
 */
package flipboard.activities;

import com.flipboard.branch.BranchProvider;

public final class TopicPickerModelFactory {
    private TopicPickerModelFactory() {
    }

    public static TopicPickerActivity.TopicPickerViewModel newInstance(BranchProvider branchProvider) {
        return new TopicPickerActivity.TopicPickerViewModel(branchProvider);
    }
}
