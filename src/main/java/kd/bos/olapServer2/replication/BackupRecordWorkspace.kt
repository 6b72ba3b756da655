/*
 * Keeps an in-memory snapshot of the backup record list stored under backupPath, and answers
 * queries over it such as the last or first matching record and the last N names. It rewrites that
 * list under synchronized(this) when a record is added or old total backups are pruned. Each
 * rewrite rereads from disk, saves, and then publishes the new snapshot through the volatile
 * field. Cleanup runs in a fixed order: prune total backups, collect every cube's backup files and
 * date directories, apply retention rules that only ever mark items to keep, delete the rest, and
 * then summarize per cube. Companion helpers build the workspace from disk, copy recovery files
 * within an LSN range and read a backup file's header version.
 */
package kd.bos.olapServer2.replication

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.regex.Pattern
import kotlin.math.max

import kd.bos.olapServer2.backup.BackupConstant
import kd.bos.olapServer2.common.OlapConfigItems
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.readByteArray
import kd.bos.olapServer2.metadata.CubeEntryCollection
import kd.bos.olapServer2.server.IOlapLogger
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

import org.apache.commons.io.FileUtils

/**
 * 描述：备份记录文件管理
 */
class BackupRecordWorkspace(val backupPath: String, _metadata: BackupRecordMetadata) {

    /**
     * Volatile because writers replace this reference inside synchronized blocks while readers use
     * it without locking. Each query reads it once through metadata and then works on that one
     * snapshot.
     */
    @Volatile
    private var _metadata = _metadata
    val metadata: BackupRecordMetadata
        get() = this._metadata

    /**
     * Produces 14-digit stamps such as 20230201120000, the same width that backupFileRegex and the
     * total-directory names expect.
     */
    private val dateFormat = SimpleDateFormat("yyyyMMddHHmmss")
    /**
     * Matches names like cube-a-20230201120000.backup. The cube part may itself contain hyphens,
     * because tryGetBackupFileInfo splits at the last hyphen.
     */
    private val backupFileRegex = Pattern.compile("^.*-\\d{14}\\.backup$")

    /**
     * Builds backupPath/total/<stamp>-total, where the stamp is precise to the second. A second
     * call within the same second gets the same path, and it throws if the first directory was
     * already created.
     */
    fun getBackupDir(type: BackupType): File {
        val ts = dateFormat.format(Date())

        val dir = when (type) {
            BackupType.Total, BackupType.LockTotal -> {
                val tsString = ts + "-total"
                Paths.joinToFile(backupPath, TOTAL_NAME, tsString)
            }
        }

        // 新的备份目录不能已存在
        if (dir.exists())
            throw IllegalArgumentException(Res.format(Res.backupRecordWorkspace_1, dir))

        return dir
    }

    /**
     * A total backup is a record whose start equals its end. Zero-empty records are skipped.
     */
    val lastTotalBackupWithoutZero: BackupRecord? get() {
        return findLastRecord({ r -> r.start == r.end }, false)
    }

    fun getLastPointWithoutZero(): BackupRecord? {
        return findLastRecord({ true }, false)
    }

    fun getLastTotalBackupWithZero(): BackupRecord? {
        return findLastRecord({ r -> r.start == r.end }, true)
    }

    /**
     * Scans the whole list and keeps overwriting result, so the answer is the last match in list
     * order, not by time. An empty list or no match gives null.
     */
    private fun findLastRecord(condition: (BackupRecord) -> Boolean, includeZero: Boolean): BackupRecord? {
        var result: BackupRecord? = null
        this.metadata.backRecords.forEach { r ->
            if (includeZero) {
                if (condition(r)) {
                    result = r
                }
            }
            else {
                if (condition(r) && !isZeroEmptyTotalRecord(r)) {
                    result = r
                }
            }
        }
        return result
    }

    fun copyRecoveryFilesToBackup(sourcePath: String, startLsn: Long, endLsn: Long) {
        copyRecoveryFiles(sourcePath, startLsn, endLsn, backupPath)
    }

