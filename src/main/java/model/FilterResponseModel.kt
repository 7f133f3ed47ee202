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
) {
    /** The expression as the server takes it (type, expressions, function, arguments). */
    fun toJsonElement(): com.google.gson.JsonElement = flipboard.json.JsonParser.gson().toJsonTree(this)

    companion object {
        /** A condition: [function] over [arguments], joined by [type] (e.g. ANY of these sections). */
        fun condition(type: FilterOperator, function: FilterFunction, arguments: List<String>) =
            FilterResponseModel(type, null, function, arguments)

        /** A group of [expressions] joined by [type] (e.g. AND). */
        fun combine(type: FilterOperator, expressions: List<FilterResponseModel>) =
            FilterResponseModel(type, expressions, null, null)
    }
}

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
