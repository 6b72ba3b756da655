/*
 * Version-3 DDL redo record whose head carries explicit begin and end flags, so fragments do not
 * need a zero terminator. consolidate joins an earlier fragment with this one, and getDDLCommand
 * decodes the statement text and caches it.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

import kd.bos.olapServer2.tools.Res

/**
 * DDL重做日志记录, 通过日志头的bof/eof标志拆分和合并较长的DDL语句
 */
class DDLRecordV3(head : RedoRecordHeadV3, body : ByteBuffer) : AbstractDDLRecord(head, body) {

    override val isEofDDL: Boolean
        get() {
            require(head is RedoRecordHeadV3)
            return head.eof == 1
        }

    override val isBofDDL: Boolean
        get() {
            require(head is RedoRecordHeadV3)
            return head.bof == 1
        }

    override fun consolidate(record: IRedoRecord): IDDLRecord {
        // 日志记录必须是DDL记录的类型
        require(record is DDLRecordV3 && record.head is RedoRecordHeadV3)
        val conBody = ByteBuffer.allocate(record.body.capacity() + body.capacity())
        record.body.clear()
        // Both buffers are rewound so each is copied from position 0, whatever was read from them
        // before.
        this.body.clear()
        conBody.put(record.body)
        conBody.put(body)
        require(head is RedoRecordHeadV3)
        // The merged head takes bof from the earlier record and eof from this one, so joining the
        // first fragment through the last yields a record that is both beginning and end.
        val ddlRecordHead = RedoRecordHeadV3(RedoType.METADATA, conBody.capacity(), record.head.bof, head.eof, record.head.cubeId, record.head.tid, 0)
        return DDLRecordV3(ddlRecordHead, conBody)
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
            // No terminator is removed here; the statement text is exactly the first head.length
            // bytes.
            val result = if (body.capacity() == head.length) {
                String(body.array())
            } else {
                String(body.array().copyOf(head.length))
            }
            _ddlCommandStr = result
        }
        return _ddlCommandStr!!
    }
}