    /**
     * A record counts as zero-empty only when start and end are both 0 and its total folder is
     * absent. A 0/0 record whose folder exists is kept. This touches the file system once per
     * record checked.
     */
    private fun isZeroEmptyTotalRecord(backupRecord: BackupRecord): Boolean {
        val folder = RedoUtil.getTotalRecordFolder(backupPath, backupRecord.name)
        if (backupRecord.start == 0L && backupRecord.end == 0L && !folder.exists())
            return true

        return false
    }

    // 获取该时间之前最晚的完整备份
    fun getLastTotalBackupBefore(time: Long): BackupRecord? {
        // parseTotalBackupTime reads the stamp before the first hyphen, so "20230201120000-total"
        // compares by that time. Among the matches, the last one in list order wins.
        return findLastRecord({ r -> parseTotalBackupTime(r.name) <= time && r.start == r.end }, false)
    }

    // 获取指定时间后的最早的第一条备份
    fun getFirstRecordAfterWithZero(time: Long): BackupRecord? {
        // findFirstRecord's includeZero defaults to true, so zero-empty records can be returned
        // here.
        return findFirstRecord({ r -> parseTotalBackupTime(r.name) > time })
    }

    /**
     * Returns at most lastCount names, oldest first in list order. A lastCount of 0 or less fails
     * the require in findLastCountRecord.
     */
    fun getBackupRecords(lastCount: Int = 10, includeZero: Boolean = false): List<String> {
        return findLastCountRecord(lastCount, includeZero).map { x -> x.name }
    }

    /**
     * Rereads the list from disk instead of appending to the cached snapshot, so anything saved
     * there since loading is kept. The snapshot is published only after save returns, so a failed
     * save leaves metadata unchanged.
     */
    fun writeBackupRecord(dirName: String, start: Long, end: Long) {
        synchronized(this) {
            val builder = BackupRecordMetadataBuilder.readFrom(backupPath)
            val record = BackupRecordV3(dirName, start, end)
            builder.backupRecords.add(record)

            builder.save()
            // 这里重新修改 _metadata 是为了保证这次修改对于随后的方法线程可见。
            _metadata = builder.build()
        }
    }

    /**
     * Total pruning must run first, because cleanRuleByTotalBackup reads this.metadata and should
     * protect only files referenced by the surviving total backups. nowTime can be supplied to fix
     * the age cutoff.
     */
    fun cleanBackupRecords(
        replicationWorkspace: ReplicationWorkspace,
        logger: IOlapLogger,
        cubeCollection: CubeEntryCollection,
        nowTime: Long = System.currentTimeMillis()
    ): List<CleanedBackupFileInfo> {
        cleanTotalBackup(logger)

        val originMap = this.cleanBackupFiles(replicationWorkspace, logger, cubeCollection, nowTime)
        return formatBackupRecord(originMap)
    }

    private fun formatBackupRecord(originMap: Map<String, List<BackupFileInfo>>): List<CleanedBackupFileInfo> {
        val cleanedBackupFileInfoList = arrayListOf<CleanedBackupFileInfo>()

        originMap.forEach { data ->
            val cubeName = data.key
            val backupFileInfoList = data.value
            // Each list is sorted ascending, so the first retained item is the oldest kept backup.
            // When nothing is retained, the time becomes Instant.ofEpochMilli(Long.MAX_VALUE) and
            // isAllDeleted is true.
            val backupTime = Instant.ofEpochMilli(backupFileInfoList.firstOrNull { it.isRetain }?.backupTime ?: Long.MAX_VALUE)
            val isAllDeleted = backupFileInfoList.none { it.isRetain }
            cleanedBackupFileInfoList.add(CleanedBackupFileInfo(cubeName, backupTime, isAllDeleted))
        }

        return cleanedBackupFileInfoList
    }

