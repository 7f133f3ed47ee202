/*
 * A one-argument function that also offers a Boolean test on its input.
 */
package app.concurrent

interface MapPredicate<P, R> : (P) -> R {
    fun test(p: P): Boolean
}
