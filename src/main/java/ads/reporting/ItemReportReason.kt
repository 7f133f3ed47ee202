/*
 * Lists the five reasons an item report can carry, named in lowercase.
 */
package ads.reporting

enum class ItemReportReason {
    broken,
    deceptive,
    inappropriate,
    fake,
    irrelevant
}
