package page

/**
 * A view that does work only while it is active (on screen in the current page): playing,
 * tracking visibility, refreshing. The same thing as [listeners.AdSessionListener], which the
 * rows' visibility ([visibility.ViewVisibility]) tells: one interface under two names.
 */
typealias Activatable = listeners.AdSessionListener
