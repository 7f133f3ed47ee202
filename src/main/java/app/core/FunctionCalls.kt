package app.core

import androidx.compose.ui.Modifier as ElementChain

// Default behaviour of a chain element: a single element applies the predicate or fold step to itself.
object FunctionCalls {
    /**
     * A lone element counts as the whole chain, so predicate and fold each run once.
     */
    @JvmStatic
    fun testPredicate(element: ElementChain.Element, predicate: (ElementChain.Element) -> Boolean): Boolean =
        predicate(element)

    @JvmStatic
    fun <R> invokeWith(element: ElementChain.Element, initial: R, operation: (R, ElementChain.Element) -> R): R =
        operation(initial, element)
}
