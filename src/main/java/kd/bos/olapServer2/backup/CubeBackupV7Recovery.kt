/*
 * Restores a cube from a tar stream of per-partition backup archives. The constructor extracts the
 * outer tar under the cube path, picks out the metadata and extended metadata archives, and
 * records the version of each data partition. recovery() unpacks each inner tar on the context's
 * task pool, submits one decode task per extracted file, and waits for them. It then writes
 * dimension keys for partitions whose keys are not yet written, waits again, and stores the
 * partition data versions in the workspace. close() deletes the archives and the decoded key
 * files.
 */
package kd.bos.olapServer2.backup

import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.backup.bigFile.RunLengthDimensionKeyReader
import kd.bos.olapServer2.backup.bigFile.RunLengthIntListReader
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.safeInputStream
import kd.bos.olapServer2.common.safeOutputStream
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.tools.Res

class CubeBackupV7Recovery(private val tarInputStream: DataInputStream, private val cubePath: String, private val context: RecoveryContext) : Closeable {
    private val pBackupFiles: Array<PBackupRecovery>
    private val meatPBackup: PBackupRecovery
    private val extMeatPBackup: PBackupRecovery?
    private val cubePartitionDataVersion = LinkedHashMap<String, Long>()

    /**
     * A missing metadata archive makes require throw IllegalArgumentException. If two archives
     * share a data partition name, the later one's version overwrites the earlier one in the map.
     */
    init {
        this.pBackupFiles = this.unPakPBackup()
        var meatPBackupFile: PBackupRecovery? = null
        var extMeatPBackupFile: PBackupRecovery? = null
        pBackupFiles.forEach {
            when {
                it.isMetadata -> meatPBackupFile = it
                it.isExtMetadata -> extMeatPBackupFile = it
                else -> {
                    val p = if (it.partitionName == "notPartition") "" else it.partitionName//if the cube is not partition, treat it as the only one partition
                    cubePartitionDataVersion[p] = it.version
                }
            }
        }
        require(meatPBackupFile != null)
        meatPBackup = meatPBackupFile!!
        extMeatPBackup = extMeatPBackupFile
    }

    fun recovery() {
        // Each future is awaited so that every inner tar has been unpacked, and all of its decode
        // tasks submitted, before waitTasks is called; otherwise waitTasks could return before
        // some tasks exist.
        val futures = pBackupFiles.map {
            context.submitTaskAndGetFuture {
                it.unPak()
            }
        }
        futures.forEach { it.get() }
        context.waitTasks()
        //因为上面完成后才写该文件，故不进行检查上面线程是否完成
        pBackupFiles.filter { it != meatPBackup && it != extMeatPBackup }.forEach {
            it.writeKey()
        }

        // The second wait lets the key writing tasks finish before the data versions are recorded.
        context.waitTasks()
        updatePartitionDataVersion()
    }

    /**
     * With partitioning enabled, missing partition workspaces are created. Otherwise exactly one
     * entry is required: a "notPartition" archive stored under the empty key, whose version goes
     * to the first workspace.
     */
    private fun updatePartitionDataVersion() {
        val cubeWorkspace = context.cubeWorkspace
        val partitionVersion = cubePartitionDataVersion
        if (partitionVersion.isEmpty()) {
            return
        }
        if (cubeWorkspace.metadata.enabledPartition) {
            partitionVersion.forEach { (partition, dataVersion) ->
                cubeWorkspace.partitionWorkspaces.getOrCreate(partition).updateDataVersion(dataVersion)
            }
        } else {
            require(partitionVersion.size == 1)
            val partitionWorkspace = cubeWorkspace.partitionWorkspaces.first()
            partitionWorkspace.updateDataVersion(partitionVersion.values.first())
        }

    }

    /**
     * Locking on the context serializes submissions coming both from the unPak tasks and from the
     * keys decode tasks.
     */
    private fun synchronizedSubmitTask(task: () -> Unit) = synchronized(context) { context.submitTask(task) }


