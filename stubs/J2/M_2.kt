// Build-time name of AndroidX RecyclerView's ListAdapter (an adapter over a list diffed on a
// background thread): the real class itself.
package J2

typealias M_2<T, VH> = androidx.recyclerview.widget.ListAdapter<T, VH>
