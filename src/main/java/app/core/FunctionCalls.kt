package app.core

import androidx.compose.ui.Modifier

// Default behaviour of a chain element: a single element applies the predicate or fold step to itself.
object FunctionCalls {
    /**
     * A lone element counts as the whole chain, so predicate and fold each run once.
     */
    @JvmStatic
    fun testPredicate(element: Modifier.Element, predicate: (Modifier.Element) -> Boolean): Boolean =
        predicate(element)

    @JvmStatic
    fun <R> invokeWith(element: Modifier.Element, initial: R, operation: (R, Modifier.Element) -> R): R =
        operation(initial, element)
}