    /**
     * Keeps the newest minTotalBackups total records by parsed stamp. For example, with 5 totals
     * and a minimum of 3, the two oldest folders and records go. Candidates come from the cached
     * snapshot, but removal is applied by name to a copy freshly read from disk. A missing folder
     * only drops the record.
     */
    private fun cleanTotalBackup(logger: IOlapLogger) {
        val minTotalBackups = OlapConfigItems.minTotalBackups.value
        val allTotal = this.metadata.backRecords.filter { it.type == BackupRecordType.Total }
            .sortedBy { parseTotalBackupTime(it.name) }

        if (allTotal.count() - minTotalBackups <= 0)
            return

        synchronized(this) {
            val builder = BackupRecordMetadataBuilder.readFrom(backupPath)
            allTotal.subList(0, allTotal.count() - minTotalBackups).forEach { totalBackup ->
                val totalPath = RedoUtil.getTotalRecordFolder(backupPath, totalBackup.name)
                if (totalPath.exists()) {
                    FileUtils.deleteDirectory(totalPath)
                    logger.info("Complete the cleanup of total backup {}.", totalBackup.name)
                }

                builder.backupRecords.removeIf { r -> r.name == totalBackup.name }
            }

            builder.save()
            _metadata = builder.build()
        }
    }

    /**
     * Each rule only sets isRetain to true, so an item survives if any rule keeps it. Unkept
     * entries that are not regular files are date directories from pBackup.record. Their records
     * are deleted, and a pbackup file is removed only when no remaining record still names it.
     */
    private fun cleanBackupFiles(
        replicationWorkspace: ReplicationWorkspace,
        logger: IOlapLogger,
        cubeCollection: CubeEntryCollection,
        nowTime: Long
    ): Map<String, List<BackupFileInfo>> {
        val cubeBackupMap = getRealBackupFiles(replicationWorkspace, logger)
        cleanRuleByTime(cubeBackupMap, nowTime)
        cleanRuleByNumber(cubeBackupMap, cubeCollection)
        cleanRuleByTotalBackup(cubeBackupMap)

        cubeBackupMap.forEach { entry ->
            val cubeName = entry.key

            val deletePBackupFileNames = linkedSetOf<String>()
            val deleteBackupDates = arrayListOf<String>()

            replicationWorkspace.getOrCreateCubeBackupWorkspace(cubeName, backupPath).use { cubeBackupWorkspace ->

                val batchNumberPath = cubeBackupWorkspace.cubeBackupPath

                entry.value.filter { !it.isRetain }.forEach { file ->
                    val backupFile = file.file
                    // Date directories, and files that vanished, take this branch. The entry's
                    // name is used as the date key into pBackup.record.
                    if (!backupFile.exists() || !backupFile.isFile) {
                        val backupDate = backupFile.name
                        val backupRecord = cubeBackupWorkspace.getBackupRecordByDate(backupDate)
                        deletePBackupFileNames.addAll(backupRecord.allPBackupName)
                        deleteBackupDates += backupDate
                    }
                    else {
                        deleteFileWithLog(cubeName, backupFile, logger)
                    }
                }

                // pBackupName 已经不存在了，删除 \loudDomain1\20230201.pbackup
                if (deleteBackupDates.isNotEmpty()) {
                    cubeBackupWorkspace.deleteRecordByDates(deleteBackupDates.toTypedArray())

                    // Recomputed after the deletion so that shared pbackup files survive. For
                    // example, if the deleted dates referenced {a, b} and the remaining records
                    // reference {b}, only a is deleted.
                    val backupRecords = cubeBackupWorkspace.allBackupRecord
                    val allPBackupName = backupRecords.flatMap { r -> r.allPBackupName }.toSet()

                    val dateDir = arrayListOf<File>()
                    deletePBackupFileNames.minus(allPBackupName).forEach { p ->
                        val pFile = Paths.get(batchNumberPath, p).toFile()

                        dateDir += pFile.parentFile

                        deleteFileWithLog(cubeName, pFile, logger)
                    }

                    // 删除 LoudDomain1\20230201 空目录
                    dateDir.filter { f -> f.isDirectory && f.list().isNullOrEmpty() }.forEach { d -> d.delete() }
                }
            }
        }

        return cubeBackupMap
    }

    /**
     * A failed delete is logged as a warning instead of thrown, so the loop goes on with the other
     * files.
     */
    private fun deleteFileWithLog(cubeName: String, backupFile: File, logger: IOlapLogger) {
        if (backupFile.delete())
            logger.info("{} Complete the cleanup of the backup file {}.", cubeName, backupFile.name)
        else
            logger.warn("{} Failed to clean backup file {}.", cubeName, backupFile.name)
    }

