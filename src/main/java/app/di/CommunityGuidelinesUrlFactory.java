/*
 * Passes on AppModule's community guidelines URL as a function that callers invoke to get it.
 */
package app.di;

import kotlin.jvm.functions.Function0;

public final class CommunityGuidelinesUrlFactory {
    private CommunityGuidelinesUrlFactory() {
    }

    public static Function0<String> provideCommunityGuidelinesUrl() {
        return AppModule.INSTANCE.provideCommunityGuidelinesUrl();
    }
}
