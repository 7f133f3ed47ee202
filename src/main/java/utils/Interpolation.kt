package utils

/** [from] moved toward [to] by [fraction]: 0 gives [from], 1 gives [to]. */
fun lerp(fraction: Float, from: Float, to: Float): Float = from + (to - from) * fraction

/** Where [value] lies between [from] (0) and [to] (1): the inverse of [lerp]; 0 when the range is empty. */
fun inverseLerp(value: Float, from: Float, to: Float): Float = if (to == from) 0f else (value - from) / (to - from)

/** Where this value lies between [from] (0) and [to] (1). */
@JvmName("inverseLerpOf")
fun Float.inverseLerp(from: Float, to: Float): Float = inverseLerp(this, from, to)
