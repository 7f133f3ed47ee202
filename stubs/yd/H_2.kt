// Build-time name of kotlinx.coroutines' CoroutineDispatcher (used from Kotlin only), the real class itself.
package yd

typealias H_2 = kotlinx.coroutines.CoroutineDispatcher
