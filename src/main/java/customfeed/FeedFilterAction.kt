/*
 * Sealed actions over a FilterType; Hide and Toggle extend the open SingleFilterAction, so an
 * is-SingleFilterAction check matches both, not Show or Message.
 */
package customfeed

sealed class FeedFilterAction(val filter: FilterType) {
    open class SingleFilterAction(filter: FilterType) : FeedFilterAction(filter)

    class MessageFilterAction(val message: String, filter: FilterType) : FeedFilterAction(filter)
    class HideFilterAction(filter: FilterType) : SingleFilterAction(filter)
    class ShowFilterAction(filter: FilterType) : FeedFilterAction(filter)
    class ToggleFilterAction(filter: FilterType) : SingleFilterAction(filter)
}
