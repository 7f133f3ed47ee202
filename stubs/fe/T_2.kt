// Build-time name of okio's Path (used from Kotlin only), the real class itself.
package fe

typealias T_2 = okio.Path
