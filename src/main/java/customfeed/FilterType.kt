/*
 * Inclusive comes from ANY filter groups, and Exclusive comes from NONE groups.
 */
package customfeed

enum class FilterType {
    Inclusive,
    Exclusive
}
