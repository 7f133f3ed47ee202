// Build-time name of the Kotlin standard library's MapsKt: the function the app calls, handed on to the real one.
package Qb

object N_2 {
    @JvmStatic fun <K, V> q(map: Map<out K, V>, other: Map<out K, V>): Map<K, V> = map + other
}
