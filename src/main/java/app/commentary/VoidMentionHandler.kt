/*
 * A single shared function object that ignores its argument and always returns null.
 */
package app.commentary

object VoidMentionHandler : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? = null
}