    private fun cleanRuleByTime(cubeBackupMap: Map<String, List<BackupFileInfo>>, nowTime: Long) {
        // Converts retention days to milliseconds. For example, 7 days is 604800000 ms before
        // nowTime.
        val atLeastRetainTime = nowTime - OlapConfigItems.retainDaysConfigItem.value * 24L * 3600 * 1000

        cubeBackupMap.forEach { entry ->
            val index = entry.value.indexOfFirst { file -> file.backupTime >= atLeastRetainTime }
            if (index >= 0)
                entry.value.subList(index, entry.value.size).forEach { file -> file.isRetain = true }
        }
    }

    /**
     * Maps each cube name to the backup file names listed in the cube map file of every total
     * backup in the current snapshot.
     */
    private fun getCubeTotalBackupFiles(): Map<String, Set<String>> {
        val map = hashMapOf<String, MutableSet<String>>()
        metadata.backRecords
            .filter { it.type == BackupRecordType.Total }
            .forEach {
                val fullPath = RedoUtil.getTotalRecordFolder(backupPath, it.name)
                val mapFile = CubeMapFileContainer(fullPath.absolutePath).read()

                mapFile.forEach { m ->
                    val cubeName = m.key
                    val backupFileName = m.value.fileName
                    map.getOrPut(cubeName, { hashSetOf() }).add(backupFileName)
                }
            }

        return map
    }

    /**
     * Only cubes still present in currentCubes get count protection. For example, 10 files with a
     * minimum of 3 keeps indices 7 to 9. Fewer files than the minimum keeps them all because of
     * max(0, ...).
     */
    private fun cleanRuleByNumber(cubeBackupMap: Map<String, List<BackupFileInfo>>, currentCubes: CubeEntryCollection) {
        val minRetainFileCount = OlapConfigItems.minRetainFilesConfigItem.value

        cubeBackupMap.forEach { data ->
            val cubeName = data.key
            val files = data.value
            if (currentCubes.contains(cubeName)) {
                // 保留最后的最小备份文件数
                files.subList(max(0, files.size - minRetainFileCount), files.size)
                    .forEach { file -> file.isRetain = true }
            }
        }
    }

    /**
     * Matching is by bare file name, so a date directory whose name equals a referenced name is
     * also kept.
     */
    private fun cleanRuleByTotalBackup(cubeBackupMap: Map<String, List<BackupFileInfo>>) {
        val cubeTotalBackupFiles = getCubeTotalBackupFiles()
        cubeBackupMap.forEach { data ->
            val cubeName = data.key
            cubeTotalBackupFiles[cubeName]?.let { makers ->
                data.value.forEach { file ->
                    if (makers.contains(file.file.name))
                        file.isRetain = true
                }
            }
        }
    }

    /**
     * Walks the whole tree under backupPath, total and other subfolders included. Every regular
     * file matching the regex becomes an entry keyed by the cube name taken from its file name.
     * Date directories are then appended, and each list is sorted by time, which the time and
     * count rules depend on.
     */
    private fun getRealBackupFiles(
        replicationWorkspace: ReplicationWorkspace,
        logger: IOlapLogger
    ): Map<String, List<BackupFileInfo>> {
        val cubeBackupMap = hashMapOf<String, MutableList<BackupFileInfo>>()
        Files.walk(Paths.get(backupPath)).forEach { path ->
            val file = path.toFile()
            val backupFileInfo = tryGetBackupFileInfo(file, logger)
            backupFileInfo?.let {
                cubeBackupMap.getOrPut(it.cubeName) { arrayListOf() }
                    .add(it)
            }
        }

        setPBackupFiles(replicationWorkspace, cubeBackupMap)


        cubeBackupMap.values.forEach { files ->
            if (files.size > 1)
                files.sortBy { it.backupTime }
        }

        return cubeBackupMap
    }

