package kd.bos.olapServer2.collections

/**
 * A read-only view that chains several collections, in order, without copying them. Later changes
 * to the parts show through.
 */
class CombinedCollection<out T>(private val parts: List<Collection<T>>) : AbstractCollection<T>() {
    override val size: Int
        get() = parts.sumOf { it.size }

    override fun contains(element: @UnsafeVariance T): Boolean = parts.any { it.contains(element) }

    override fun isEmpty(): Boolean = parts.all { it.isEmpty() }

    override fun iterator(): Iterator<T> = parts.asSequence().flatMap { it.asSequence() }.iterator()
}
