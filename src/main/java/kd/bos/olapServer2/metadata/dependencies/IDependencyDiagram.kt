package kd.bos.olapServer2.metadata.dependencies

/**
 * Dependencies between items identified by int ids: a node's parents depend on it.
 */
interface IDependencyDiagram<TData> {
    /**
     * The nodes that depend on the node id, or null when there are none (or no such node).
     */
    fun getParents(id: Int): Array<INode<TData>>?

    interface INode<TData> {
        val id: Int
        val data: TData

        /**
         * Roots are generation 1; any other node is one more than its deepest parent.
         */
        val generation: Int

        /**
         * Leaves are level 0; any other node is one more than its deepest child.
         */
        val level: Int
    }
}
