// Build-time name of okio's Buffer (used from Kotlin only), the real class itself.
package fe

typealias e_2 = okio.Buffer
