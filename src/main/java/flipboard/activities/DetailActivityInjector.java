/*
 * Writes the supplied ads repository straight into DetailActivity's adsRepository field; the class
 * only offers this static setter.
 */
package flipboard.activities;

import ads.AdsRepository;

/**
 * Sets the injected fields of DetailActivity.
 */
public final class DetailActivityInjector {
    private DetailActivityInjector() {
    }

    public static void injectAdsRepository(DetailActivity instance, AdsRepository adsRepository) {
        instance.adsRepository = adsRepository;
    }
}
