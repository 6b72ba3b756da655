/*
 * Backs up each dimension's key column of a cube partition as a run-length encoded ".keys" file.
 * The constructor creates, for each dimension, one temp file, writer, FileBackup proxy and
 * CopyTask, all at the same index. init schedules three dependent task groups: take the read lock
 * and snapshot the keys, write every dimension in parallel, then release the lock. _keyLastCount
 * records how many rows are already written, so copyRowsToTempFile appends only newer rows. flush
 * then finishes the writers and hands the temp files to the zip queue.
 */
package kd.bos.olapServer2.backup

import java.io.BufferedOutputStream
import java.io.Closeable

import kd.bos.olapServer2.backup.bigFile.RunLengthIntListWriter
import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.createManagedResource
import kd.bos.olapServer2.common.safeOutputStream
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.ICubeDataLock

class KeysBackup(
    private val cubeWorkspace: AbstractCubeWorkspace,
    private val dataLock: ICubeDataLock,
    manager: PBackupManager
) : DistributedBackup<FileBackup>() {
    private val _partitionKey: String
    private var _keyLastCount : Long = 0
    private val writers: Array<RunLengthIntListWriter>
    private var _copyTasks: Array<CopyTask>

    private var _queryLockInstance : Closeable? = null

    init {
        _partitionKey = BackupConstant.getPartitionKey(cubeWorkspace)
        val dimensions = cubeWorkspace.metadata.dimensions
        // Each temp file is named "<dimension>.keys.tmp" in the manager's temp directory, while
        // its zip entry is named "<dimension>.keys".
        val tempKeyFiles = createManagedResource {
            Array(dimensions.count) { i ->
                put(
                    SafeFile(
                        Paths.get(manager.tempDir, "${dimensions.get(i).name}.keys.tmp").toFile()
                    )
                )
            }
        }
        val files = tempKeyFiles.map { it.file }.toTypedArray()
        writers = (0 until files.size).map { i ->
            RunLengthIntListWriter(
                BufferedOutputStream(
                    files[i].safeOutputStream()
                )
            )
        }.toTypedArray()
        (0 until files.size).forEach { i ->
            registerProxy(
                FileBackup(
                    files[i].absolutePath,
                    Paths.get("${dimensions.get(i).name}.keys").toString(),
                    manager
                )
            )
        }
        // Each task shares the writer at its own index, so each dimension's keys reach only its
        // own file.
        _copyTasks = (0 until files.size).map { idx -> CopyTask(writers[idx]) }.toTypedArray()
    }

    /**
     * Holds one dimension's key snapshot. run writes rows 0 until rowCount and then drops the list
     * so it can be freed. It does nothing while rowCount is 0.
     */
    private inner class CopyTask(val writer: RunLengthIntListWriter) {
        var rowCount: Long = 0
        var keyList: IImmutableListInt? = null

        fun run() {
            if (rowCount > 0) {
                val k = keyList!!
                for (i in 0 until rowCount) {
                    writer.write(k[i])
                }
                keyList = null
            }
        }
    }

    override fun init(ctx: BackupContext) {
        super.init(ctx)
        // lock the partition, copy every dimension's keys, then release the lock
        val dependencyTasks = ctx.dependencyTasks
        val getPartitionLock = "GetPartitionQueryLock_${_partitionKey}"
        dependencyTasks.addTaskGroup(
            getPartitionLock,
            arrayOf<() -> Unit>(
                {
                    // The read lock stays held through the copy group and is released by the third
                    // group, or by close.
                    _queryLockInstance = dataLock.readLock
                    val (rowCount, keysList) = createKeysList()
                    // With no new rows, keysList is empty, so every task keeps rowCount 0 and
                    // writes nothing.
                    if (rowCount > 0) {
                        for (i in keysList.indices) {
                            _copyTasks[i].rowCount = rowCount
                            _copyTasks[i].keyList = keysList[i]
                        }
                    }
                    _keyLastCount = rowCount
                }
            )
        )
        val copyPartitionKeys = "CopyPartitionKeys_${_partitionKey}"
        // The dependency on getPartitionLock makes these tasks wait until the lock is taken and
        // the snapshot is filled.
        ctx.dependencyTasks.addTaskGroup(copyPartitionKeys, Array<() -> Unit>(writers.size) { i ->
            _copyTasks[i]::run
        }, arrayOf(getPartitionLock))
        ctx.dependencyTasks.addTaskGroup(
            "ReleasePartitionQueryLock_${_partitionKey}",
            arrayOf<() -> Unit>(
                {
                    _queryLockInstance?.close()
                    _queryLockInstance = null
                }
            ),
            arrayOf(copyPartitionKeys)
        )
    }

    /**
     * Also releases the lock here in case the release task never ran.
     */
    override fun close() {
        writers.forEach {
            it.close()
        }
        _queryLockInstance?.close()
        _queryLockInstance = null
        super.close()
    }

    /**
     * Appends only rows added since the last copy. For example, with 100 rows written and 150 now
     * present, rows 100 to 149 are written.
     */
    fun copyRowsToTempFile() {
        val (rowCount,keysList) = createKeysList()
        if(_keyLastCount < rowCount) {
            zipInt(keysList, rowCount)
        }
    }

    /**
     * Returns one list per dimension covering rows 0 until rowCount, or an empty array when
     * nothing is new, which zipInt never receives.
     */
    private fun createKeysList(): Pair<Long, Array<IImmutableListInt>> {
        val dataStorage = cubeWorkspace.dataStorage
        val dimensions = cubeWorkspace.metadata.dimensions
        val splitCount = cubeWorkspace.resourcePool.splitCount
        val rowCount = cubeWorkspace.resourcePool.rowCount
        if(_keyLastCount < rowCount){
            val iilis = (0 until dimensions.count).map { i ->
                dataStorage.createImmutableListInt(
                    dimensions[i], splitCount, rowCount
                )
            }.toTypedArray()
            return Pair(rowCount, iilis)
        }
        return Pair(rowCount, arrayOf())

    }

    private fun zipInt(keysList: Array<IImmutableListInt>, rowCount: Long) {
        // Each list must line up with the writer at the same index.
        require(keysList.size == writers.size)
        if(_keyLastCount < rowCount){
            keysList.forEachIndexed { colIdx, data ->
                val writer = writers[colIdx]
                for (r in _keyLastCount until rowCount) {
                    writer.write(data[r])
                }
            }
            _keyLastCount = rowCount
        }
    }

    /**
     * Closes the writers before submitting, so each zipped temp file is complete. No rows can be
     * written after this call.
     */
    fun flush() {
        writers.forEach {
            it.flush()
            it.close()
        }
        proxyItems.forEach { it.submitZipSource() }
    }
}
