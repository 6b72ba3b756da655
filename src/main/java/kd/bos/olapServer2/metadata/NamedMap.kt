/*
 * Looks up elements by name or alias, ignoring case, through a dictionary keyed with
 * IgnoreCaseStringEqualityComparer. Each element is stored under the key given by getName and, if
 * it implements IAliasedItem, under each of its aliases as well. add throws when any key repeats,
 * while tryAdd returns false instead. The default getName reads names only from IMetadataItem or
 * INamedBuilder.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.InMemoryMutableDictionary
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.memoryMappedFiles.IgnoreCaseStringEqualityComparer
import kd.bos.olapServer2.metadata.builds.INamedBuilder
import kd.bos.olapServer2.tools.Res

class NamedMap<E>(initialCapacity: Int, private val getName: (E) -> String) {
    /**
     * Any other element type throws NotSupportedException on its first add.
     */
    constructor(initialCapacity: Int) : this(initialCapacity, Companion::defaultGetName)

    constructor(elements: Array<E>,
                getName: (E) -> String)
            : this(elements.size, getName) {
        addAll(elements)
    }

    private val nameMaps = InMemoryMutableDictionary<String, E>(initialCapacity,
            IgnoreCaseStringEqualityComparer)

    fun addAll(elements: Array<E>) {
        for (element in elements)
            add(element)
    }

    fun addAll(elements: Iterable<E>) {
        for (element in elements)
            add(element)
    }

    fun add(element: E) {
        add(getName(element), element)
        // The name is added before the aliases. An alias that differs from the name only in case,
        // such as "Sales" and "SALES", counts as a repeat and throws.
        addWithAlias(element)
    }

    private fun addWithAlias(element: E) {
        if (element is IAliasedItem) {
            val aliases = element.aliases
            if (aliases.isNotEmpty()) {
                for (alias in aliases) {
                    add(alias, element)
                }
            }
        }
    }

    private fun add(name: String, element: E) {
        if (nameMaps.put(name, element) != null)
            throwRepeatedName(name)
    }

    fun tryAdd(element: E): Boolean {
        // This stops at the first clashing key. Keys already added for this element, such as its
        // name, stay in the map even when the result is false.
        return if (!tryAdd(getName(element), element))
            false
        else
            tryAddWithAlias(element)
    }

    private fun tryAddWithAlias(element: E): Boolean {
        if (element is IAliasedItem) {
            val aliases = element.aliases
            if (aliases.isNotEmpty()) {
                for (alias in aliases) {
                    if (!tryAdd(alias, element))
                        return false
                }
            }
        }

        return true
    }

    private fun tryAdd(name: String, element: E): Boolean {
        return nameMaps.put(name, element) == null
    }

    fun tryGet(name: String): E? {
        return nameMaps[name]
    }

    fun contains(name: String): Boolean {
        return nameMaps.containsKey(name)
    }

    companion object {
        private fun defaultGetName(obj: Any?): String {
            return when(obj) {
                is IMetadataItem -> obj.name
                is INamedBuilder -> obj.name
                else -> throw NotSupportedException()
            }
        }

        /**
         * The comparison ignores case and checks the name, then any aliases. Types without a
         * default name throw NotSupportedException.
         */
        fun isMe(obj: Any, name: String): Boolean {
            val thisName = defaultGetName(obj)
            if (thisName.equals(name, ignoreCase = true))
                return true
            return obj is IAliasedItem && obj.aliases.any { it.equals(name, ignoreCase = true) }
        }

        private fun throwRepeatedName(name: String): Nothing {
            // The message comes from the resource key metadataCollectionException_1, with the
            // clashing name as its argument.
            throw Res.getRuntimeException(Res.metadataCollectionException_1, name)
        }
    }
}
