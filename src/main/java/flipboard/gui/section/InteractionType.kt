package flipboard.gui.section

/**
 * Types of interactions on an item
 */
enum class InteractionType {
    /**
     * One entry per ActionState field of InteractionStates, in the same order.
     */
    LIKE, COMMENT, FLIP, SHARE, EXTERNAL_REPOST, MASTODON_BOOST;
}
