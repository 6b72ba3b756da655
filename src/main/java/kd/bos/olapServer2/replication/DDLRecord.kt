/*
 * Holds one fragment of a metadata DDL statement that may be spread over several redo records. A
 * fragment whose byte at head.length - 1 is zero ends the statement. consolidate appends this
 * fragment to an earlier one, and getDDLCommand decodes the text once and caches it.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

import kd.bos.olapServer2.tools.Res

class DDLRecord(head: RedoRecordHead, body: ByteBuffer) : AbstractDDLRecord(head, body) {

    /**
     * 标志是否为DDL语句的终结记录, 因为DDL语句比较长, 所以可能需要拆分成几个记录
     * @return true代表本DDL语句的终结记录
     */
    private fun isEofCommand(): Boolean {
        require(head.type == RedoType.METADATA)
        // The limit check keeps the absolute get inside the buffer; a head length of 10 tests byte
        // index 9.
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
        // The text is decoded only on the first call, so later changes to body are not reflected
        // in the cached string.
        if (_ddlCommandStr == null) {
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

    override val isEofDDL: Boolean
        get() = isEofCommand()

    override val isBofDDL: Boolean
        get() = true

    override fun consolidate(record: IRedoRecord): IDDLRecord {
        // 日志记录必须是DDL记录的类型
        require(record is IDDLRecord)
        val prevRecord = record as DDLRecord
        val conBody = ByteBuffer.allocate(prevRecord.body.capacity() + this.body.capacity())
        // clear() resets the earlier body's position to 0 so its whole capacity is copied first;
        // with capacities 8 and 5, the merged body and head length are both 13.
        prevRecord.body.clear()
        conBody.put(prevRecord.body)
        conBody.put(body)
        val ddlRecordHead = RedoRecordHead(RedoType.METADATA, conBody.capacity(), record.head.cubeId, record.head.tid)
        return DDLRecord(ddlRecordHead, conBody)
    }
}
