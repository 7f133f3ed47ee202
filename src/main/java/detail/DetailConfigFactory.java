package detail;

import ads.AdsRepository;

/**
 * The repository of the article view's banner ads (what to ask for, when to refresh), which the
 * detail activity is given.
 */
public final class DetailConfigFactory {
    private DetailConfigFactory() {
    }

    public static AdsRepository provideDetailConfig() {
        return new AdsRepository();
    }
}
