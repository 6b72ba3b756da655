/*
 * Streams query rows across cube partitions as one sequence, exposing proxy select fields that are
 * rebound to each partition's reader. Each next call advances the current partition's iterator
 * and, when it runs out, exits that partition's job and searches for the next partition with at
 * least one row. The search has two phases: a first pass through
 * session.getNextCubeQueryPartitionOnFirstLoop, then a pass through getNextCubeQueryPartition
 * starting again from index -1. Rows returned are counted and added to command statistics on
 * close.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.query.IRowIndexIterator
import kd.bos.olapServer2.storages.PartitionCubeWorkspace

internal class PartitionQueryReader(private val session: PartitionQuerySession) : IQueryReader {

    override val selectFields = SelectFieldCollection.createPartitionProxySelectFields(session.query)

    private var _currentQueryIterator: IIterator = IRowIndexIterator.Empty;
    private var _currentPartitionJob: ConcurrentQueryJob<PartitionCubeWorkspace, PartitionConcurrentQueryTask>? = null;


    private var _isFirstLoopPartition = true
    override fun next(): Boolean {
        // incSelectCount always returns true, so it only counts the row and never changes the
        // result.
        return _currentQueryIterator.next() && incSelectCount()
                || nextPartitionCubeWorkspace();
    }

    private var _selectCount = 0L
    private fun incSelectCount(): Boolean {
        _selectCount++
        return true
    }

    private fun nextPartitionCubeWorkspace(): Boolean {
        while (true) {
            val cubeJob = _currentPartitionJob
            var currentPartitionIndex = if (cubeJob != null) {
                // The previous partition's job is exited before its index is used to ask for the
                // next partition.
                cubeJob.exit()
                cubeJob.task.index
            } else -1
            var nextCubePartition: PartitionConcurrentQueryTask? = null
            if (_isFirstLoopPartition) {
                nextCubePartition = session.getNextCubeQueryPartitionOnFirstLoop(currentPartitionIndex)
                if (nextCubePartition == null) {
                    // Once the first pass runs dry, the second pass restarts from index -1.
                    // Clearing the job means a later close does not touch the job already exited
                    // above.
                    _isFirstLoopPartition = false
                    _currentPartitionJob = null
                    currentPartitionIndex = -1
                }
            }
            // Returns false only when neither pass has a partition left, which ends the whole
            // read.
            if (nextCubePartition == null && !session.getNextCubeQueryPartition(currentPartitionIndex).let { nextCubePartition = it; it != null }) {
                return false
            }

            val currentJob = ConcurrentQueryJob(nextCubePartition!!)
            _currentPartitionJob = currentJob
            val reader = nextCubePartition!!.querySession.createReader(currentJob)
            val currentItr = reader.createIterator(session.query)
            // A partition with no rows is skipped: the loop repeats, and its job is exited at the
            // top of the next turn.
            if (currentItr.next()) {
                // Proxy fields are rebound only after a first row exists, so values read after
                // next returns true come from this partition.
                with(PartitionSelectFieldCollection) { selectFields.updateProxyField(nextCubePartition!!.cubeWorkspace, reader, nextCubePartition!!.querySession) }
                _currentQueryIterator = currentItr;
                incSelectCount()
                break;
            }
        }
        return true
    }

    override fun close() {
        _currentPartitionJob?.close()
        // The count is reset after it is reported, so a second close does not add it twice.
        if (_selectCount > 0) {
            StandardCommandStatistics.inc(CommandStatisticsItem.selectCount, _selectCount)
            _selectCount = 0
        }
    }
}
