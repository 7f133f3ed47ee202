package items

/**
 * An item whose progress is kept while the user reads, watches or listens to it
 * ([tracking.ItemProgressTracker]); opening it from the feed starts it over.
 */
interface ProgressItem
