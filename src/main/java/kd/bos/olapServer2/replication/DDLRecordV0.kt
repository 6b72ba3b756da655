/*
 * Version-0 metadata redo record that reassembles a DDL statement split over several records,
 * decides whether it acts at OLAP or cube level, and replays it against the workspace. Cube id 0
 * marks OLAP-level commands, which replayDDL sends to cube creation. Any other id sends the JSON
 * command to the metadata executor for that cube, under the cube's metadata write lock. Decoding
 * follows the same zero-terminated fragment rule as DDLRecord, and replay failures are rethrown
 * with the command text attached.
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

class DDLRecordV0(head: RedoRecordHead, body: ByteBuffer) : AbstractDDLRecord(head, body) {
    override fun parseCubeId(): Int {
        return head.cubeId
    }

    override fun parseDDlOlapLevel(): Boolean {
        return if (head.cubeId == 0) {
            // cubeId为0的记录属于OLAP级别
            true
        } else {
            // For a nonzero cube id, only cube create and drop commands count as OLAP level; all
            // other metadata commands stay at cube level.
            val commandStr = getDDLCommand()
            val command = JsonHelper.mapper.readValue<MetadataCommandInfo>(commandStr, MetadataCommandInfo::class.java)
            command.metadataType == MetadataTypes.Cube &&
            (command.action == CommandTypes.create || command.action == CommandTypes.drop)
        }
    }

    /**
     * 标志是否为DDL语句的终结记录, 因为DDL语句比较长, 所以可能需要拆分成几个记录
     * @return true代表本DDL语句的终结记录
     */
    private fun isEofCommand(): Boolean {
        require(head.type == RedoType.METADATA)
        return body.limit() >= head.length && body.get(head.length - 1).toInt() == 0
    }

    /**
     * 当前的DDL语句
     */
    private var _ddlCommandStr: String? = null
    override fun getDDLCommand(): String {
        require(head.type == RedoType.METADATA &&
                body.capacity() >= head.length) {
            Res.format(Res.dDLRecord_1,
                    head.type, head.length, body.capacity())
        }
        if (_ddlCommandStr == null) {
            // With head.length 10, a zero at index 9 gives the first 9 bytes. If the capacity is
            // exactly 10, the whole array is used, and a larger buffer keeps only the first 10
            // bytes.
            val result = if (isEofCommand()) {
                //去掉结束的0
                String(body.array().copyOf(head.length - 1))
            } else if (body.capacity() == head.length) {
                String(body.array())
            } else {
                String(body.array().copyOf(head.length))
            }
            _ddlCommandStr = result
        }
        return _ddlCommandStr!!
    }


    /**
     * 重放OLAP级别的DDL, 按命令中的id创建Cube
     */
    private fun replayOlapDDL(olap: OlapWorkspace) {
        val cmd = getDDLCommand()
        try {
            // 执行DDL命令
            val command = JsonHelper.mapper.readValue<MetadataCommandInfo>(cmd, MetadataCommandInfo::class.java)
            // A missing id property or non-numeric text throws inside the try, so it is reported
            // with the command like any other replay failure.
            val cubeId = command.properties["id"]!!.toInt()
            CubeCreateMetadataCommand(command, olap, cubeId).execute()
        } catch (e: Exception) {
            throw Res.getRuntimeException(Res.dDLRecordException_1, e, cmd)
        }
    }

    /**
     * 重放Cube级别的DDL, 在Cube的元数据写锁内执行
     */
    private fun replayCubeDDL(olap: OlapWorkspace, cube: CubeWorkspace) {
        val cmd = getDDLCommand()
        try {
            // 处理DDL命令
            val command = JsonHelper.mapper.readValue<MetadataCommandInfo>(cmd, MetadataCommandInfo::class.java)
            // The metadata change runs while the cube's write lock is held; the log line is
            // written after the lock is released.
            cube.metadataLock.enterWrite {
                MetadataCommandExecutor(command, olap, cube).run()
            }
            OlapLogger.info(Res.format(Res.dDLRecord_2, cube.metadata.name, cube.cubeId, cmd))
        } catch (e: Exception) {
            throw Res.getRuntimeException(Res.dDLRecordException_2, e, cube.metadata.name, cube.cubeId, cmd)
        }
    }

    override fun replayDDL(olapWorkspace: OlapWorkspace) {
        // Id 0 goes to cube creation. Otherwise the cube workspace is looked up by id before the
        // command is replayed.
        if (cubeId == 0) {
            replayOlapDDL(olapWorkspace)
            return
        }
        val cubeWorkspace = olapWorkspace.getCubeWorkspaceByCubeId(cubeId)
        replayCubeDDL(olapWorkspace, cubeWorkspace)
    }

    override val isEofDDL: Boolean
        get() = isEofCommand()

    override val isBofDDL: Boolean
        get() = true

    override fun consolidate(record: IRedoRecord): IDDLRecord {
        if (record !is DDLRecordV0) throw java.lang.IllegalArgumentException("current record must be DDLRecordV0")
        val conBody = ByteBuffer.allocate(record.body.capacity() + body.capacity())
        // The earlier record's body is rewound so it is copied in full ahead of this record's
        // bytes. The merged head keeps the earlier record's cube and transaction ids.
        record.body.clear()
        conBody.put(record.body)
        conBody.put(body)
        val ddlRecordHead = RedoRecordHead(RedoType.METADATA, conBody.capacity(), record.head.cubeId, record.head.tid)
        return DDLRecordV0(ddlRecordHead, conBody)
    }

}
