/*
 * Holds metadata items in a fixed array and answers lookups by position or by name. Name lookups
 * go through a NamedMap that is built from each element's name on first use and then cached.
 * Subclasses may change how that index is built, which names are listed and which parent name
 * appears in not-found errors. toString lists the names, cut off at about 100 characters.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.tools.Res

open class ArrayMetadataCollection<E : IMetadataItem>(protected val elements: Array<E>) : MetadataCollection<E>() {

    /**
     * Volatile so that a map built under the lock is visible to threads that read the field
     * without locking.
     */
    @Volatile
    private var _namedMap: NamedMap<E>? = null

    private val namedMap: NamedMap<E>
        get() {
            val cache = _namedMap
            return if (cache != null)
                cache
            else
                synchronized(elements) {
                    // Re-read inside the lock so that only one thread builds the index when
                    // several arrive at once.
                    _namedMap ?: createNameIndexes().also { _namedMap = it }
                }
        }

    open fun createNameIndexes(): NamedMap<E> {
        return NamedMap(elements, { it.name })
    }

    override val count: Int
        get() = elements.size

    override operator fun get(index: Int): E {
        if (index !in 0 until count)
            throw Res.getIndexOutOfBoundsException(Res.metadataCollectionException_2, index, count)
        return elements[index]
    }

    override fun tryGet(name: String): E? {
        return namedMap.tryGet(name)
    }

    /**
     * Unlike tryGet, a missing name throws here. The message includes the parent name when a
     * subclass supplies one.
     */
    override operator fun get(name: String): E {
        return namedMap.tryGet(name)
                ?: run {
                    val parent = getParentName()
                    if (parent == null) {
                        throw Res.getRuntimeException(Res.metadataCollectionException_3, name)
                    } else {
                        throw Res.getRuntimeException(Res.metadataCollectionException_4, parent, name)
                    }
                }
    }

    protected open fun getParentName(): String? = null

    override fun contains(name: String): Boolean {
        return namedMap.contains(name)
    }

    open val names: Iterator<String>
        get() = elements.map { it.name }.iterator()

    override fun toString(): String {
        return "count=$count,[${itemsDesc}]"
    }

    private val itemsDesc: String
        get() {
            val itemsDesc = buildString(103) {
                for (name in names) {
                    // Stops before a name would push the text past 100 characters. For example,
                    // names of 60 and 50 characters give the first name followed directly by
                    // "...".
                    if (this.length + name.length > 100) {
                        this.append("...")
                        break
                    }
                    if (this.isNotEmpty())
                        this.append(",")
                    this.append(name)
                }
            }
            return itemsDesc
        }
}
