package kd.bos.olapServer2.query.models

/**
 * A filter that combines its children; the children keep the order in which they were added.
 */
abstract class ContainerFilter(children: List<Filter>) : Filter() {

    private val _children: MutableList<Filter> = ArrayList(maxOf(children.size, 2))

    init {
        for (child in children) {
            add(child)
        }
    }

    /**
     * The operator between the children in toString, e.g. "and".
     */
    abstract val keyword: String

    override val hasChildren: Boolean
        get() = _children.isNotEmpty()

    override val children: Iterable<Filter>
        get() = _children

    val size: Int
        get() = _children.size

    fun add(filter: Filter) {
        filter.parent = this
        _children.add(filter)
    }

    /**
     * Removes the node (by identity) and detaches it when this container was its parent.
     */
    fun remove(filter: Filter): Boolean {
        val index = _children.indexOfFirst { it === filter }
        if (index < 0) {
            return false
        }
        _children.removeAt(index)
        if (filter.parent === this) {
            filter.parent = null
        }
        return true
    }

    /**
     * Adds filter, or the children of a filter of the same kind, which are moved here.
     */
    internal fun addFlat(filter: Filter) {
        if (filter !== this && filter is ContainerFilter && filter.javaClass == this.javaClass) {
            val moved = filter._children.toList()
            for (child in moved) {
                filter.remove(child)
                add(child)
            }
        } else {
            add(filter)
        }
    }

    override fun freeze() {
        for (child in _children) {
            child.freeze()
        }
    }

    override fun toString(): String {
        return _children.joinToString(" $keyword ", "(", ")")
    }
}
