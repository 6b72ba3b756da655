package kd.bos.olapServer.dataAdapter

import java.io.Closeable

interface IDimensionKeysWriter : Closeable {
    /**
     * keys holds one member position per dimension.
     */
    fun write(keys: IntArray)

    fun flush()
}
