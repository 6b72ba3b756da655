package kd.bos.olapServer2.metadata

/**
 * A read-only collection of metadata, reached by position or by name.
 */
abstract class MetadataCollection<E> : Iterable<E> {
    abstract val count: Int

    abstract operator fun get(index: Int): E

    abstract operator fun get(name: String): E

    abstract fun tryGet(name: String): E?

    abstract operator fun contains(name: String): Boolean

    /**
     * Visits the positions 0 until count in order.
     */
    override fun iterator(): Iterator<E> {
        return iterator {
            for (i in 0 until count) {
                yield(get(i))
            }
        }
    }
}
