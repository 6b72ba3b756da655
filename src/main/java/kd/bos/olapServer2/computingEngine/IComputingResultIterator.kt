/*
 * Cursor over computed results; after next returns true, the key, value and row index describe one
 * target cell.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * 计算结果的游标：当前目标的维度键、计算值，以及目标在主立方体中的行号（负数表示按键新增或更新）。
 */
interface IComputingResultIterator : IIterator {
    val targetKey: IDimensionKeys

    val targetValue: Any?

    val mainCubeRowIndex: Long
}
