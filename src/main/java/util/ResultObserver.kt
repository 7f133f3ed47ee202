package util

/** Told of a result [type] (with its [msg]) about [result], e.g. a section's update ending. */
interface ResultObserver<S, M, D> {
    fun onResult(result: S, type: M, msg: D?)
}
