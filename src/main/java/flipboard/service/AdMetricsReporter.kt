package flipboard.service

import flipboard.model.Ad

/**
 * The ads of the feeds: the slots they fill and the metrics reported for them. The code also
 * names it AdManager and FLAdManager, and its slot holder AdHolder.
 */
class AdMetricsReporter {

    /** An ad taken for a slot of a feed. */
    class AdSlotHolder(val ad: Ad)
}
