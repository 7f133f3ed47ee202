/*
 * Selects the bridge screen; intents carry the ordinal, so order matters.
 */
package com.flipboard.composeBridge

enum class PresenterType {
    Commentary,
    CustomFeeds,
    CustomFeedsTuning,
    ItemFlip,
    MagazineCreateOrEdit,
}
