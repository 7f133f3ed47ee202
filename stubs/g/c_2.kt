// Build-time name of AndroidX Activity's ActivityResultLauncher (used from Kotlin only), the real class itself.
package g

typealias c_2<I> = androidx.activity.result.ActivityResultLauncher<I>
