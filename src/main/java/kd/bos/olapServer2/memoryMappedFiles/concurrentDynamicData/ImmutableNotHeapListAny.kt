/*
 * Decodes each stored long directly, without heap lookups, as a read-only list of values.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.collections.IImmutableListLong

internal class ImmutableNotHeapListAny(
    private val listLong: IImmutableListLong,
    private val encoding: IEncoding
) : IImmutableList<Any?> {

    override fun get(index: Long): Any? {
        val indexValue = listLong[index]
        return encoding.decode(indexValue)
    }

    override val count: Long get() = listLong.count

}
