/*
 * Parses a filter expression tree from JSON and converts it recursively into FilterResponseModel,
 * matching the type and function strings against enum constant names exactly and case-sensitively.
 */
package com.flipboard.networking.flap.response

import flipboard.util.Logger
import kotlinx.serialization.Serializable
import model.FilterFunction
import model.FilterOperator
import model.FilterResponseModel

@Serializable
data class BoardFilterResponse(
    val type: String? = null,
    val expressions: List<BoardFilterResponse>? = null,
    val function: String? = null,
    val arguments: List<String>? = null
) {
    fun toModel(): FilterResponseModel? {
        // A missing or unmatched type makes this node return null.
        val type = Logger.expect(
            FilterOperator.entries.firstOrNull {
                it.name == type
            }?.takeUnless { type?.isNullOrBlank() == true }
        ) {
            "invalid type: ${this.type}"
        } ?: return null

        // Children that fail conversion are dropped rather than failing this node; a null list
        // stays null.
        val expressions = expressions?.mapNotNull { it.toModel() }

        // Unlike type, an unknown function leaves function null but keeps the node.
        val function = FilterFunction.entries.firstOrNull {
            it.name == function
        }?.takeUnless { function?.isNullOrBlank() == true }

        return FilterResponseModel(
            type = type,
            expressions = expressions,
            function = function,
            arguments = arguments
        )
    }
}
