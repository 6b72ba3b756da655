/*
 * Reads stored bytes from a buffer into an EncodeContext, setting `ctx.len`.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import java.io.Closeable

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.toLongNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

internal class ImmutableHeapByteContainer(
    private val buffer: IByteBuffer
) : IImmutableHeapByteContainer, Closeable {

    /**
     * 长度为255的内容按块链存储：首块前4字节为实际长度，每块之前4字节指向下一块
     */
    override fun get(
        offset: Long,
        len: Int,
        ctx: EncodeContext
    ) {
        when {
            // Length 255 marks a block chain. Other lengths above 252 are rejected.
            len > 252 -> {
                if (len != 255) {
                    throw NotSupportedException("Not Support Measure Block Length = $len")
                }

                val realLength = buffer.getInt(offset)
                val byteArray = ctx.getByteArray(realLength)
                ctx.len = realLength

                // Example: realLength 600 gives (603/252)+1 = 3 blocks: 248 bytes, then 252, then
                // the remaining 100.
                val blockCount = ((realLength + 4 - 1) / 252 + 1)

                var valueOffset = 0L

                buffer.getByteArray(offset + 4, byteArray, valueOffset.toInt(), 248)
                valueOffset += 248

                // A block's next pointer sits in the 4 bytes before it.
                var nextBlockOffset = toLongNoNegative(buffer.getInt(offset - 4))

                // The loop copies the full middle blocks, and the last block gets only the
                // remainder.
                for (blockIndex in 1 until blockCount - 1) {
                    buffer.getByteArray(nextBlockOffset, byteArray, valueOffset.toInt(), 252)
                    valueOffset += 252
                    nextBlockOffset = toLongNoNegative(buffer.getInt(nextBlockOffset - 4))
                }

                val remainSize = realLength - valueOffset
                buffer.getByteArray(nextBlockOffset, byteArray, valueOffset.toInt(), remainSize.toInt())
            }

            else -> {
                // Short content is copied whole from the offset into the shared context array.
                val byteArray = ctx.byteArray

                buffer.getByteArray(offset, byteArray, 0, len);
                ctx.len = len
            }
        }
    }
    override fun close() {
    }
}
