package kd.bos.olapServer.dataAdapter

import java.io.Closeable

interface IMeasureDataReader : Closeable {
    /**
     * The name of the measure.
     */
    val name: String

    /**
     * The value of the row that the last next() moved to.
     */
    val current: Any?

    fun next(): Boolean
}
