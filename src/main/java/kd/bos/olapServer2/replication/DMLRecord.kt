/*
 * Decodes one redo log entry from its byte body and replays it into a cube writer. An INSERT body
 * holds a partition id int, then the non-mark dimension ints, then measure entries up to the end
 * of the body. An UPDATE body holds the partition id, a row index int at offset 4, and measure
 * entries from offset 8. replayDML picks getRow or getMeasures by type and passes the filled
 * InputRow to add4Redo or update4Redo. These records carry no undo image and cannot be merged, so
 * those members throw.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

import kd.bos.olapServer2.common.ignoreValue
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.toLongNoNegative
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.memoryMappedFiles.dynamicData.Encoding
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter

class DMLRecord(head: RedoRecordHead, body: ByteBuffer) :
    AbstractDMLRecord(head, body) {
    override fun replayDML(cube: CubeWorkspace, writer: IInputRowWriter, row: InputRow, isSkip: Boolean, isAddOrUpdate: Boolean) {
        // The same InputRow is filled for each record, so it is reset first to keep values from an
        // earlier record out of this one.
        row.reset()
        when (redoType) {
            RedoType.INSERT -> {
                val partitionId = this.partitionId
                // 分区的标记维度不在记录中存储
                val markDimensionCount = if (partitionId >= 0) {
                    cube.metadata.partitionItems[partitionId].markDimensionsAndMembers.size
                } else {
                    0
                }
                // Example: with six keys and a partition that has two mark dimensions, four
                // dimension ints are read from the body.
                getRow(row, row.keys.count - markDimensionCount)
                // A skipped insert is still written, only with its measures cleared.
                if (isSkip) {
                    clearMeasures(row)
                }
                writer.add4Redo(partitionId, row.keys, row.values, -1L)
            }

            RedoType.UPDATE, RedoType.Compensation -> {
                // A skipped update writes nothing at all.
                if (isSkip) {
                    return
                }
                getMeasures(row)
                writer.update4Redo(partitionId, rowIndex, row.values, null)
            }

            else -> throw NotSupportedException("not supported type: $redoType")
        }
    }

    override val partitionId: Int get() {
        require(head.type == RedoType.INSERT || head.type == RedoType.UPDATE)
        return body.getInt(0)
    }

    override val rowIndex: Long get() {
        require(head.type == RedoType.UPDATE)
        // The row index is stored as a 4-byte int and widened through toLongNoNegative.
        return toLongNoNegative(body.getInt(4))
    }

    /**
     * Measure slots are walked in index order, and the body lists only the measures present, each
     * with a short head. For a slot with no entry, ignoreValue is set and the position is rewound
     * so the same head is tried against the next slot. Example: three measures with entries for 0
     * and 2: slot 0 matches, slot 1 reads head 2, sets ignoreValue and rewinds, and slot 2
     * re-reads that head and matches.
     */
    override fun getMeasures(row: InputRow){
        require(head.type == RedoType.UPDATE)
        var pos: Int = 8
        body.position(pos)
        val decoder = Encoding()
        val measureCount: Int = row.values.count
        for (i in 0 until measureCount) {
            // Past the stated length there are no entries left, so each remaining slot is ignored.
            if (pos >= head.length) {
                row.setMeasureValue(i, ignoreValue)
            } else {
                val measureHead = RedoRecordMeasureHead(body.short)
                if (measureHead.index != i) {
                    row.setMeasureValue(i, ignoreValue)
                    body.position(pos)
                } else {
                    pos += 2 + measureHead.length
                    if (measureHead.decodeType) {
                        val intValue = body.int
                        // An inline zero means null; any other value has its top bit masked off
                        // before decoding.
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
        // The entries must end exactly at the stated length.
        require(pos == head.length)
    }

    /**
     * Reads dimensions from offset 4, after the partition id, then decodes measure entries until
     * no bytes remain, so the buffer limit must mark the end of the record.
     */
    override fun getRow(row: InputRow, realDimensionCount: Int) {
        require(head.type == RedoType.INSERT)
        val buf = body
        buf.position(4)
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
        throw NotSupportedException();
    }

    override val undoTid: Long get() {
        throw NotSupportedException();
    }

    override fun dmlRecordToString(): String {
        val sb = StringBuilder()
        when (redoType) {
            // Inserts print only the cube and transaction; updates also print the partition and
            // row index.
            RedoType.INSERT -> sb.append("cubeID: ")
                .append(head.cubeId).append(", ").append("tid: ").append(head.tid).append(", insert\n")
            RedoType.UPDATE -> sb.append("cubeID: ").append(head.cubeId).append(", ").append("tid: ")
                .append(head.tid).append(", ").append("update, ")
                .append("partitionID: ").append(partitionId).append(", ").append("rowIndex: ")
                .append(rowIndex).append('\n')
            else -> throw NotSupportedException("Don't support such type: " + head.type.name)
        }

        return sb.toString()
    }

    override fun consolidate(record: IDMLRecord): IDMLRecord {
        throw NotSupportedException("DMLRecord not support consolidate");
    }
}
