/*
 * Declares the activity-level component as an abstract class whose generated subclass supplies the
 * bodies. It also carries two entry points, so the same object gives view model factories and
 * fragment component builders. Each activity casts its generated component to this type and calls
 * its own inject method once.
 */
package app.di;

import com.flipboard.branch.BranchLaunchActivity;
import com.flipboard.composeBridge.ComposeBridgeActivity;

import components.FragmentComponentBuilder;
import dagger.hilt.internal.GeneratedComponent;
import flipboard.activities.AccountLoginActivity;
import flipboard.activities.DetailActivity;
import flipboard.activities.EntryActivity;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.FlipboardLocalTvActivity;
import flipboard.activities.RecommendedFollowActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.TopicPickerActivity;
import flipboard.jira.ReportIssueActivity;
import viewmodelfactory.DefaultViewModelFactories;

/**
 * The component of one activity instance: it injects the activity's fields, gives its view model
 * factory, and builds its fragments' components. An activity injects itself in onCreate, before
 * super.onCreate: {@code ((ActivityComponent) generatedComponent()).injectXActivity(this)}.
 */
public abstract class ActivityComponent implements dagger.hilt.android.components.ActivityComponent,
        GeneratedComponent, DefaultViewModelFactories.ActivityEntryPoint, FragmentComponentBuilder.EntryPoint {

    /**
     * Dagger fills only the fields visible from the declared parameter type, so each activity
     * class needs its own method rather than one taking a shared base class.
     */
    public abstract void injectDetailActivity(DetailActivity detailActivity);

    public abstract void injectBranchLaunchActivity(BranchLaunchActivity branchLaunchActivity);

    public abstract void injectTopicPickerActivity(TopicPickerActivity topicPickerActivity);

    public abstract void injectFirstLaunchCoverActivity(FirstLaunchCoverActivity firstLaunchCoverActivity);

    public abstract void injectReportIssueActivity(ReportIssueActivity reportIssueActivity);

    public abstract void injectSectionActivity(SectionActivity sectionActivity);

    public abstract void injectFlipboardLocalTvActivity(FlipboardLocalTvActivity flipboardLocalTvActivity);

    public abstract void injectEntryActivity(EntryActivity entryActivity);

    public abstract void injectAccountLoginActivity(AccountLoginActivity accountLoginActivity);

    public abstract void injectRecommendedFollowActivity(RecommendedFollowActivity recommendedFollowActivity);

    /**
     * The bridge activity follows the same pattern: an activity that needs injection needs a
     * method here.
     */
    public abstract void injectComposeBridgeActivity(ComposeBridgeActivity composeBridgeActivity);
}
