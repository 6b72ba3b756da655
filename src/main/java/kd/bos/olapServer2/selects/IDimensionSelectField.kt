/*
 * Select field for a dimension, whose Int current value getCurrentValue returns boxed.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.metadata.Dimension

interface IDimensionSelectField : ISelectField {
    val dimension: Dimension
    val current: Int
    override fun getCurrentValue(): Any? {
        return current
    }
}
