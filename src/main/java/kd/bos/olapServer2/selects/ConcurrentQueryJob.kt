package kd.bos.olapServer2.selects

import java.io.Closeable

import kd.bos.olapServer2.query.IQueryResourceContainer
import kd.bos.olapServer2.query.ITaskResourceContainerProvider
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.pools.TaskResourceContainer

/**
 * One user of a ConcurrentQueryTask that the user has entered (tryEnter). It owns the resource
 * container of the thread that reads, and leaves the task once, on exit or close.
 */
open class ConcurrentQueryJob<TWorkspace : AbstractCubeWorkspace, TTask : ConcurrentQueryTask<TWorkspace>>(val task: TTask) :
    ITaskResourceContainerProvider, Closeable {

    private var _resourceContainer: TaskResourceContainer? = null
    private var _isExited = false

    override fun getCurrentThreadResourceContainer(): IQueryResourceContainer {
        return _resourceContainer ?: TaskResourceContainer(
            task.splitCount,
            task.rowCount,
            task.cubeWorkspace.resourcePool.dataStorage
        ).also { _resourceContainer = it }
    }

    override fun getSharedResourceContainer(): IQueryResourceContainer {
        return task.sharedResourceContainer
    }

    /**
     * Leaves the task (the last user out closes it); later calls do nothing. Always returns false,
     * so a reader can end its next() with "|| exit()".
     */
    fun exit(): Boolean {
        if (!_isExited) {
            _isExited = true
            _resourceContainer = null
            task.exit()
        }
        return false
    }

    override fun close() {
        exit()
    }
}
