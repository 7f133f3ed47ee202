// Build-time name of the Kotlin standard library's CollectionsKt: the functions the app calls, handed on to the real ones.
package Qb

object s_2 {
    @JvmStatic fun <T> e(element: T): List<T> = listOf(element)
    @JvmStatic fun <T> h1(elements: Iterable<T>): List<T> = elements.toList()
    @JvmStatic fun <T> q0(elements: Iterable<T>): T? = elements.firstOrNull()
}
