/*
 * Sealed base for tag nodes with several children; toString joins them with the operator and wraps
 * non-Tag children, as in a && (b || c).
 */
package kd.bos.olapServer2.metadata.extend

sealed class ContainerTagNode(val children : List<ITagNode>) : ITagNode{
    abstract fun getOperatorChar() : String

    override fun toString(): String {
        return children.map { if (it is Tag) it.toString() else "($it)" }.joinToString(" ${getOperatorChar()} ")
    }
}
