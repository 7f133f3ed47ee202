package app.di;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function5;

/**
 * Shows the prompt asking the user to confirm their email before an action.
 */
public final class FeedbackSenderFactory {
    private FeedbackSenderFactory() {
    }

    public static Function5<Context, String, String, String, String, Unit> provideFeedbackSender() {
        return AppModule.INSTANCE.provideFeedbackSender();
    }
}
