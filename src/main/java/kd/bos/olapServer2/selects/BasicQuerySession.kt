/*
 * Wraps one query in a concurrent task and hands out readers over it.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.query.models.ModelOptimizer
import kd.bos.olapServer2.storages.AbstractCubeWorkspace

class BasicQuerySession(workspace: AbstractCubeWorkspace, private val query: Query, isParallel: Boolean, ignoreDimensionFields: IntArray = emptyIntArray) : IQuerySession {

    init {
        // This runs before the _queryTask initializer below, because initializers run in
        // declaration order, so the task receives the optimized filter.
        query.filter = ModelOptimizer(query.filter).optimize()
    }

    private val _queryTask: ConcurrentQueryTask<AbstractCubeWorkspace> = ConcurrentQueryTask(workspace, isParallel, query, query.filter, ignoreDimensionFields)

    override fun createReader(): IQueryReader {
        // tryEnter registers this reader as a user of the task, and a closed, exhausted or empty
        // task yields an empty reader instead.
        return if (_queryTask.tryEnter() && _queryTask.rowCount > 0)
            BasicQueryReader(_queryTask)
        else
            EmptyQueryReader(query)
    }

    override fun close() {
        _queryTask.close()
    }

}
