/*
 * Contract that maps a cell's dimension keys to an integer date value.
 */
package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer2.dataEntities.IDimensionKeys

interface IDateValueGetter {
    fun getDateValue(key: IDimensionKeys): Int
}
