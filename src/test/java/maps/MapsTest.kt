/*
 * Checks the map helpers by iteration order, identity and equality with java.util maps: duplicate
 * keys, filling a given map, copies detached from their source, and the shared EmptyMap returned
 * for every empty result.
 */
package maps

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class MapsTest {
    @Test
    fun buildsFromPairsInOrderWithTheLaterValueOfAKey() {
        val pairs = listOf("b" to 1, "a" to 2, "b" to 3)
        // b keeps its first position but takes 3, since a LinkedHashMap does not reorder a key
        // that is put again.
        assertEquals(listOf("b" to 3, "a" to 2), mapOf(*pairs.toTypedArray()).toList())
        assertEquals(listOf("b" to 3, "a" to 2), pairs.pairsToMap().toList())
        assertSame(emptyMap<String, Int>(), listOf<Pair<String, Int>>().pairsToMap())
        // A sequence's Iterable is no Collection, so this goes through the fill-then-shrink path.
        assertEquals(java.util.Collections.singletonMap("k", 1), sequenceOf("k" to 1).asIterable().pairsToMap())
    }

    @Test
    fun fillsAndReturnsTheGivenMap() {
        val target = LinkedHashMap<String, Int>()
        assertSame(target, listOf("a" to 1).pairsToMapTo(target))
        assertSame(target, arrayOf("b" to 2).pairsToMapTo(target))
        assertEquals(mapOf("a" to 1, "b" to 2), target)
    }

    @Test
    fun copiesKeepOrderAndDoNotFollowTheSource() {
        val source = linkedMapOf("b" to 1, "a" to 2)
        val copy = source.toMap()
        source["c"] = 3
        assertEquals(listOf("b" to 1, "a" to 2), copy.toList())
        assertSame(emptyMap<String, Int>(), LinkedHashMap<String, Int>().toMap())
        val one = linkedMapOf("k" to 1)
        val single = one.toMap()
        // Changing the source afterwards leaves the copied singleton at 1.
        one["k"] = 2
        assertEquals(java.util.Collections.singletonMap("k", 1), single)
    }

    @Test
    fun emptyMapIsSharedAndEqualsJavaEmptyMaps() {
        val empty = emptyMap<String, Int>()
        assertEquals(java.util.Collections.emptyMap<String, Int>(), empty)
        assertEquals(empty, HashMap<String, Int>())
        assertEquals(0, empty.hashCode())
        assertEquals("{}", empty.toString())
        assertSame(empty, mapOf<String, Int>())
        assertSame(empty, HashMap<String, Int>().optimizeReadOnlyMap())
        assertEquals(java.util.Collections.singletonMap("k", 1), hashMapOf("k" to 1).optimizeReadOnlyMap())
        val two = hashMapOf("a" to 1, "b" to 2)
        // Larger maps come back as the same instance, not copied.
        assertSame(two, two.optimizeReadOnlyMap())
    }
}
