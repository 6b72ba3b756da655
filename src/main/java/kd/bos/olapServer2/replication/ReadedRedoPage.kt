/*
 * Decodes the records in one redo page, picking the header layout and the record class by the
 * page's format version. The first hasNext call on a freshly filled page moves past the header and
 * caps the limit at the page's stored length. Each next call reads one record header and copies
 * that record's body into a new buffer sized by the header length. Versions 0 to 2 share a
 * short-int-long header, version 3 adds a byte and an int, and versions 1 to 3 reject a zero
 * cubeId.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer
import kd.bos.olapServer2.tools.Res

class ReadedRedoPage() :
    RedoPage(),
    Iterator<IRedoRecord>
{
    override fun hasNext(): Boolean{
        // Position zero means the reader has just cleared and flipped the buffer, so this setup
        // runs once per page; later calls only check for remaining bytes.
        if (buffer.position() == 0) {
            // records start after the page header
            buffer.position(22)
            buffer.limit(len.toInt())
        }
        return buffer.hasRemaining()
    }

    /**
     * This relies on hasNext having run first on a newly filled page; otherwise decoding would
     * start at position zero, inside the page header.
     */
    override fun next(): IRedoRecord {
        return when (version.toInt()) {
            0 -> {
                val head = RedoRecordHead(buffer.short, buffer.int, buffer.long)
                // Copying the body advances the page buffer to the next record. For example, a
                // record at position 22 has a 14-byte header ending at 36, and a 40-byte body then
                // puts the next record at 76.
                val body = ByteBuffer.allocate(head.length).also {
                    buffer.get(it.array(), 0, head.length)
                }
                // In version 0, metadata records use the V0 DDL class, and compensation records
                // cannot be decoded.
                when (head.type) {
                    RedoType.METADATA -> DDLRecordV0(head, body)
                    RedoType.INSERT,
                    RedoType.UPDATE ->  DMLRecord(head, body)
                    RedoType.CubeRecover -> CubeRecoverRecordV0(head, body)

                    RedoType.TranStatus -> TranStatusRecord((head as IRedoRecordHead), body)

                    RedoType.Compensation -> throw Res.getRuntimeException("redo version 0 not support compensation record")
                }
            }
            1 -> {
                val headValue = buffer.short
                val cubeId = buffer.int
                val tid = buffer.long
                val head = RedoRecordHead(headValue, cubeId, tid)
                // A zero cubeId throws IllegalArgumentException before the body is read.
                require(cubeId != 0) {
                    "redoPage.v1 cubeId must be not equal to zero."
                }
                val body = ByteBuffer.allocate(head.length).also {
                    buffer.get(it.array(), 0, head.length)
                }
                when (head.type) {
                    RedoType.METADATA -> DDLRecord(head, body)
                    RedoType.INSERT,
                    RedoType.UPDATE ->  DMLRecord(head, body)

                    RedoType.CubeRecover -> CubeRecoverRecord((head as IRedoRecordHead), body)
                    RedoType.TranStatus -> TranStatusRecord((head as IRedoRecordHead), body)

                    RedoType.Compensation -> throw Res.getRuntimeException("redo version 1 not support compensation record")
                }
            }
            2 -> {
                val headValue = buffer.short
                val cubeId = buffer.int
                val tid = buffer.long
                val head = RedoRecordHead(headValue, cubeId, tid)
                require(cubeId != 0) {
                    "redoPage.v2 cubeId must be not equal to zero."
                }
                val body = ByteBuffer.allocate(head.length).also {
                    buffer.get(it.array(), 0, head.length)
                }
                when (head.type) {
                    RedoType.METADATA -> DDLRecord(head, body)
                    // From version 2 on, compensation records are accepted and decoded with the
                    // same class as inserts and updates.
                    RedoType.INSERT,
                    RedoType.UPDATE,
                    RedoType.Compensation -> DMLRecordV2(head, body)

                    RedoType.CubeRecover -> CubeRecoverRecord((head as IRedoRecordHead), body)
                    RedoType.TranStatus -> TranStatusRecord((head as IRedoRecordHead), body)
                }
            }
            3 -> {
                // The version 3 header is 19 bytes (short, byte, int, long, int), so a record
                // starting at 22 has its body starting at 41.
                val head = RedoRecordHeadV3(
                    buffer.short,
                    buffer.get(),
                    buffer.int,
                    buffer.long,
                    buffer.int,
                )
                require(head.cubeId != 0) {
                    "redoPage.v3 cubeId must be not equal to zero."
                }
                val body = ByteBuffer.allocate(head.length).also {
                    buffer.get(it.array(), 0, head.length)
                }
                when (head.type) {
                    RedoType.METADATA -> DDLRecordV3(head, body)
                    RedoType.INSERT,
                    RedoType.UPDATE,
                    RedoType.Compensation -> DMLRecordV3(head, body)

                    RedoType.CubeRecover -> CubeRecoverRecord((head as IRedoRecordHead), body)
                    RedoType.TranStatus -> TranStatusRecord((head as IRedoRecordHead), body)
                }
            }
            else -> throw Res.getRuntimeException(Res.readedRedoPageException_1, version)
        }
    }
}
