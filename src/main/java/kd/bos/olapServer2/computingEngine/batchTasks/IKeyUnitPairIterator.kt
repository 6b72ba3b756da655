/*
 * Cursor produced while collecting factors; after next returns true, the properties describe one
 * target key, the factor-unit pair behind it and the factor value.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.computingEngine.FactorUnit
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * 收集因子时的游标：当前目标键、产生它的因子与计算单元，以及因子的值。
 */
interface IKeyUnitPairIterator : IIterator {
    val factorUnit: FactorUnit

    val targetKey: IDimensionKeys

    val value: Any?

    /**
     * 目标在主立方体中的行号，-2 表示未知。
     */
    val targetKeyIndexAtMainCube: Long

    val writeNullToCube: Boolean
}
