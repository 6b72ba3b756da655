/*
 * Binds a query to a cube workspace, captures the resource pool's split and row counts at
 * construction, and creates the query session from them. The shared resource container is created
 * on first use and is dropped when the task releases its shared resources.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.query.QuerySession
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.pools.TaskResourceContainer

open class ConcurrentQueryTask<T : AbstractCubeWorkspace>(
        val cubeWorkspace: T
        , isParallel: Boolean
        , val query: Query
        , filter: Filter?
        , ignoreDimensionFields: IntArray = emptyIntArray
) : ConcurrentTask() {

    val splitCount: Long = cubeWorkspace.resourcePool.splitCount
    val rowCount: Long = cubeWorkspace.resourcePool.rowCount
    val querySession: QuerySession = QuerySession(isParallel, rowCount, filter, ignoreDimensionFields)
    @Volatile
    private var _sharedContainer: TaskResourceContainer? = null

    val sharedResourceContainer: TaskResourceContainer
        get() {
            // Throws IllegalArgumentException once the task is closed, so no new container appears
            // after cleanup.
            require(!isClosed)
            // Double-checked locking: the volatile read skips the lock after creation, and the
            // second check under the lock keeps concurrent callers from each creating a container.
            return _sharedContainer ?: synchronized(this) {
                _sharedContainer ?: TaskResourceContainer(splitCount, rowCount, cubeWorkspace.resourcePool.dataStorage).apply {
                    _sharedContainer = this
                }
            }
        }

    override fun closeSharedRes() {
        super.closeSharedRes()
        // Clears the reference so a later reader cannot reach a container that was released during
        // close.
        _sharedContainer = null
    }
}
