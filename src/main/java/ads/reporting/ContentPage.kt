package ads.reporting

import flipboard.toolbox.usage.UsageEvent

/**
 * The pages of the profile's content, in the order of its view flipper's children ([index]):
 * the magazines grid and the storyboards grid, each picked by its metric ([metricType]) and logged
 * with [usageType] when shown.
 */
enum class ContentPage(val index: Int, val metricType: String, val usageType: UsageEvent.EventAction) {
    MAGAZINES(0, "magazineCount", UsageEvent.EventAction.tap_magazines),
    STORYBOARDS(1, "packageCount", UsageEvent.EventAction.tap_storyboards),
}
