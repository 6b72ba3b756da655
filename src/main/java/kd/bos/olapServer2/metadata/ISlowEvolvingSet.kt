/*
 * Callable lookup from dimension keys, completed with a dimension collection.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.dataEntities.IDimensionKeys

interface ISlowEvolvingSet {
    operator fun invoke(key: IDimensionKeys): Any?
    fun endBuild(dimensions: DimensionCollection)
}
