package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys

interface IInputRowIndexMap {
    /**
     * The global row index of key (see RowIndexUtil), or -1 when the cube has no such row.
     */
    fun getKeyIndex(key: IDimensionKeys): Long
}
