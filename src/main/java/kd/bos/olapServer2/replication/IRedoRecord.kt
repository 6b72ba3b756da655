package kd.bos.olapServer2.replication

/**
 * A record of the redo log: what kind it is, the cube it belongs to (or the whole database when
 * isOlapLevel) and the transaction that wrote it.
 */
interface IRedoRecord {
    val redoType: RedoType
    val cubeId: Int
    val isOlapLevel: Boolean
    val tid: Long
}
