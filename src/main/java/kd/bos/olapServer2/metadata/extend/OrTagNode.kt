/*
 * Disjunction node: it is true as soon as any child validates, and false when there are no
 * children.
 */
package kd.bos.olapServer2.metadata.extend

class OrTagNode(children : List<ITagNode>) : ContainerTagNode(children) {
    override fun getOperatorChar() = "||"

    override fun validate(tags: Set<String>): Boolean {
        for(node in children){
            if(node.validate(tags))
                return true
        }
        return false
    }
}
