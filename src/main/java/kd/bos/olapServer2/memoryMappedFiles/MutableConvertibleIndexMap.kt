/*
 * Exposes an index map keyed by TRealKey as one keyed by TVirtualKey. Each incoming key passes
 * through converter.toX before reaching source, and each key read back by index passes through
 * converter.toY. Indexes, count and storage all belong to source.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.io.Flushable

import kd.bos.olapServer2.collections.IConverter
import kd.bos.olapServer2.collections.IGetOrAddStrategy
import kd.bos.olapServer2.collections.IMutableIndexMap
import kd.bos.olapServer2.collections.IMutableSet
import kd.bos.olapServer2.collections.getOrAdd

class MutableConvertibleIndexMap<TVirtualKey, TRealKey>(
    private val converter: IConverter<TRealKey, TVirtualKey>,
    private val source: IMutableIndexMap<TRealKey>
) : IMutableSet<TVirtualKey>, IMutableIndexMap<TVirtualKey>, Flushable {
    /**
     * Returns true when getOrAdd yields a non-negative index.
     */
    override fun getOrPut(key: TVirtualKey): Boolean {
        return source.getOrAdd(converter.toX(key)) >= 0
    }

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
     * Forwards only if source is Flushable; otherwise it does nothing.
     */
    override fun flush() {
        (source as? Flushable)?.flush()
    }
}
