package kd.bos.olapServer2.storages.tempStorages

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * One factor value of a calculation unit at a target key. A negative factorId carries no factor.
 */
class CalcUnitFactor(
    val targetKey: IDimensionKeys,
    val calcUnitId: Int,
    val mainCubeRowIndex: Long,
    val factorId: Int,
    val value: Any?
)
