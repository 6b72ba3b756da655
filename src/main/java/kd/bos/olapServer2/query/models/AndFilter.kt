/*
 * A container filter that matches a key only when every child matches, and it stops at the first
 * child that fails. With no children, match returns true.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.dataEntities.IDimensionKeys

class AndFilter(children: MutableList<Filter>) : ContainerFilter(children) {
    override val keyword: String get() = "and"

    constructor() : this(ArrayList(2))

    override fun match(key: IDimensionKeys): Boolean {
        for (item in children) {
            if (!(item.match(key))) {
                return false
            }
        }
        return true
    }

    /**
     * True when every child is a DimensionFilter. The require makes it throw
     * IllegalArgumentException when size is zero.
     */
    val isSliceType: Boolean
        get() {
            require(size > 0)

            for (element in children) {
                if (element !is DimensionFilter) {
                    return false
                }
            }
            return true
        }
}
