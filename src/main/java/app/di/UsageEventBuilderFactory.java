package app.di;

import flipboard.toolbox.usage.UsageEvent;
import kotlin.jvm.functions.Function4;

/**
 * Builds the usage event of an item of a section (null when the section has no such item).
 */
public final class UsageEventBuilderFactory {
    private UsageEventBuilderFactory() {
    }

    public static Function4<UsageEvent.EventCategory, UsageEvent.EventAction, String, String, UsageEvent> provideUsageEventBuilder() {
        return AppModule.INSTANCE.provideUsageEventBuilder();
    }
}
