package app.di;

import java.util.Collections;
import java.util.Map;

/**
 * The features' defaults, by name: none is on unless turned on in the feature preferences.
 */
public final class FeatureDefaultsFactory {
    private FeatureDefaultsFactory() {
    }

    public static Map<String, Boolean> provideFeatureDefaults() {
        return Collections.emptyMap();
    }
}
