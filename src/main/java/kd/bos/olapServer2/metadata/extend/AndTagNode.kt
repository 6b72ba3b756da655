/*
 * Conjunction node: it is true only if every child validates, stops at the first false, and
 * returns true when there are no children.
 */
package kd.bos.olapServer2.metadata.extend

class AndTagNode(children : List<ITagNode>) : ContainerTagNode(children) {
    override fun getOperatorChar() = "&&"

    override fun validate(tags: Set<String>): Boolean {
        for(node in children){
            if(!node.validate(tags))
                return false
        }
        return true
    }
}
