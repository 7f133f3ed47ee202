/*
 * Final class with no members and no behaviour.
 */
package flipboard.activities;

public final class PlaceholderHolder {}
