/*
 * Adds per-row column data to the bitmap resources: Int values for a dimension and values of any
 * type for a measure.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure

interface IQueryResourceContainer : IBitmapResourceContainer {
    fun getDimensionList(dimension: Dimension): IImmutableListInt;
    fun getMeasureList(measure: Measure): IImmutableList<Any>;
}
