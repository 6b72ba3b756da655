/*
 * Expression unit for stored values: it has no factors and no factor bitmap, and isCalculated is
 * false for every key.
 */
package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Member

class StoredUnit(xId : Int, target : Member) : ExpressionUnit(xId, target){
    override val factors: List<AggFactor>
        get() = emptyList()
    override val factorBitmap: Collection<Member>
        get() = emptyList()

    override fun isCalculated(key: IDimensionKeys) = false

    override fun toString(): String {
        return "StoredUnit"
    }
}