    /**
     * Looks only at top-level directories that hold a pBackup.record, and treats the directory
     * name as the cube name. Each recorded date becomes an entry pointing at that date's
     * directory, with its time parsed from the date.
     */
    private fun setPBackupFiles(replicationWorkspace: ReplicationWorkspace, cubeBackupMap: MutableMap<String, MutableList<BackupFileInfo>>) {
        val files = Paths.toFile(backupPath).listFiles() // cubeBackupPath列表
        if (files != null) {
            files.filter { f -> f.isDirectory }.forEach { f ->
               val cubeName = f.name

                val cubeBackupPath = Paths.get(backupPath, cubeName).toString()
                val pBackupFile = Paths.get(cubeBackupPath, "pBackup.record").toFile()
                if (pBackupFile.exists() && pBackupFile.isFile) {
                    replicationWorkspace.getOrCreateCubeBackupWorkspace(cubeName, backupPath).use { cubeBackupWorkspace ->
                        val backupRecord = cubeBackupWorkspace.allBackupRecord
                        backupRecord.forEach { r ->
                            val dateDir = Paths.get(cubeBackupPath, r.date).toFile()
                            val backupFileInfo = BackupFileInfo(cubeName, dateDir,
                                TimeUtil.toTimeStamp(r.date)
                            )

                            cubeBackupMap.getOrPut(cubeName) { arrayListOf() }
                                .add(backupFileInfo)
                        }
                    }
                }
            }
        }
    }

    /**
     * For "cube-a-20230201120000.backup" the last hyphen yields cube "cube-a" and stamp
     * "20230201120000". Any failure is logged and null is returned, so one bad name does not stop
     * the walk.
     */
    private fun tryGetBackupFileInfo(backupFile: File, logger: IOlapLogger): BackupFileInfo? {
        val fileName = backupFile.name
        try {
            if (backupFile.isFile && backupFileRegex.matcher(fileName).matches()) {
                val splitIndexs = fileName.lastIndexOf("-")
                val splitIndexe = fileName.lastIndexOf(".backup")
                val cubeName = fileName.substring(0, splitIndexs)
                val backupTime = TimeUtil.toTimeStamp(fileName.substring(splitIndexs + 1, splitIndexe))

                return BackupFileInfo(cubeName, backupFile, backupTime)
            }
        } catch (th: Throwable) {
            logger.error("Failed to match the backup file name of {}: {}", fileName, th)
        }

        return null
    }

    /**
     * Uses a ring buffer: the i-th accepted record goes to slot i % count along with i. For
     * example, with count 3 and records 0 to 4 the slots hold 3, 4, 2, and sorting by index gives
     * 2, 3, 4. When index <= count, the first index slots are already in order.
     */
    private fun findLastCountRecord(count: Int, includeZero: Boolean): Array<BackupRecord> {
        require(count > 0)
        var index = 0
        val lastCountRecords = arrayOfNulls<Pair<Int, BackupRecord>>(count)

        this.metadata.backRecords.forEach { r ->
            if (includeZero) {
                lastCountRecords[index % count] = Pair(index, r)
                index++
            }
            else if (!isZeroEmptyTotalRecord(r)) {
                lastCountRecords[index % count] = Pair(index, r)
                index++
            }
        }

        if (index <= count) {
            return lastCountRecords.toMutableList().subList(0, index).map { x -> x!!.second }.toTypedArray()
        }
        else {
            if (lastCountRecords.size > 1) {
                lastCountRecords.sortBy { n -> n!!.first }
            }

            return lastCountRecords.map { x -> x!!.second }.toTypedArray()
        }
    }

    /**
     * forEach is inline, so return r leaves the whole function with the earliest match in list
     * order.
     */
    private fun findFirstRecord(condition: (BackupRecord) -> Boolean, includeZero: Boolean = true) : BackupRecord? {
        this.metadata.backRecords.forEach { r ->
            if (includeZero) {
                if (condition(r)) {
                    return r
                }
            }
            else {
                if (condition(r) && !isZeroEmptyTotalRecord(r)) {
                    return r
                }
            }
        }

        return null
    }

    /**
     * Sorted by start LSN rather than kept in list order.
     */
    fun findAllTotalRecordsWithSort() : List<BackupRecord> {
        return this.metadata.backRecords.filter { r -> r.start == r.end && !isZeroEmptyTotalRecord(r) }.sortedBy { x -> x.start }
    }

