/*
 * Reads query rows from the task's session iterator and counts every row it returns. The count
 * goes into the command statistics once, when the reader is closed.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.query.ITaskResourceContainerProvider
import kd.bos.olapServer2.query.QuerySession
import kd.bos.olapServer2.storages.AbstractCubeWorkspace

class BasicQueryReader(queryTask: ConcurrentQueryTask<AbstractCubeWorkspace>) : ConcurrentQueryJob<AbstractCubeWorkspace, ConcurrentQueryTask<AbstractCubeWorkspace>>(queryTask), IQueryReader {
    private var _selectCount = 0.toLong()
    override val selectFields: ISelectFieldCollection
    private val _realReader: IIterator

    init {
        // If building the fields or the iterator throws, the job is closed before the error is
        // rethrown, so the task's resources are released and a failure while closing is attached
        // as suppressed.
        try {
            val realReader = session.createReader((this as ITaskResourceContainerProvider))
            selectFields = realReader.autoCreateFields(task.query, session)
            _realReader = realReader.createIterator(task.query)
        } catch (ex: Throwable) {
            try {
                close()
            } catch (ex2: Throwable) {
                ex.addSuppressed(ex2)
            }
            throw ex
        }
    }

    private val session: QuerySession
        get() {
            return task.querySession
        }

    override fun next(): Boolean {
        // The counter runs only when the iterator produced a row, and once it is exhausted the
        // result of exit() decides the return value.
        return _realReader.next() && incSelectCount() || exit()
    }

    private fun incSelectCount(): Boolean {
        ++_selectCount
        return true
    }

    override fun close() {
        super.close()
        // Resetting to zero after publishing keeps a second close from counting the same rows
        // twice.
        if (_selectCount > 0) {
            StandardCommandStatistics.inc(CommandStatisticsItem.selectCount, _selectCount)
            _selectCount = 0
        }
    }
}
