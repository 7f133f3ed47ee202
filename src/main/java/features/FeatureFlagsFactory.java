/*
 * Builds a FeatureFlags that asks the given FeatureManager on every flag read.
 */
package features;

public final class FeatureFlagsFactory {
    private FeatureFlagsFactory() {
    }

    public static FeatureFlags provideFeatureFlags(FeatureManager featureManager) {
        return new FeatureFlags(featureManager);
    }
}
