package kd.bos.olapServer2.collections.objectModel

/**
 * Wraps an array as a read-only collection. The array is not copied, so the caller must not change
 * it afterwards.
 */
class ImmutableArray<T>(private val items: Array<T>) : IImmutableCollection<T> {
    override val count: Int
        get() = items.size

    override operator fun get(index: Int): T {
        return items[index]
    }

    override fun iterator(): Iterator<T> {
        return items.iterator()
    }

    override fun toString(): String {
        return items.contentToString()
    }
}
