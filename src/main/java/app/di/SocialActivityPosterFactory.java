package app.di;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Refetches the social activity (likes, comments) of an item after it changed.
 */
public final class SocialActivityPosterFactory {
    private SocialActivityPosterFactory() {
    }

    public static Function2<String, String, Unit> provideSocialActivityPoster() {
        return AppModule.INSTANCE.provideSocialActivityPoster();
    }
}
