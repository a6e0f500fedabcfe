/*
 * Builds read-only maps from pairs or other maps, keeping insertion order with LinkedHashMap and
 * shrinking results of zero or one entry to the shared EmptyMap or a singleton map. Every pair
 * builder fills through pairsToMapTo and putAll, so a later pair with an equal key replaces the
 * value but keeps the first key's position. Known counts presize the table with mapCapacity: 8
 * pairs give 8 / 0.75 + 1 = 11.67, truncated to 11.
 */
package maps

/**
 * Returns an empty read-only map.
 */
@Suppress("UNCHECKED_CAST")
fun <K, V> emptyMap(): Map<K, V> = EmptyMap as Map<K, V>

/**
 * Returns a new read-only map containing only the given [pairs], preserving the original order.
 */
fun <K, V> mapOf(vararg pairs: Pair<K, V>): Map<K, V> =
    if (pairs.isNotEmpty()) pairs.pairsToMapTo(LinkedHashMap(mapCapacity(pairs.size))) else emptyMap()

/**
 * Returns the empty map if this map is empty, a read-only [Map] containing only the key-value pair
 * if the map size is 1, otherwise this map.
 */
fun <K, V> Map<K, V>.optimizeReadOnlyMap(): Map<K, V> =
    when (size) {
        // Size 0 returns the shared EmptyMap.
        0 -> emptyMap()
        // The single entry is copied into a new immutable map, so later changes to this map do not
        // show in the result.
        1 -> toSingletonMap()
        else -> this
    }

/**
 * Puts all the given [pairs] into this map.
 *
 * @param pairs the pairs to put into the map.
 */
fun <K, V> MutableMap<in K, in V>.putAll(pairs: Iterable<Pair<K, V>>) {
    // A later pair with an equal key replaces the earlier value.
    for ((k, v) in pairs) {
        put(k, v)
    }
}

/**
 * Puts all the given [pairs] into this map.
 *
 * @param pairs the pairs to put into the map.
 */
fun <K, V> MutableMap<in K, in V>.putAll(pairs: Array<out Pair<K, V>>) {
    for ((k, v) in pairs) {
        put(k, v)
    }
}

/**
 * Returns a read-only [Map] containing key-value pairs provided by this collection,
 * in the collection's iteration order.
 */
fun <K, V> Iterable<Pair<K, V>>.pairsToMap(): Map<K, V> =
    when (this) {
        is Collection -> when (size) {
            // Only a Collection tells its size first, so other Iterables are filled into an
            // unsized map and then shrunk by optimizeReadOnlyMap.
            0 -> emptyMap()
            // Lists are read by index to skip creating an iterator for a single element.
            1 -> mapOf(if (this is List) this[0] else iterator().next())
            else -> pairsToMapTo(LinkedHashMap(mapCapacity(size)))
        }
        else -> pairsToMapTo(LinkedHashMap()).optimizeReadOnlyMap()
    }

/**
 * Populates and returns the [destination] mutable map with key-value pairs,
 * where key is provided by the [Pair.first] and value is provided by the [Pair.second] of corresponding
 * pair of this collection.
 */
fun <K, V, M : MutableMap<in K, in V>> Iterable<Pair<K, V>>.pairsToMapTo(destination: M): M {
    // Returns the caller's map so the fill can be chained.
    destination.putAll(this)
    return destination
}

/**
 * Populates and returns the [destination] mutable map with key-value pairs,
 * where key is provided by the [Pair.first] and value is provided by the [Pair.second] of corresponding
 * pair of this array.
 */
fun <K, V, M : MutableMap<in K, in V>> Array<out Pair<K, V>>.pairsToMapTo(destination: M): M {
    // Entries already in the destination stay, and a pair with an equal key overwrites them.
    destination.putAll(this)
    return destination
}

/**
 * Returns a new read-only map containing all key-value pairs from the original map.
 *
 * The iteration order of the new map is the same as the original map.
 */
fun <K, V> Map<out K, V>.toMap(): Map<K, V> {
    // For example, three entries give a fresh LinkedHashMap copy, and one entry gives a singleton
    // holding that entry's current key and value.
    return when (size) {
        0 -> emptyMap()
        1 -> toSingletonMap()
        else -> copyToMap()
    }
}

/**
 * Returns a new [LinkedHashMap] holding all entries of this map in the same order.
 */
fun <K, V> Map<out K, V>.copyToMap(): Map<K, V> {
    // A separate LinkedHashMap, so later changes to the source do not appear in the result, and
    // insertion order is kept.
    return LinkedHashMap(this)
}

/**
 * The shared read-only empty map; it equals, hashes and prints like any other empty map.
 */
private object EmptyMap : Map<Any?, Nothing> by java.util.Collections.emptyMap() {
    /**
     * Any empty Map equals this object, and 0 is the Map contract's hash for no entries, so it
     * compares equal both ways with java.util maps.
     */
    override fun equals(other: Any?): Boolean = other is Map<*, *> && other.isEmpty()
    override fun hashCode(): Int = 0
    override fun toString(): String = "{}"
}

/**
 * Returns the initial capacity of a hash map that holds [expectedSize] entries without a rehash
 * at the default load factor of 0.75.
 */
private fun mapCapacity(expectedSize: Int): Int =
    if (expectedSize < 3) expectedSize + 1 else (expectedSize / 0.75f + 1f).toInt()

/**
 * Returns a read-only map holding only the one entry of this map.
 */
private fun <K, V> Map<out K, V>.toSingletonMap(): Map<K, V> =
    with(entries.iterator().next()) { java.util.Collections.singletonMap(key, value) }
