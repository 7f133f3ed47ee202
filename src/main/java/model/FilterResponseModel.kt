package model

/**
 * A board's filter expression: either a group of [expressions] joined by [type], or a condition
 * that applies [function] to [arguments] (e.g. ANY of these sections, NONE of those).
 */
data class FilterResponseModel(
    val type: FilterOperator,
    val expressions: List<FilterResponseModel>?,
    val function: FilterFunction?,
    val arguments: List<String>?
)

/** How a filter joins its parts. The names are the server's. */
enum class FilterOperator {
    AND,
    ANY,
    NONE
}

/** What a filter condition tests. The names are the server's. */
enum class FilterFunction {
    sections
}
