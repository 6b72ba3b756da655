/*
 * Turns each stored long into a value. Non-positive longs and lengths up to 6 decode from the long
 * itself. Longer ones are first read from the heap snapshot.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.collections.IImmutableListLong
import kd.bos.olapServer2.memoryMappedFiles.containers.ISnapshotSource

internal class ImmutableListAny(
    private val listLong: IImmutableListLong,
    private val heap: ISnapshotSource<IImmutableHeapByteContainer>,
    private val encoding: IEncoding
) : IImmutableList<Any?> {

    companion object {
        fun getLength(indexValue: Long): Int {
            // The length is bits 48 to 55. For example, 0x0007_0000_0000_1000 gives length 7 and
            // offset 0x1000.
            val lengthValue = (indexValue and 0xFF000000_000000).shr(6 * 8).toInt()
            return lengthValue
        }

        fun getByteOffset(indexValue: Long): Long {
            return indexValue.and(0x00FFFFFF_FFFFFFL)
        }
    }

    /**
     * Every get call on this instance reuses this one context.
     */
    private val ctx = EncodeContext()

    override fun get(index: Long): Any? {
        val indexValue = listLong[index]
        return if(indexValue <= 0){
            encoding.decode(indexValue)
        }else{
            val len = getLength(indexValue)
            if(len <= 6){
                encoding.decode(indexValue, len)
            }else{
                heap.immutableObject.get(getByteOffset(indexValue), len, ctx)
                encoding.decode(indexValue, ctx.current, ctx.len)
            }
        }
    }

    override val count: Long get() = listLong.count

}
