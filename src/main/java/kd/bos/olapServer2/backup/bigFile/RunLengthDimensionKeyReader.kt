/*
 * Reads rows of dimension keys by taking one int from each per-dimension run-length reader; next
 * returns false once the first reader returns -1.
 */
package kd.bos.olapServer2.backup.bigFile

import kd.bos.olapServer.dataAdapter.IDimensionKeysReader

class RunLengthDimensionKeyReader(private val readers: Array<RunLengthIntListReader>) : IDimensionKeysReader {
    private val _cache = IntArray(readers.size)

    override val type: String
        get() = "RunLengthDimensionKeys.v2"

    /**
     * The same array is refilled on every next, so callers must copy a row they want to keep.
     */
    override val current: IntArray get() {
        return _cache
    }

    override fun next(): Boolean {
        for (i in _cache.indices) {
            _cache[i] = readers[i].read()
        }
        return _cache[0] != -1
    }

    override fun close() {
        for (it in readers)
            it.close()
    }
}
