/*
 * A filter-tree leaf that rejects every row key without reading it, and prints as Empty inside a
 * container's debug text.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * Keeps no row.
 */
class EmptyFilter : Filter() {
    override fun match(key: IDimensionKeys): Boolean {
        return false
    }

    override fun toString(): String {
        return "Empty"
    }
}
