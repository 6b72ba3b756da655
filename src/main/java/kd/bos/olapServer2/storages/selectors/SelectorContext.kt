/*
 * Holds state shared by selectors: an optional CubeResourcePool, one row count that every storage
 * must match, and a create helper that closes registered resources if a build step throws.
 */
package kd.bos.olapServer2.storages.selectors

import java.util.ArrayList

import kd.bos.olapServer2.common.ManagedResourceList
import kd.bos.olapServer2.storages.CubeResourcePool
import kd.bos.olapServer2.tools.Res

/**
 * 上下文参数
 */
class SelectorContext(val cubeResourcePool: CubeResourcePool? = null) {

    /**
     * -1 means that no storage has reported its row count yet.
     */
    private var _rowCount = -1L

    fun checkRowCount(actualRowCount: Long, path: String) {
        // The first call records the count; after that, with 100 recorded, 100 passes and 99
        // throws with the path, the actual count and the expected count.
        if (_rowCount < 0) {
            _rowCount = actualRowCount
        } else if (actualRowCount != _rowCount) {
            throw Res.getRuntimeException(Res.cubeStorageBasicException_1, path, actualRowCount, _rowCount)
        }
    }

    fun getRowCount(): Long = _rowCount

    /**
     * Inline, so the block may return from its caller; on success the registered resources stay
     * open for the caller to own.
     */
    inline fun <T> create(block: ManagedResourceList.() -> T): T {
        val list = ArrayList<AutoCloseable>()
        val resources = ManagedResourceList(list)
        try {
            return block(resources)
        } catch (ex: Throwable) {
            // Every registered resource is closed, close errors are swallowed, and the block's
            // original exception is rethrown.
            for (res in list) {
                try {
                    res.close()
                } catch (e: Throwable) {
                }
            }
            throw ex
        }
    }
}
