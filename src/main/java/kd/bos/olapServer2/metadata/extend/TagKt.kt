/*
 * Builds tag expressions with the !, and, and or operators. Both and and or flatten any operand
 * that is already the same kind of container, so a and b and c yields one AndTagNode with three
 * children rather than nested nodes.
 */
package kd.bos.olapServer2.metadata.extend

import java.util.ArrayList

operator fun ITagNode.not(): ITagNode = NotTagNode(this)

infix fun ITagNode.and(other: ITagNode): ITagNode = join<AndTagNode>(this, other) { AndTagNode(it) }

infix fun ITagNode.or(other: ITagNode): ITagNode = join<OrTagNode>(this, other) { OrTagNode(it) }

private inline fun <reified T : ContainerTagNode> join(x: ITagNode, y: ITagNode, creator: (List<ITagNode>) -> T): ITagNode {
    val children = ArrayList<ITagNode>()
    childrenToList<T>(x, children)
    childrenToList<T>(y, children)
    // When only one operand remains after flattening, it is returned as is instead of being
    // wrapped.
    return if (children.size == 1) children[0] else creator(children.toList())
}

// Flattens one level: a node of the same container kind contributes its children instead of itself.
private inline fun <reified T : ContainerTagNode> childrenToList(other: ITagNode, children: MutableList<ITagNode>) {
    val container = other as? T
    if (container != null) {
        for (item in container.children)
            children.add(item)
    } else {
        children.add(other)
    }
}
