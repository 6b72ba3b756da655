/*
 * Builds the backup of one partition's stored measures. Construction rejects decimal measures,
 * creates a temp subdirectory named by each measure's global id, and registers a sparse or dense
 * measure backup item for it. init then gathers every FileBackup reachable through nested
 * DistributedBackup items and schedules one task group. That group waits for the partition's
 * query-lock release group, then under the cube write lock records the data version, copies and
 * flushes key rows, and copies each gathered file to the temp folder.
 */
package kd.bos.olapServer2.backup

import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.OlapDataFormats
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.ICubeDataLock
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

internal class MeasuresBackup(
    private val dataLock: ICubeDataLock,
    private val keysItem: KeysBackup,
    private val cubeWorkspace: AbstractCubeWorkspace,
    rootPath: String,
    private val manager: PBackupManager
) :
        DistributedBackup<IBackupItem>() {
    /**
     * Suffixes both this task group's name and the name of the query-lock release group it depends
     * on, so the two refer to the same partition.
     */
    private val partitionKey = BackupConstant.getPartitionKey(cubeWorkspace)

    init {
        val measures = cubeWorkspace.metadata.measures
        for (measure in measures.storedMeasures) {
            if (measure.dataFormat == OlapDataFormats.MeasureFormat_Decimal) {
                // Thrown before this measure's temp directory is made, but directories already
                // made for earlier measures stay in place.
                throw NotSupportedException(Res.measuresBackupException_1)
            }
            FileTools.getOrCreateDir(this.manager.tempDir, measure.globalID.toString())
            if (measure.dataFormat.isSparse) {
                registerProxy(
                        MeasureSparseObjectBackup(
                                cubeWorkspace,
                                rootPath,
                                measure,
                                manager
                        )
                )
            } else {
                registerProxy(
                        MeasureObjectBackup(
                                cubeWorkspace,
                                rootPath,
                                measure,
                                manager
                        )
                )
            }
        }
    }

    override fun init(ctx: BackupContext) {
        val copyTasks = ArrayList<FileBackup>()
        // Gathered once at init time; the task lambda below keeps this list and uses it when the
        // task later runs.
        collectCopyTask(copyTasks, this)
        ctx.dependencyTasks.addTaskGroup(
                "CopyPartitionMeasures_${partitionKey}",
                arrayOf({
                    // Waits up to 1800 seconds (30 minutes) for the lock. The version read, the
                    // key copy and all file copies happen inside one hold of it.
                    dataLock.getWriteLock(1800, TimeUnit.SECONDS).use {
                        // Stored on the shared manager, whose targetPBackup file name is built
                        // from this version.
                        manager.version = cubeWorkspace.dataVersion
                        keysItem.copyRowsToTempFile()
                        keysItem.flush()
                        copyTasks.forEach { task ->
                            task.copyToTempFolder()
                        }
                    }
                }),
                dependencies = arrayOf("ReleasePartitionQueryLock_${partitionKey}")
        )
        super.init(ctx)
    }

    /**
     * Walks nested items depth first and keeps their order. Items that are neither FileBackup nor
     * DistributedBackup are skipped.
     */
    private fun collectCopyTask(tasks: MutableList<FileBackup>, items: DistributedBackup<*>) {
        items.forEach {
            if (it is FileBackup) {
                tasks.add(it)
            } else if (it is DistributedBackup<*>) {
                collectCopyTask(tasks, it)
            }
        }
    }
}
