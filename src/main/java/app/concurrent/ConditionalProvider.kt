/*
 * A callable value source that can also be asked whether it is ready.
 */
package app.concurrent

interface ConditionalProvider<T> : () -> T {

    fun isReady(): Boolean
}
