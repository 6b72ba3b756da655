/*
 * Stores every value as a single encoded long in listLong with no heap, so get decodes from the
 * long alone. ctx is passed only to encode, and any bytes it collects are not stored.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.collections.IMutableCanSetListLong

class MutableCanSetNotHeapListAny(
    private val listLong: IMutableCanSetListLong,
    private val encoding: IEncoding,
) : IMutableCanSetList<Any?>, Flushable {

    private val ctx = EncodeContext()

    override fun add(value: Any?): Long {
        val newIndexValue = encoding.encode(value, ctx)
        return listLong.add(newIndexValue)
    }

    override fun set(index: Long, value: Any?) {
        listLong.set(index, encoding.encode(value, ctx))
    }


    override fun flush() {
        (listLong as? Flushable)?.flush()
    }

    override fun get(index: Long): Any? {
        val indexValue = listLong.get(index)
        return encoding.decode(indexValue)
    }

    override val count
        get() = listLong.count
}
