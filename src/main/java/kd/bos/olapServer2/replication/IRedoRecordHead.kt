/*
 * Fields each redo head exposes; DMLRecordV3 reads length as its body size.
 */
package kd.bos.olapServer2.replication

/**
 * refer [DMLRecordV3]
 */
sealed interface IRedoRecordHead{
    val type:RedoType
    val length: Int
    val cubeId:Int
    val tid:Long
}
