package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * A node of a query filter tree: a leaf (dimension, partition, full, empty) or a container (and,
 * or). parent is set by the container that holds the node.
 */
abstract class Filter : IDimensionKeysFilter {

    var parent: ContainerFilter? = null
        internal set

    open val hasChildren: Boolean
        get() = false

    open val children: Iterable<Filter>
        get() = emptyList()

    /**
     * Whether the row key passes this filter.
     */
    abstract override fun match(key: IDimensionKeys): Boolean

    /**
     * Makes the member sets of the tree read-only.
     */
    open fun freeze() {
    }

    /**
     * this AND other. An AndFilter receives other (or the children of an AndFilter other) itself
     * and is returned; any other filter is wrapped in a new AndFilter.
     */
    fun and(other: Filter): Filter {
        val result = this as? AndFilter ?: AndFilter().also { it.add(this) }
        result.addFlat(other)
        return result
    }

    /**
     * this OR other, built like [and].
     */
    fun or(other: Filter): Filter {
        val result = this as? OrFilter ?: OrFilter().also { it.add(this) }
        result.addFlat(other)
        return result
    }
}