    /**
     * isRetain starts false, meaning the item is to be deleted. The retention rules only ever set
     * it to true.
     */
    private class BackupFileInfo(val cubeName: String, val file: File, val backupTime: Long, var isRetain: Boolean = false)

    companion object {
        /**
         * Loads the record list from disk once. After that the snapshot changes only through
         * writeBackupRecord or cleanTotalBackup.
         */
        fun create(backupPath: String): BackupRecordWorkspace {
            val metadata = BackupRecordMetadataBuilder.readFrom(backupPath).build()
            return BackupRecordWorkspace(backupPath, metadata)
        }

        internal fun parseTotalBackupTime(backupDir: String): Long {
            // Takes the text before the first hyphen as the stamp. A name without any hyphen is
            // parsed whole.
            return TimeUtil.toTimeStamp(backupDir.split('-', limit = 2)[0])
        }

        /**
         * Copies .backup files whose LSN, read from the name without extension, falls in the
         * half-open range [startLsn, endLsn). The target folder is requested with the create flag
         * only when source files exist. Existing targets are skipped, and a failed copy removes
         * the partial target and rethrows.
         */
        fun copyRecoveryFiles(sourcePath: String, startLsn: Long, endLsn: Long, targetPath: String) {
            val opt = RecoveryFiles.getOrCreatePath(sourcePath)
            if (FileTools.isExist(opt)) {
                val files = Paths.toFile(opt).listFiles { _, name -> name.endsWith(".backup") }
                val realTarget = RecoveryFiles.getOrCreatePath(
                    targetPath,
                    files != null && files.isNotEmpty())

                if (files != null) {
                    files.forEach { file ->
                        val fileName = file.name
                        val lsn = LSNUtil.getLsnByBackupFileName(file.nameWithoutExtension)
                        if (startLsn <= lsn && lsn < endLsn) {
                            val targetFilePath = Paths.get(realTarget, fileName)
                            if (!Files.exists(targetFilePath)) {
                                try {
                                    Files.copy(file.toPath(), targetFilePath, StandardCopyOption.REPLACE_EXISTING)
                                }
                                // 复制失败时删除目标文件
                                catch (t: Throwable) {
                                    Files.deleteIfExists(targetFilePath)
                                    throw t
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Reads a 23-byte header and compares it as UTF-8 against the known header constants to
         * pick formats 1 to 7. Formats 3 and above carry a long right after the header, which is
         * returned. Formats 1 and 2 return 0, and a short or unknown header throws.
         */
        fun getBackupFileTransactionVersion(backupFile: File): Long {
            DataInputStream(BufferedInputStream(FileInputStream(backupFile))).use { inputStream ->
                val headerByte = ByteArray(23)
                val len = inputStream.readByteArray(headerByte)
                if (len != 23) {
                    throw RuntimeException(Res.cubeRecoveryException_2)
                }

                val startCanRestoreVersion = when (String(headerByte, Charsets.UTF_8)) {
                    BackupConstant.backupFileHeader_v1 -> 1
                    BackupConstant.backupFileHeader_v2 -> 2
                    BackupConstant.backupFileHeader_v3 -> 3
                    BackupConstant.backupFileHeader_v4 -> 4
                    BackupConstant.backupFileHeader_v5 -> 5
                    BackupConstant.backupFileHeader_v6 -> 6
                    BackupConstant.backupFileHeader_v7 -> 7
                    else -> {
                        throw RuntimeException(Res.cubeRecoveryException_2)
                    }
                }

                return when (startCanRestoreVersion) {
                    3, 4, 5, 6, 7 -> {
                        inputStream.readLong() // Start transaction version which can recover.
                    }
                    else -> 0
                }
            }
        }

        const val TOTAL_NAME = "total"
        const val INCREMENT_NAME = "increment"
        const val RECOVERY_FILES_NAME = "recoveryFiles"

        /**
         * Names of the fixed subfolders under the backup root.
         */
        val BACKUP_DIRECTORY = arrayOf(TOTAL_NAME, INCREMENT_NAME, RECOVERY_FILES_NAME)
    }
}
