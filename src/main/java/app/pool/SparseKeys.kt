package app.pool

import android.util.LongSparseArray

object SparseKeys {
    // Iterates over the keys of the array in index order.
    @JvmStatic
    fun <T> keyIterator(array: LongSparseArray<T>): LongIterator = object : LongIterator() {
        // Walks index order, which for LongSparseArray is ascending key order.
        private var index = 0

        override fun nextLong() = array.keyAt(index++)
        override fun hasNext() = index < array.size()
    }
}
