/*
 * Replays a logged DDL command against the workspace. The head's cube id encodes the scope. A
 * negative value marks an Olap-level command whose real cube id is its bitwise complement, and it
 * is replayed by creating a cube. A positive value names an existing cube, and its command runs
 * under that cube's metadata write lock. The command text comes from getDDLCommand and is parsed
 * as MetadataCommandInfo JSON on each use.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.CubeCreateMetadataCommand
import kd.bos.olapServer2.metadata.MetadataCommandExecutor
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

abstract class AbstractDDLRecord(val head: IRedoRecordHead, val body: ByteBuffer) : IDDLRecord {
    override val redoType: RedoType get() = head.type
    override val cubeId: Int get() = parseCubeId()
    open fun parseCubeId(): Int {
        val cId = head.cubeId
        // Zero is rejected; for example a head id of -6 gives ~(-6) = 5, while 5 stays 5.
        require(cId != 0)
        return if (cId < 0) cId.inv() else cId
    }

    open fun parseDDlOlapLevel(): Boolean {
        // cubeId为负值时为Olap级别的DDL
        return if (head.cubeId < 0)
            true
        else {
            // For positive ids, cube create and drop commands are still reported as Olap level,
            // and the JSON is parsed again on every read of isOlapLevel.
            val commandStr = getDDLCommand()
            val command = JsonHelper.mapper.readValue(commandStr, MetadataCommandInfo::class.java)
            command.metadataType == MetadataTypes.Cube &&
                    (command.action == CommandTypes.create || command.action == CommandTypes.drop)
        }
    }

    override val tid: Long get() = head.tid

    override val isOlapLevel: Boolean get() = parseDDlOlapLevel()

    override fun replayDDL(olapWorkspace: OlapWorkspace) {
        if (head.cubeId < 0)
            replayOlapDDL(olapWorkspace, cubeId)
        else {
            val cubeWorkspace = olapWorkspace.getCubeWorkspaceByCubeId(cubeId)
            replayCubeDDL(olapWorkspace, cubeWorkspace)
        }
    }

    private fun replayCubeDDL(olap: OlapWorkspace, cube: CubeWorkspace) {
        val cmd = this.getDDLCommand()
        try {
            val command = JsonHelper.mapper.readValue(cmd, MetadataCommandInfo::class.java)

            cube.metadataLock.enterWrite {
                MetadataCommandExecutor(command, olap, cube).run()
            }
        } catch (e: Exception) {
            // Any failure, including a JSON parse error, is rethrown as a runtime exception
            // carrying the cube name, the cube id and the raw command.
            throw Res.getRuntimeException(Res.abstractDDLRecordException_1, e, cube.metadata.name, cube.cubeId, cmd)
        }
    }

    private fun replayOlapDDL(olap: OlapWorkspace, createCubeId: Int) {
        val cmd = this.getDDLCommand()
        try {
            val command = JsonHelper.mapper.readValue(cmd, MetadataCommandInfo::class.java)
            // The decoded id is passed so the new cube gets the id recorded in the log.
            CubeCreateMetadataCommand(command!!, olap, createCubeId).execute()
        } catch (e: Exception) {
            throw Res.getRuntimeException(Res.abstractDDLRecordException_2, e, cmd)
        }
    }

    override fun toString(): String = "cubeID: $cubeId, tid: $tid, ${getDDLCommand()}\n"

}
