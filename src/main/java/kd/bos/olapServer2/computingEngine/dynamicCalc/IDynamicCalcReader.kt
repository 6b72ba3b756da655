/*
 * Row cursor for dynamic calculation; after next returns true, the key and value describe the
 * current row.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * 动态计算阅读器：逐行读出维度键与度量值。
 */
interface IDynamicCalcReader : IIterator {
    val currentDimensionKey: IDimensionKeys

    val currentValue: Any?
}
