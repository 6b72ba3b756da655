package kd.bos.olapServer2.storages.tempStorages

import java.io.Flushable
import java.io.IOException

import kd.bos.olapServer2.collections.IMutableCanSetListLong

/**
 * Stores Long row indexes, for the cubes whose row indexes carry a partition position.
 */
class KeyIndexList(private val realList: IMutableCanSetListLong) :
    IMutableCanSetListLong,
    Flushable {

    override fun add(value: Long): Long = realList.add(value)

    override fun set(index: Long, value: Long) {
        realList[index] = value
    }

    override fun get(index: Long): Long = realList[index]

    override val count: Long
        get() = realList.count

    /**
     * Does nothing when realList is not Flushable.
     */
    @Throws(IOException::class)
    override fun flush() {
        (realList as? Flushable)?.flush()
    }
}
