/*
 * Contract for a schema-change redo record that replays onto a workspace and merges its fragments.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.storages.OlapWorkspace

interface IDDLRecord: IRedoRecord {
    fun replayDDL(olapWorkspace: OlapWorkspace)
    val isEofDDL: Boolean
    val isBofDDL: Boolean
    fun consolidate(record: IRedoRecord): IDDLRecord
    fun getDDLCommand():String
}
