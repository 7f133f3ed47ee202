// Build-time name of okio's FileSystem (used from Kotlin only), the real class itself.
package fe

typealias l_2 = okio.FileSystem
