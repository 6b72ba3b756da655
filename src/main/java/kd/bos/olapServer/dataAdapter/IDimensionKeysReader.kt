package kd.bos.olapServer.dataAdapter

import java.io.Closeable

interface IDimensionKeysReader : Closeable {
    val type: String

    /**
     * The keys of the row that the last next() moved to, one per dimension.
     */
    val current: IntArray

    fun next(): Boolean
}
