/*
 * Presents one list split in two. Indices below switchSize live in runtimeList in memory, and
 * later indices go to a serialized list that getSerializeListFunc creates on first need. Index i
 * at or above switchSize maps to i - switchSize there. With switchSize 3, the fourth add goes to
 * serialized index 0 and returns 3. Only values kept in memory pass checkInScope.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import java.io.Flushable
import java.math.BigDecimal
import java.math.BigInteger

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.dataSources.ArrayJsonReader
import kd.bos.olapServer2.tools.Res

class MutableCanSetListCombination<T>(
    private val runtimeList: MutableList<T>,
    private val getSerializeListFunc: () -> IMutableCanSetList<T>,
    private val switchSize: Int,
) : IMutableCanSetList<T>, Flushable {

    companion object {
        /**
         * Only BigDecimal and BigInteger are checked. A value outside DragonEngine's scope throws,
         * and the message reports the ArrayJsonReader bounds; every other type passes.
         */
        private fun checkInScope(value: Any?) {
            when (value) {
                is BigDecimal -> if (!DragonEngine.isInScope(value)) {
                    throw Res.getRuntimeException(
                        Res.mutableCanSetListCombinationException_1,
                        ArrayJsonReader.minDecimal,
                        ArrayJsonReader.maxDecimal,
                        value
                    )
                }
                is BigInteger -> if (!DragonEngine.isInScope(value)) {
                    throw Res.getRuntimeException(
                        Res.mutableCanSetListCombinationException_1,
                        ArrayJsonReader.minDecimal,
                        ArrayJsonReader.maxDecimal,
                        value
                    )
                }
                else -> {

                }
            }
        }
    }

    private var _serializeList: IMutableCanSetList<T>? = null

    /**
     * The serialized list is created at most once and then cached in _serializeList.
     */
    private val serializeList: IMutableCanSetList<T>
        get() = _serializeList ?: getSerializeListFunc().also { _serializeList = it }

    override fun set(index: Long, value: T) {
        // An in-memory index must already exist, because MutableList.set throws for an index equal
        // to or past its size.
        if (index < switchSize) {
            checkInScope(value)
            runtimeList[index.toIntNoNegative()] = value
        } else {
            serializeList[index - switchSize] = value
        }
    }

    override fun add(value: T): Long {
        val runtimeListSize = runtimeList.size
        // The old runtime size becomes the new element's index.
        return if (runtimeListSize < switchSize) {
            checkInScope(value)
            runtimeList.add(value)
            runtimeListSize.toLong()
        } else {
            serializeList.add(value) + switchSize
        }
    }

    override fun get(index: Long): T {
        return if (index < switchSize)
            runtimeList[index.toIntNoNegative()]
        else
            serializeList[index - switchSize]
    }

    /**
     * Reads _serializeList directly so that asking for the count never creates the serialized
     * list.
     */
    override val count
        get() = runtimeList.size.toLong() + (_serializeList?.count ?: 0L)

    override fun flush() {
        (runtimeList as? Flushable)?.flush()
        (_serializeList as? Flushable)?.flush()
    }
}
