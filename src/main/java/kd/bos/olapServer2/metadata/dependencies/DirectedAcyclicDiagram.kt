/*
 * Builds an acyclic dependency graph from pairs of an item and its children, keyed by the integer
 * id that getId returns. The constructor first adds every edge. It then computes each node's
 * generation, which is the longest path down from a root with the root counted as 1, and its
 * level, which is the longest path up from a leaf with the leaf counted as 0. It also freezes each
 * node's parent and child lists into arrays. Lookups by id then return the data or those arrays.
 */
package kd.bos.olapServer2.metadata.dependencies

import kd.bos.olapServer2.collections.IntMaps

class DirectedAcyclicDiagram<TData>(
    items: Iterable<Pair<TData, Iterable<TData>>>,
    maxId: Int,
    private val getId: (TData) -> Int
) : IDependencyDiagram<TData> {
    /**
     * The map is created for ids 0..maxId, and the map returned by addOrUpdate is stored back in
     * getOrCreateNode.
     */
    private var _nodes = IntMaps.create<Node<TData>>(maxId + 1)


    init {
        items.forEach { add(it.first, it.second) }
        build()
    }

    private fun add(item: TData, children: Iterable<TData>?) {
        val currentNode = getOrCreateNode(item)
        children?.forEach {
            val childNode = getOrCreateNode(it)
            // Each list is created on the first edge that needs it, and repeated pairs add
            // duplicate edges.
            val parents = childNode.parents ?: ArrayList<Node<TData>>().apply { childNode.parents = this }
            parents.add(currentNode)

            val childrenNodes = currentNode.children ?: ArrayList<Node<TData>>().apply { currentNode.children = this }
            childrenNodes.add(childNode)
        }

    }

    private fun getOrCreateNode(item: TData): Node<TData> {
        val id = getId(item)
        var node = _nodes.get(id)
        if (node == null) {
            node = Node(id, item)
            _nodes = _nodes.addOrUpdate(id, node)
        }
        return node
    }

    private fun build() {
        _nodes.foreach { _, value -> value.build() }
    }

    fun getData(id: Int): TData? {
        return _nodes.get(id)?.data
    }

    override fun getParents(id: Int): Array<IDependencyDiagram.INode<TData>>? {
        return _nodes.get(id)?.parentsArray
    }

    fun getChildren(id: Int): Array<IDependencyDiagram.INode<TData>>? {
        return _nodes.get(id)?.childrenArray
    }

    private class Node<TData>(override val id: Int, override val data: TData) : IDependencyDiagram.INode<TData> {
        var parents: MutableList<Node<TData>>? = null
        var children: MutableList<Node<TData>>? = null

        var parentsArray: Array<IDependencyDiagram.INode<TData>>? = null
        var childrenArray: Array<IDependencyDiagram.INode<TData>>? = null

        override var generation = -1
        override var level = -1

        private fun calcGeneration(): Int {
            if (generation < 0) {
                // Results are memoized through the -1 sentinel, and this relies on acyclic input.
                // For edges A to B, A to C and B to C, the generations are A=1, B=2, C=3, and the
                // levels are C=0, B=1, A=2.
                generation =
                    if (parents.isNullOrEmpty()) 1 else 1 + parents!!.asSequence().map { it.calcGeneration() }.max()!!
            }
            return generation
        }

        private fun calcLevel(): Int {
            if (level < 0) {
                level =
                    if (children.isNullOrEmpty()) 0 else 1 + children!!.asSequence().map { it.calcLevel() }.max()!!
            }
            return level
        }

        fun build() {
            calcGeneration()
            calcLevel()
            if (parents != null)
                // Nodes with no parents or no children keep null arrays, so getParents and
                // getChildren return null for them, just as they do for unknown ids.
                parentsArray = Array(parents!!.size) { parents!![it] }
            if (children != null)
                childrenArray = Array(children!!.size) { children!![it] }
        }
    }
}
