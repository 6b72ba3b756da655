/*
 * A filter-tree leaf that accepts every row key without reading it, and prints as Full inside a
 * container's debug text.
 */
package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * Keeps every row.
 */
class FullFilter : Filter() {
    override fun match(key: IDimensionKeys): Boolean {
        return true
    }

    override fun toString(): String {
        return "Full"
    }
}
