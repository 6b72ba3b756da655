/*
 * Decodes a redo entry whose body carries both the new values and an undo image. Every body starts
 * with a partition id int and a row index long at offset 4. Inserts follow with dimension ints
 * from offset 12 and measure entries up to the end. Updates store a short undo offset at 12 and
 * redo entries from 14 up to that offset. At the offset come the undo transaction id long and the
 * old measures. getMeasures, getUndoValues and undoTid all find the undo section through
 * getUndoStartOffset, which moves the shared body position, so each caller repositions afterwards.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

import kd.bos.olapServer2.common.ignoreValue
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.memoryMappedFiles.dynamicData.Encoding

class DMLRecordV2(head: RedoRecordHead, body: ByteBuffer) :
    AbstractDMLRecord(head, body) {

    override val partitionId: Int get() {
        return body.getInt(0)
    }

    override val rowIndex: Long get() {
        require(head.type == RedoType.UPDATE || head.type == RedoType.INSERT || head.type == RedoType.Compensation)
        return body.getLong(4)
    }

    /**
     * Reads the short at offset 12, leaving the body position at 14.
     */
    private fun getUndoStartOffset(): Short {
        require(head.type == RedoType.UPDATE || head.type == RedoType.Compensation)
        val pos: Int = 12
        body.position(pos)
        return body.short
    }

    /**
     * Slot matching works as in DMLRecord: an absent slot gets ignoreValue and the head is re-read
     * for the next slot, and the redo entries must end exactly at the undo offset.
     */
    override fun getMeasures(row: InputRow){
        require(head.type == RedoType.UPDATE || head.type == RedoType.Compensation)
        val undoOffset = getUndoStartOffset()
        var pos: Int = 14
        body.position(pos)
        val decoder = Encoding()
        val measureCount: Int = row.values.count
        for (i in 0 until measureCount) {
            if (pos >= undoOffset) {
                row.setMeasureValue(i, ignoreValue)
            } else {
                val measureHead = RedoRecordMeasureHead(body.short)
                if (measureHead.index != i) {
                    row.setMeasureValue(i, ignoreValue)
                    body.position(pos)
                } else {
                    pos += 2 + measureHead.length
                    // For inline entries, zero means null and any other value is decoded from its
                    // low 31 bits; other entries are a byte string of the head's length.
                    if (measureHead.decodeType) {
                        val intValue = body.int
                        if (intValue == 0) {
                            row.setMeasureValue(measureHead.index, null)
                        } else {
                            val v: Double = decoder.decode(intValue and 0x7FFFFFFF)
                            row.setMeasureValue(measureHead.index, v);
                        }
                    } else {
                        val buf = ByteArray(measureHead.length)
                        body.get(buf, 0, measureHead.length)
                        val v = decoder.decode(buf, measureHead.length)
                        row.setMeasureValue(measureHead.index, v);
                    }
                }
            }
        }
        require(pos.toShort() == undoOffset)
    }

    override fun getRow(row: InputRow, realDimensionCount: Int) {
        require(head.type == RedoType.INSERT)
        val buf = body
        // Dimensions start after the partition id and the row index, 4 + 8 bytes.
        buf.position(12)
        for (i in 0 until realDimensionCount) {
            row.setDimensionValue(i, buf.int)
        }
        val decoder = Encoding()
        while (buf.remaining() > 0) {
            val measureHead = RedoRecordMeasureHead(buf.short)
            if (measureHead.decodeType) {
                val intValue = buf.int
                if (intValue == 0) {
                    row.setMeasureValue(measureHead.index, null)
                } else {
                    val v: Double = decoder.decode(intValue and 0x7FFFFFFF)
                    row.setMeasureValue(measureHead.index, v);
                }
            } else {
                val arr = ByteArray(measureHead.length)
                buf.get(arr, 0, measureHead.length)
                val v = decoder.decode(arr, measureHead.length)
                row.setMeasureValue(measureHead.index, v);
            }
        }
    }

    override fun getUndoValues(row: InputRow) {
        when (head.type) {
            // Undoing an insert sets every measure to null.
            RedoType.INSERT -> {
                val measureCount: Int = row.values.count
                for (i in 0 until measureCount) {
                    row.setMeasureValue(i, null)
                }
                return
            }

            RedoType.UPDATE -> {
                // Skips the 8-byte undo transaction id to reach the old measures.
                val pos = getUndoStartOffset() + 8
                body.position(pos)
                val decoder = Encoding()
                val measureCount: Int = row.values.count
                // Reads exactly as many entries as the row has measures, without slot matching;
                // each value lands at the index given in its head.
                for (i in 0 until measureCount) {
                    val measureHead = RedoRecordMeasureHead(body.short)
                    if (measureHead.decodeType) {
                        val intValue = body.int
                        if (intValue == 0) {
                            row.setMeasureValue(measureHead.index, null)
                        } else {
                            val v: Double = decoder.decode(intValue and 0x7FFFFFFF)
                            row.setMeasureValue(measureHead.index, v);
                        }
                    } else {
                        val buf = ByteArray(measureHead.length)
                        body.get(buf, 0, measureHead.length)
                        val v = decoder.decode(buf, measureHead.length)
                        row.setMeasureValue(measureHead.index, v);
                    }
                }
                return
            }

            else -> throw NotSupportedException("unexpected record type " + head.type.name)
        }
    }

    override val undoTid: Long get() {
        return when (head.type) {
            // An insert has no earlier transaction, so it reports -1.
            RedoType.INSERT -> {
                -1
            }

            RedoType.UPDATE, RedoType.Compensation -> {
                // The undo section begins with the transaction id long.
                body.position(getUndoStartOffset().toInt())
                body.long
            }

            else -> {
                throw NotSupportedException("unexpected record type " + head.type.name);
            }
        }
    }


    override fun consolidate(record: IDMLRecord): IDMLRecord {
        throw NotSupportedException("DMLRecordV2 not support consolidate");
    }
}