    /**
     * Each outer tar entry is extracted under cubePath, and PBackupManager parses its file name
     * into a partition name and a version.
     */
    private fun unPakPBackup(): Array<PBackupRecovery> {
        val pBackupFilesTmp = ArrayList<PBackupRecovery>()
        for (file in UnTarArchiver.unTarInputStream(tarInputStream, Paths.get(cubePath))) {
            val (partitionName, version) = PBackupManager.getNameAndVersion(file.name)

            pBackupFilesTmp.add(PBackupRecovery(partitionName, file, version))
        }


        return pBackupFilesTmp.toTypedArray()
    }

    override fun close() {
        pBackupFiles.forEach { it.close() }
    }

    private inner class PBackupRecovery(val partitionName: String, private val file: File, val version: Long) : IFileRecovery {
        private val sampleFiles = mutableListOf<IFileRecovery>()
        private var dimKeysRecovery: DimKeysRecovery? = null
        /**
         * Metadata and non-partitioned archives extract into the cube root; any other archive goes
         * into a subdirectory named after its partition.
         */
        private val fileRelativePosition = when (partitionName) {
            "metaData", "extMetadata", "notPartition" -> ""
            else -> partitionName
        }
        val isMetadata = partitionName == "metaData"
        val isExtMetadata = partitionName == "extMetadata"
        private var _isUnPakCompleted: Boolean = false
        val isUnPakCompleted: Boolean
            get() = _isUnPakCompleted

        /**
         * Keys files are gathered into one lazily created DimKeysRecovery per archive so that they
         * can be merged later; every other file is decoded on its own.
         */
        private fun addRecovery(zipTmpFile: File) {
            val fileRecovery = FileRecovery(zipTmpFile)
            if (PBackupManager.isKeysFile(zipTmpFile)) {
                if (dimKeysRecovery == null)
                    dimKeysRecovery = DimKeysRecovery(fileRelativePosition)
                dimKeysRecovery!!.addKeysFile(fileRecovery)
            } else {
                sampleFiles.add(fileRecovery)
            }
        }


        fun unPak() {
            val basePath: Path
            if (fileRelativePosition.isNotEmpty()) {
                basePath = Paths.get(cubePath, partitionName)
                basePath.toFile().mkdirs()
            } else {
                basePath = Paths.get(cubePath)
            }
            val iter = UnTarArchiver.unTarFile(file, basePath)

            for (x in iter) {
                addRecovery(x)
            }
            // The flag only marks that extraction is done. Decoding is still pending, which is why
            // isUnzipCompleted also checks each file.
            _isUnPakCompleted = true
            unzip()
        }

        override fun isUnzipCompleted(): Boolean {
            // An archive without keys files counts its keys as decoded.
            return isUnPakCompleted && sampleFiles.all { it.isUnzipCompleted() } && (dimKeysRecovery?.isUnzipCompleted() ?: true)
        }

        //submit an unzip task for every sample file, then unzip the dimension keys files
        override fun unzip() {
            for (x in sampleFiles) {
                synchronizedSubmitTask {
                    x.unzip()
                }
            }
            dimKeysRecovery?.unzip()
        }

        fun writeKey() {
            dimKeysRecovery?.let {
                // isFinish is set only at the end of writeKeys, so keys already written by a
                // decode task are not written twice.
                if (!it.isFinish) {
                    context.submitTask { it.writeKeys() }
                }
            }
        }

        /**
         * Deletes the inner tar first, then the extracted temporary files and the decoded key
         * files.
         */
        override fun close() {
            file.delete()
            sampleFiles.forEach { it.close() }
            dimKeysRecovery?.close()
            dimKeysRecovery = null
        }
    }

