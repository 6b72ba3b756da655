/*
 * Same adapter over an index map of long keys. An ILongConverter turns each TVirtualKey into a
 * long, for example by packing an IntArray into a single long, and toY turns it back when a key is
 * read by index.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.io.Flushable

import kd.bos.olapServer2.collections.IGetOrAddStrategy
import kd.bos.olapServer2.collections.ILongConverter
import kd.bos.olapServer2.collections.IMutableIndexMap
import kd.bos.olapServer2.collections.IMutableIndexMapLong
import kd.bos.olapServer2.collections.IMutableSet
import kd.bos.olapServer2.collections.getOrAdd

class MutableConvertibleIndexMapLong<TVirtualKey>(
    private val converter: ILongConverter<TVirtualKey>,
    private val source: IMutableIndexMapLong
) : IMutableSet<TVirtualKey>, IMutableIndexMap<TVirtualKey>, Flushable {
    override fun getOrPut(key: TVirtualKey): Boolean {
        return source.getOrAdd(converter.toX(key)) >= 0
    }

    /**
     * False exactly when source reports a negative index for the converted key.
     */
    override operator fun contains(key: TVirtualKey): Boolean {
        return source.getKeyIndex(converter.toX(key)) >= 0
    }

    override fun getOrAdd(key: TVirtualKey, strategy: IGetOrAddStrategy?) =
        source.getOrAdd(converter.toX(key), strategy)

    override fun add(key: TVirtualKey) = source.add(converter.toX(key))

    override fun getKey(index: Long) = converter.toY(source.getKey(index))
    override fun getKeyIndex(key: TVirtualKey) = source.getKeyIndex(converter.toX(key))
    override val count get() = source.count
    /**
     * Forwards flush only when source is Flushable.
     */
    override fun flush() {
        (source as? Flushable)?.flush()
    }
}
