/*
 * Negates its single child; toString wraps non-Tag operands, as in not (a && b).
 */
package kd.bos.olapServer2.metadata.extend

class NotTagNode(val item : ITagNode) : ITagNode{
    override fun validate(tags: Set<String>): Boolean {
        return !item.validate(tags)
    }

    override fun toString(): String {
        return if(item is Tag) "not $item" else "not ($item)"
    }
}
