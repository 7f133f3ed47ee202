/*
 * A Version whose h check compares it with VERSION, and which can be built from numbers read off a
 * stream.
 */
package app.version

import Oc.a_2
import java.io.DataInputStream
import java.io.InputStream

class Version(vararg numbers: Int) : a_2(*numbers) {

    override fun h(): Boolean = f(VERSION)

    companion object {
        @JvmField
        val VERSION = Version(1, 0, 7)

        @JvmField
        val EMPTY = Version()

        fun read(stream: InputStream): Version {
            // Reads a big-endian int count, then that many ints. For example, a count of 3
            // followed by 1, 0, 7 yields Version(1, 0, 7).
            val input = DataInputStream(stream)
            val count = input.readInt()

            // A count of zero or less gives an empty range, so the result has no numbers.
            val numbers = (1..count)
                .map { input.readInt() }
                .toIntArray()

            return Version(*numbers)
        }
    }
}