    private inner class FileRecovery(val sourceFile: File) : IFileRecovery {
        val targetFile = PBackupManager.getRealFile(sourceFile)
        private var _status: Int = 0
        val status
            get() = _status


        /**
         * The stream is read in this order: whatever createDecoder consumes from it, then the
         * decoded size as 8 big-endian bytes, then the payload that is decoded into targetFile. A
         * short read of the size fails even if the bytes would arrive later.
         */
        override fun unzip() {
            sourceFile.safeInputStream().use { inputStream ->

                val decoder = RecoveryContext.createDecoder(inputStream)
                val fileSizeBytes = ByteArray(8)
                val fileSizeBytesRead = inputStream.read(fileSizeBytes)
                if (fileSizeBytesRead != 8) {
                    throw IOException("Can't read file size")
                }
                targetFile.safeOutputStream().buffered().use { outputStream ->
                    if (!decoder.Code(inputStream, outputStream, ByteBuffer.wrap(fileSizeBytes).long)) {
                        throw RuntimeException(Res.commonException_1)
                    }
                    outputStream.flush()
                }
            }
            // Only a decode that finishes without throwing sets status to 1; a failure leaves it
            // 0.
            _status = 1
        }

        override fun isUnzipCompleted(): Boolean {
            return _status == 1
        }

        override fun close() {
            sourceFile.delete()
        }

    }

    /**
     * partitionName receives the archive's relative position, so it is empty for metadata and for
     * non-partitioned cubes.
     */
    private inner class DimKeysRecovery(private val partitionName: String) : IFileRecovery {
        private val _dimensionList = mutableListOf<FileRecovery>()
        private var _isFinish = false
        val isFinish
            get() = _isFinish
        private val unZipCount: AtomicInteger = AtomicInteger(0)

        fun addKeysFile(file: FileRecovery) {
            _dimensionList.add(file)
        }

        //unzip every tmp file to corresponding keys file
        override fun unzip() {
            for (x in _dimensionList) {
                synchronizedSubmitTask {
                    x.unzip()
                    // Only the task whose increment equals the list size can write here. With 3
                    // keys files, the third task to finish sees 3. It writes only if the metadata
                    // archives are already fully decoded; otherwise recovery's writeKey pass does
                    // the writing.
                    if (unZipCount.incrementAndGet() == _dimensionList.size && meatPBackup.isUnzipCompleted() && extMeatPBackup?.isUnzipCompleted() != false)
                        writeKeys()
                }
            }
        }

        override fun isUnzipCompleted(): Boolean {
            return unZipCount.get() == _dimensionList.size
        }

        fun writeKeys() {
            // All keys files must already be decoded, or require fails. Streams opened before a
            // failure are collected and closed so that none leaks.
            val workspaceAdapter = context.getRealWorkspace(partitionName)
            val openedStreams = ArrayList<Closeable>()
            val keyReader = try {
                RunLengthDimensionKeyReader(_dimensionList.map {
                    require(it.status == 1)
                    RunLengthIntListReader(it.targetFile.safeInputStream().buffered().also { s -> openedStreams.add(s) })
                }.toTypedArray())
            } catch (e: Throwable) {
                openedStreams.forEach { s -> runCatching { s.close() } }
                throw e
            }
            keyReader.use { reader ->
                workspaceAdapter.createPartitionWriteAdapter().createDimensionKeysWriter().use { writer ->
                    val continueToken = CancellableToken.continueToken
                    // The combined reader's rows are copied until they run out or the token asks
                    // to stop. The writer is flushed and isFinish is set in both cases.
                    while (reader.next() && continueToken.canContinue()) {
                        writer.write(reader.current)
                    }
                    writer.flush()
                }
            }
            _isFinish = true
        }

        /**
         * Removes both the temporary encoded files and their decoded targets, then empties the
         * list.
         */
        override fun close() {
            _dimensionList.forEach {
                it.close()
                it.targetFile.delete()
            }
            _dimensionList.clear()
        }
    }

    /**
     * Shared by whole archives, single files and keys groups, so that completion can be checked at
     * any of these levels.
     */
    private interface IFileRecovery : Closeable {
        fun unzip()
        fun isUnzipCompleted(): Boolean
    }


}
