// Build-time name of AndroidX Lifecycle's DefaultLifecycleObserver (used from Kotlin only), the real interface itself.
package androidx.lifecycle

typealias e_2 = androidx.lifecycle.DefaultLifecycleObserver
