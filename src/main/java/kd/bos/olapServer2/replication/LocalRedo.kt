/*
 * Buffers redo log records in a local heap ByteBuffer and hands them to an IReplicationMaster in
 * chunks of at most maxCopyBufferLen bytes. Each add method reserves a 19-byte header slot and
 * appends the body with relative puts. It then fills the header with absolute puts once the
 * content length and begin/end flags are known. A record too large for the current chunk is split:
 * pageRecord closes the current fragment, ships the buffer and restarts at offset 0 with bof
 * cleared, and eof is set only on the last fragment. forceMerge stores the LSN that the master
 * returns, and flushSyncSlaves passes that LSN to syncSlaves.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

import kd.bos.olapServer2.common.MAX_MEASURE_BYTE_SIZE
import kd.bos.olapServer2.common.ignoreValue
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.EncodeContext
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.Encoding
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.EncodingVersion
import kd.bos.olapServer2.tools.MeasureTools
import kd.bos.olapServer2.transactions.TransactionStatus

import kotlin.text.Charsets

class LocalRedo(private val master: IReplicationMaster) {

    /**
     * Capacity is 8170 + 4096 = 12266 bytes, so a record that starts below 8170 may run past it;
     * forceMerge then ships that record on its own.
     */
    private val buffer = ByteBuffer.allocate(localRedoBufferLen)
    /**
     * Start offset of the newest record, which forceMerge uses to split the buffer; merge resets
     * it to 0.
     */
    private var lastRecordPosition: Int = 0

    /**
     * LSN returned by the last master.forceMerge; it stays -1 until the first merge, and
     * flushSyncSlaves skips syncSlaves while it is -1.
     */
    private var lastMergePageLSN: Long = -1

    /**
     * addTranStatusRecord does not bump this and nothing here resets it, so flushSyncSlaves
     * short-circuits only before the first counted record.
     */
    var opRecordCount: Int = 0
        get() = field
        private set

    private fun writeRecordHead(
        buf: ByteBuffer,
        position: Int,
        redoType: RedoType,
        length: Int,
        cubeId: Int,
        tid: Long,
        bof: Int,
        eof: Int,
        partitionId: Int)
            : Int {
        // The length field has 13 bits; a fragment carries at most 8170 - 19 = 8151 content bytes,
        // which is below 8192.
        require(0 <= length && length < 1 shl 13)
        var index = position
        // For example, type code 2 with length 100 gives 2*8192 + 100 = 16484.
        val code = (length or (redoType.code.toInt() shl 13)).toShort()
        buf.putShort(index, code)
        index += 2
        // bof goes to bit 7 and eof to bit 6; a single-fragment record has both set, giving 0xC0.
        val flag = (bof shl 7 or (eof shl 6)).toByte()
        buf.put(index, flag)
        index += 1
        buf.putInt(index, cubeId)
        index += 4
        buf.putLong(index, tid)
        index += 8
        buf.putInt(index, partitionId)
        // Absolute puts leave the buffer position unchanged; the return value is always 19.
        return index + 4 - position
    }

    private fun writeKey(buf: ByteBuffer, key: IDimensionKeys): Int {
        for (i in 0 until key.count) {
            buf.putInt(key[i])
        }
        return key.count shl 2
    }

    private fun writeRecordMeasureHead(
        buf: ByteBuffer,
        decodeType: Boolean,
        index: Int,
        length: Int)
            : Int {
        require(0 <= index && index < 2001 && 0 <= length && length < MAX_MEASURE_BYTE_SIZE)
        // For example, index 5 with length 12 gives 5*65536 + 12 = 327692, and decodeType
        // additionally sets the sign bit.
        val head = if (decodeType) index shl 16 or length or 0x80000000.toInt() else index shl 16 or length
        buf.putInt(head)
        return recordMeasureHead
    }

    /**
     * Layout: row index (8 bytes), key ints, then measures. Row index and key get no room check;
     * every add method ends by merging once no more than prepareLen bytes remain free.
     */
    fun addInsertRecord(tid: Long, cubeId: Int, partitionId: Int, key: IDimensionKeys, value: IMeasureValues, index: Long) {
        ++opRecordCount
        val recordStatus = occupyRecodeHead(buffer)
        recordStatus._contentLength += writeRowIndex(buffer, index)
        recordStatus._contentLength += writeKey(buffer, key)
        writeMeasureValues(buffer, tid, cubeId, value, recordStatus, RedoType.INSERT, partitionId)
        recordStatus.endPageRecord()
        // The header goes in last, at _startIndex, which is 0 if the record was paged.
        writeRecordHead(buffer, recordStatus._startIndex, RedoType.INSERT, recordStatus._contentLength, cubeId, tid, recordStatus._bof, recordStatus._eof, partitionId)
        if (buffer.remaining() <= prepareLen) {
            forceMerge()
        }
    }

    /**
     * writeMeasure copies bytes from encodeContext.current, so each encode must be followed by its
     * writeMeasure before any other encode.
     */
    private val encoder = Encoding(EncodingVersion.V3)
    private val encodeContext = EncodeContext()

    private fun writeMeasureValues(buf: ByteBuffer, tid: Long, cubeId: Int, value: IMeasureValues,
                                   recordStatus: RedoRecordStatus, redoType: RedoType, partitionId: Int, autoCut:Boolean=false)
            : Int {
        var sumLength = 0
        for (i in 0 until value.count) {
            val currentValue = value.getMeasureValue(i)
            // The identity check drops these measures from the record entirely.
            if (currentValue === ignoreValue) continue
            var longValue = encoder.encode(value.getMeasureValue(i), encodeContext)
            // With decodeType the 8-byte long alone holds the value; otherwise the long is
            // followed by encodeContext.len extra bytes.
            var decodeType = longValue <= 0 || encodeContext.len <= 6
            var length = if (decodeType) 8 else 8 + encodeContext.len
            // autoCut is true only for undo values: an oversize String is truncated and
            // re-encoded, and any other type has its length clamped to MAX_MEASURE_BYTE_SIZE - 1
            // so the head's range check passes.
            if(autoCut && length >= MAX_MEASURE_BYTE_SIZE){
                if(currentValue is String){
                    val truncateStr = MeasureTools.securityCutStringMeasure(currentValue)
                    longValue = encoder.encode(truncateStr, encodeContext)
                    decodeType = longValue <= 0 || encodeContext.len <= 6
                    length = if (decodeType) 8 else 8 + encodeContext.len
                }else{
                    length = MAX_MEASURE_BYTE_SIZE - 1
                }
            }
            val measureLength = length + recordMeasureHead
            // Paging before the write means a measure never spans fragments and a fragment plus
            // its header stays within maxCopyBufferLen.
            if (buf.remaining() < measureLength || (measureLength + recordStatus._contentLength + recordHeadLength) > maxCopyBufferLen) {
                pageRecord(buf, recordStatus, tid, cubeId, redoType, partitionId)
            }
            val len = writeMeasure(buf, decodeType, value.getMeasureIndex(i), length, longValue)
            require(len == measureLength)
            recordStatus._contentLength += len
            // sumLength keeps counting across fragments, so callers get a logical offset within
            // the whole record.
            sumLength += len
        }
        return sumLength
    }

    /**
     * Writes the header with eof still 0, resets the status, empties the buffer through
     * forceMerge, then reserves the new fragment's header at offset 0.
     */
    private fun pageRecord(buf: ByteBuffer, recordStatus: RedoRecordStatus, tid: Long, cubeId: Int, redoType: RedoType, partitionId: Int) {
        writeRecordHead(buf, recordStatus._startIndex, redoType, recordStatus._contentLength, cubeId, tid, recordStatus._bof, recordStatus._eof, partitionId)
        recordStatus.pageRecord()
        forceMerge()
        buf.position(recordHeadLength)
    }

    /**
     * The new status starts with bof=1 and eof=0.
     */
    private fun occupyRecodeHead(buf: ByteBuffer): RedoRecordStatus {
        val startIndex = buf.position()
        lastRecordPosition = startIndex
        buf.position(startIndex + recordHeadLength)
        return RedoRecordStatus(startIndex, 0)
    }

    private fun writeRowIndex(buf: ByteBuffer, rowIndex: Long): Int {
        buf.putLong(rowIndex)
        return 8
    }

    /**
     * Writes the 4-byte head, then the long, then length - 8 extra bytes when decodeType is false;
     * it returns head plus length.
     */
    private fun writeMeasure(buf: ByteBuffer, decodeType: Boolean, position: Int, length: Int, longValue: Long): Int {
        val headLength = writeRecordMeasureHead(buf, decodeType, position, length)
        if (decodeType) buf.putLong(longValue) else {
            buf.putLong(longValue)
            buf.put(encodeContext.current, 0, length - 8)
        }
        return headLength + length
    }

    /**
     * Layout: row index, redo measures, undoTid, undo measures (autoCut), then undoStartPos.
     */
    fun addUpdateRecord(tid: Long, cubeId: Int, partitionId: Int, index: Long, value: IMeasureValues, undoTid: Long, undoValue: IMeasureValues) {
        ++opRecordCount
        val recordStatus = occupyRecodeHead(buffer)
        recordStatus._contentLength += writeRowIndex(buffer, index)
        // The left operand is read before the call, so with three inline measures of 12 bytes each
        // this gives 8 + 36 = 44, the logical offset of undoTid.
        val undoStartPos = recordStatus._contentLength + writeMeasureValues(buffer, tid, cubeId, value, recordStatus, RedoType.UPDATE, partitionId)
        // Fixed fields page under the same rule as measures.
        if ((8 + recordStatus._contentLength + recordHeadLength) > maxCopyBufferLen || buffer.remaining() < 8) {
            pageRecord(buffer, recordStatus, tid, cubeId, RedoType.UPDATE, partitionId)
        }
        buffer.putLong(undoTid)
        recordStatus._contentLength += 8
        writeMeasureValues(buffer, tid, cubeId, undoValue, recordStatus, RedoType.UPDATE, partitionId, true)
        if ((4 + recordStatus._contentLength + recordHeadLength) > maxCopyBufferLen || buffer.remaining() < 4) {
            pageRecord(buffer, recordStatus, tid, cubeId, RedoType.UPDATE, partitionId)
        }
        buffer.putInt(undoStartPos)
        recordStatus._contentLength += 4
        recordStatus.endPageRecord()
        writeRecordHead(buffer, recordStatus._startIndex, RedoType.UPDATE, recordStatus._contentLength, cubeId, tid, recordStatus._bof, recordStatus._eof, partitionId)

        if (buffer.remaining() <= prepareLen) {
            forceMerge()
        }
    }

    /**
     * Layout: row index, measures, rollbackTid, then undoStartPos, which points at rollbackTid.
     */
    fun addCompensationRecord(tid: Long, cubeId: Int, partitionId: Int, index: Long, value: IMeasureValues, rollbackTid: Long) {
        ++opRecordCount
        val recordStatus = occupyRecodeHead(buffer)
        recordStatus._contentLength += writeRowIndex(buffer, index)
        val undoStartPos = recordStatus._contentLength + writeMeasureValues(buffer, tid, cubeId, value, recordStatus, RedoType.Compensation, partitionId)
        if ((8 + recordStatus._contentLength + recordHeadLength) > maxCopyBufferLen || buffer.remaining() < 8) {
            pageRecord(buffer, recordStatus, tid, cubeId, RedoType.Compensation, partitionId)
        }
        buffer.putLong(rollbackTid)
        recordStatus._contentLength += 8
        if ((4 + recordStatus._contentLength + recordHeadLength) > maxCopyBufferLen || buffer.remaining() < 4) {
            pageRecord(buffer, recordStatus, tid, cubeId, RedoType.Compensation, partitionId)
        }
        buffer.putInt(undoStartPos)
        recordStatus._contentLength += 4
        recordStatus.endPageRecord()
        writeRecordHead(buffer, recordStatus._startIndex, RedoType.Compensation, recordStatus._contentLength, cubeId, tid, recordStatus._bof, recordStatus._eof, partitionId)

        if (buffer.remaining() <= prepareLen) {
            forceMerge()
        }
    }

    fun addDDLRecord(tid: Long, cubeId: Int, command: String) {
        ++opRecordCount
        val cmdBytes = command.toByteArray(Charsets.UTF_8)

        val recordStatus = occupyRecodeHead(buffer)
        var remainingLength = cmdBytes.size
        var offset = 0
        // Trace for 20000 bytes on an empty buffer: 12247 bytes remain free after the header, so
        // the chunk is 8151; 11849 bytes are left, which with the header exceeds 8170, so another
        // 8151-byte chunk is written; 3698 are left and fit, so the loop exits.
        while (buffer.remaining() < remainingLength || (remainingLength + recordHeadLength) > maxCopyBufferLen) {
            val writeLength = kotlin.math.min( buffer.remaining(), maxCopyBufferLen-recordHeadLength)
            recordStatus._contentLength = writeLength
            remainingLength -= writeLength
            buffer.put(cmdBytes, offset, writeLength)
            offset += writeLength

            // When the last chunk was written here the record is closed now, and the block after
            // the loop is skipped.
            if (remainingLength == 0) {
                recordStatus.endPageRecord()
                writeRecordHead(buffer, recordStatus._startIndex, RedoType.METADATA, recordStatus._contentLength, cubeId, tid, recordStatus._bof, recordStatus._eof, -1)
            } else {
                pageRecord(buffer, recordStatus, tid, cubeId, RedoType.METADATA, -1)
            }
        }

        // The tail fits in one fragment, so its header length is remainingLength.
        if (remainingLength > 0) {
            recordStatus.endPageRecord()
            buffer.put(cmdBytes, offset, remainingLength)
            writeRecordHead(buffer, recordStatus._startIndex, RedoType.METADATA, remainingLength, cubeId, tid, recordStatus._bof, recordStatus._eof, -1)
        }
        if (buffer.remaining() <= prepareLen) {
            forceMerge()
        }
    }

    fun addCubeRecoverRecord(tid: Long, cubeId: Int, cubeName: ByteArray, fileName: ByteArray) {
        ++opRecordCount
        val startIndex = buffer.position()
        lastRecordPosition = startIndex
        // The length is known up front, so a single fragment with bof=eof=1 is written; the 2
        // counts the two one-byte length prefixes.
        writeRecordHead(buffer, startIndex, RedoType.CubeRecover, cubeName.size + fileName.size + 2, cubeId, tid, 1, 1, -1)
        buffer.position(startIndex + recordHeadLength)
        require(cubeName.size < 256)
        buffer.put(cubeName.size.toByte())
        buffer.put(cubeName)
        require(fileName.size < 256)
        buffer.put(fileName.size.toByte())
        buffer.put(fileName)
        // This record is always shipped immediately.
        forceMerge()
    }

    /**
     * The body is a single status byte.
     */
    fun addTranStatusRecord(tid: Long, cubeId: Int, status: TransactionStatus) {
        val startIndex = buffer.position()
        lastRecordPosition = startIndex
        writeRecordHead(buffer, startIndex, RedoType.TranStatus, 1, cubeId, tid, 1, 1, -1)
        buffer.position(startIndex + recordHeadLength)
        buffer.put(status.code)
        if (buffer.remaining() <= prepareLen) {
            forceMerge()
        }
    }

    /**
     * For example, with position 9000 and the last record at 8000, the first 8000 bytes are
     * shipped and the 1000-byte record slides to offset 0.
     */
    private fun merge(lastRecordStartPosition: Int, lastRecordEndPosition: Int) {
        buffer.flip()
        if (lastRecordStartPosition == 0) {
            localBuffToRedoBuff(lastRecordEndPosition)
            buffer.clear()
        } else {
            localBuffToRedoBuff(lastRecordStartPosition)
            val tempBuffer = ByteBuffer.wrap(buffer.array(), lastRecordStartPosition, lastRecordEndPosition - lastRecordStartPosition)
            buffer.clear()
            buffer.put(tempBuffer)
        }
        lastRecordPosition = 0
    }

    private fun localBuffToRedoBuff(syncPosition: Int) {
        // The master receives at most 8170 bytes per call.
        require(syncPosition <= maxCopyBufferLen)
        val copyBuffer = ByteBuffer.wrap(buffer.array(), 0, syncPosition)
        lastMergePageLSN = master.forceMerge(copyBuffer)
    }

    /**
     * Past maxCopyBufferLen, the bytes before the newest record are shipped first, then the rest;
     * the buffer always ends empty.
     */
    fun forceMerge() {
        if (buffer.position() == 0) return
        if (buffer.position() > maxCopyBufferLen) {
            merge(lastRecordPosition, buffer.position())
        }
        merge(0, buffer.position())
    }

    /**
     * Returns the latest merge LSN, or -1 if nothing has been merged.
     */
    fun flushSyncSlaves(): Long {
        if (opRecordCount == 0) return lastMergePageLSN
        forceMerge()
        if (lastMergePageLSN != -1L) master.syncSlaves(lastMergePageLSN)
        return lastMergePageLSN
    }

    companion object {
        // redoType and length(2B) bof/eof flags(1B) cubeId(4B) tid(8B) partitionId(4B)
        private const val recordHeadLength = 2 + 1 + 4 + 8 + 4

        // decodeType(high bit) measure index(from bit 16) length(low 16 bits)
        const val recordMeasureHead = 4

        /**
         * The reserve kept free at the start of each record.
         */
        private const val maxRecordLen = 4096

        private const val prepareLen = maxRecordLen

        /**
         * Upper bound for one chunk passed to master.forceMerge and for one fragment including its
         * header.
         */
        const val maxCopyBufferLen = 8170

        private const val localRedoBufferLen = maxCopyBufferLen + prepareLen
    }

    /**
     * Tracks the current fragment's header offset, its content length and its begin/end flags.
     */
    private class RedoRecordStatus(var _startIndex: Int = 0, var _contentLength: Int = 0) {
        var _bof = 1
            private set
        var _eof = 0
            private set

        /**
         * Continuation fragments start at buffer offset 0 with bof cleared.
         */
        fun pageRecord() {
            _bof = 0
            _startIndex = 0
            _contentLength = 0
        }

        fun endPageRecord() {
            _eof = 1
        }
    }
}
