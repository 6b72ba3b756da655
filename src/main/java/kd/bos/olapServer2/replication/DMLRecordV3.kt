/*
 * Decodes a redo entry whose partition id and first/last fragment flags sit in the head, so the
 * body starts with a row index long. Inserts follow with dimension ints from offset 8 and measure
 * entries up to the end. Updates hold redo entries from offset 8 up to an undo offset stored as
 * the body's last int. The undo section starts with the transaction id long, followed by the old
 * measures. Each measure entry is an int head, a long and, for entries that are not inline,
 * payload bytes, all decoded by parseMeasure. consolidate joins fragments into one record.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.Encoding
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.EncodingVersion

class DMLRecordV3(head: RedoRecordHeadV3, body: ByteBuffer) :
    AbstractDMLRecord(head, body) {

    companion object {
        /**
         * Reads bits 48 to 55 of an inline value as its length; for example 0x0005000000000000
         * gives 5.
         */
        fun getLength(indexValue: Long): Int {
            return ((indexValue and 0x00FF000000000000) shr 48).toInt()
        }
    }

    override val partitionId: Int get() {
        require(head is RedoRecordHeadV3)
        return head.partitionId
    }

    override val rowIndex: Long get() {
        require(head.type == RedoType.UPDATE || head.type == RedoType.INSERT || head.type == RedoType.Compensation)
        return body.getLong(0)
    }

    override fun isEofDML(): Boolean {
        require(head is RedoRecordHeadV3)
        return head.eof == 1
    }

    override fun isBofDML(): Boolean {
        require(head is RedoRecordHeadV3)
        return head.bof == 1
    }

    override fun consolidate(record: IDMLRecord): IDMLRecord {
        // 合并两条记录：先放record的body，再放本条的body；
        // 新head的类型、bof、cubeId、tid、partitionId取自record，eof取自本条
        require(record is DMLRecordV3 && record.head is RedoRecordHeadV3);
        // The getters move each position, so clear() resets it to zero and the limit to the
        // capacity, and the whole of both bodies is copied.
        val conBody = ByteBuffer.allocate(record.body.capacity() + body.capacity())
        record.body.clear()
        body.clear()
        conBody.put(record.body)
        conBody.put(body)

        require(head is RedoRecordHeadV3)
        val dmlHead = RedoRecordHeadV3(
            record.redoType, conBody.capacity(),
            record.head.bof, head.eof,
            record.head.cubeId, record.head.tid, record.head.partitionId
        )

        return DMLRecordV3(dmlHead, conBody);
    }

    private fun getUndoStartOffset(): Int {
        require(head.type == RedoType.UPDATE || head.type == RedoType.Compensation)
        // The last four bytes of the body, found through head.length, hold the undo offset.
        val pos: Int = head.length - 4
        body.position(pos)
        return body.int
    }

    override fun getMeasures(row: InputRow) {
        require(head.type == RedoType.UPDATE || head.type == RedoType.Compensation)
        val undoOffset = getUndoStartOffset()
        // Redo entries start after the 8-byte row index.
        var pos: Int = 8
        body.position(pos)
        val decoder = Encoding(EncodingVersion.V3)
        while (pos < undoOffset) {
            val measureHead = RedoRecordMeasureHeadV3(body.getInt())
            parseMeasure(measureHead, row, decoder)
            // The position is set from the head's length after each entry, so the next head is
            // found even if parseMeasure reads fewer bytes. Unlike DMLRecord, an absent measure is
            // left untouched rather than set to ignoreValue.
            pos += 4 + measureHead.length
            body.position(pos)
        }

        require(pos == undoOffset)
    }

    override fun getRow(row: InputRow, realDimensionCount: Int) {
        require(head.type == RedoType.INSERT)
        val buf = body
        buf.position(8)
        for (i in 0 until realDimensionCount) {
            row.setDimensionValue(i, buf.int)
        }
        val decoder = Encoding(EncodingVersion.V3)
        // Nothing repositions here, so parseMeasure must consume each entry exactly.
        while (buf.remaining() > 0) {
            val measureHead = RedoRecordMeasureHeadV3(buf.getInt())
            parseMeasure(measureHead, row, decoder)
        }
    }


    override val undoTid: Long get() {
        return when (head.type) {
            RedoType.INSERT -> {
                -1
            }

            RedoType.UPDATE, RedoType.Compensation -> {
                body.position(getUndoStartOffset())
                body.long
            }

            else -> {
                throw NotSupportedException("unexpected record type " + head.type.name);
            }
        }
    }

    override fun getUndoValues(row: InputRow) {
        when (head.type) {
            RedoType.INSERT -> {
                val measureCount: Int = row.values.count
                for (i in 0 until measureCount) {
                    // Undoing an insert sets every measure to undefined.
                    row.setMeasureValue(i, undefined)
                }
                return
            }

            RedoType.UPDATE -> {
                val pos = getUndoStartOffset() + 8
                body.position(pos)
                val decoder = Encoding(EncodingVersion.V3)
                // 末尾4个字节是undo的起始偏移
                while (body.remaining() > 4) {
                    val measureHead = RedoRecordMeasureHeadV3(body.getInt())
                    parseMeasure(measureHead, row, decoder)
                }
                return
            }

            else -> throw NotSupportedException("unexpected record type " + head.type.name)
        }
    }

    private fun parseMeasure(measureHead: RedoRecordMeasureHeadV3, row: InputRow, decoder: Encoding) {
        if (measureHead.decodeType) {
            // A zero long means undefined, and a negative long is decoded on its own. A positive
            // long also carries a length in bits 48 to 55.
            val intValue = body.getLong()
            if (intValue == 0L) {
                row.setMeasureValue(measureHead.index, undefined)
            } else if (intValue < 0) {
                var v = decoder.decode(intValue)
                row.setMeasureValue(measureHead.index, v);
            } else {
                val len = Companion.getLength(intValue)
                val v = decoder.decode(intValue, len )
                row.setMeasureValue(measureHead.index, v);
            }
        } else {
            val buf = ByteArray(measureHead.length)
            val intValue = body.getLong()
            // The head length counts the 8-byte long prefix, so the payload is the length minus 8;
            // for example, length 20 gives 12 payload bytes.
            val contentLen =
                measureHead.length - 8
            body.get(buf, 0, contentLen)
            val v = decoder.decode(intValue, buf, contentLen)
            row.setMeasureValue(measureHead.index, v);
        }
    }
}
