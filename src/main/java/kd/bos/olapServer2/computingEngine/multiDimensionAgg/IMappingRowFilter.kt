/*
 * Declares a chainable mapping-row filter that writes its matches for a key set into a
 * LocalSafeArray and can be copied with remapped row indexes, with content-based equality and
 * hashing.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.dataEntities.IDimensionKeys

internal interface IMappingRowFilter
{
  fun match(factor: IDimensionKeys, result: LocalSafeArray)
  fun copy(filter: INumberSetFilter, rowsIndexMapping: IntArray): IMappingRowFilter?
  infix fun contentEquals(other: IMappingRowFilter): Boolean
  fun contentHashCode(): Int
  var next: IMappingRowFilter?

}
