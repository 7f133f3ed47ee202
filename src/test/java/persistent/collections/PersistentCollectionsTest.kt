/*
 * Checks that the package's list, map and set stay immutable. Each change or builder returns a new
 * collection, and the asserts then show the source unchanged. The checks also cover a list's
 * sub-list bounds and that maps and sets keep insertion order.
 */
package persistent.collections

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The persistent collections keep their contract: a change gives a new collection and leaves the old one as it was. */
class PersistentCollectionsTest {

    @Test
    fun listChangesAndBuilderLeaveTheOldListAsItWas() {
        val empty = emptyList<String>()
        val one = empty.add("a")
        // Inserting "z" at index 0 puts it before the appended elements, giving z, a, b.
        val three = one.add("b").add(0, "z")
        assertEquals(listOf<String>(), empty)
        assertEquals(listOf("a"), one)
        assertEquals(listOf("z", "a", "b"), three)
        assertEquals(listOf("z", "b"), three.removeAt(1))
        assertEquals(listOf("a", "b"), three.filter { it != "z" })
        assertEquals(listOf("z", "y", "b"), three.set(1, "y"))

        // The builder starts from three's elements z, a, b. Adding "c" gives z, a, b, c, and
        // removing index 0 leaves a, b, c.
        val built = three.builder().apply { add("c"); removeAt(0) }.build()
        assertEquals(listOf("a", "b", "c"), built)
        assertEquals(listOf("z", "a", "b"), three)

        // A sub-list is a view checked against its own bounds.
        val middle = three.subList(1, 2)
        assertEquals(listOf("a"), middle)
        // Index 1 lies inside the parent list but outside the one-element sub-list, so the access
        // throws.
        assertThrows(IndexOutOfBoundsException::class.java) { middle[1] }
        // A start index greater than the end index is rejected as an argument error, not as an
        // index error.
        assertThrows(IllegalArgumentException::class.java) { three.subList(2, 1) }
    }

    @Test
    fun mapAndSetBuildNewOnesAndKeepTheirOrder() {
        val map = emptyMap<String, Int>()
        val edited = map.builder().apply { put("b", 2); put("a", 1) }.build()
        assertEquals(mapOf<String, Int>(), map)
        // Keys come back in the order they were put, b before a, not sorted.
        assertEquals(listOf("b", "a"), edited.keys.toList())
        // The map comparison ignores order, so this checks only that putting an existing key
        // replaces its value.
        assertEquals(mapOf("b" to 3, "a" to 1), edited.builder().apply { put("b", 3) }.build())
        assertEquals(mapOf("b" to 2, "a" to 1), edited)

        // The second "x" is a duplicate and changes nothing, so the set keeps x then y in
        // first-insertion order.
        val set = emptySet<String>().add("x").add("y").add("x")
        assertEquals(listOf("x", "y"), set.toList())
        assertEquals(setOf("y"), set.remove("x"))
        assertEquals(setOf("x", "y", "z"), set.builder().apply { add("z") }.build())
        assertEquals(setOf("x", "y"), set)
    }
}
