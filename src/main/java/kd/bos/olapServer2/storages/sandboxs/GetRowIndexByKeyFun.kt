package kd.bos.olapServer2.storages.sandboxs

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * Gives the global row index of a key in the real cube, or -1 when the cube has no such row.
 */
fun interface GetRowIndexByKeyFun {
    fun invoke(key: IDimensionKeys): Long
}
