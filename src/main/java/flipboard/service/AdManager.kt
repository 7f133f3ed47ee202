package flipboard.service

import flipboard.model.Ad

/**
 * Places the ads of a section's feed.
 */
class AdManager {

    /** An ad taken for a slot of a feed. */
    class AdSlotHolder(val ad: Ad)
}
