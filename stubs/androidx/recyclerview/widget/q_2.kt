// Build-time name of RecyclerView's LinearSnapHelper (used from Kotlin only), the real class itself.
package androidx.recyclerview.widget

typealias q_2 = LinearSnapHelper
