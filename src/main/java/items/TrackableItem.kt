package items

/**
 * An item that reports its opening to a third party: [tracking] holds the address that is called
 * when it is opened, with the ad it came with.
 */
interface TrackableItem {
    val tracking: ItemTracking?

    /** Where an item's opening is reported. */
    class ItemTracking(val url: String?)
}
