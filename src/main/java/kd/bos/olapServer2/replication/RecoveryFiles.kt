/*
 * Finds the .backup files in the recoveryFiles subdirectory of a redo path and reports on them in
 * two ways: as a sorted, comma-joined list of their names, or as the files whose LSN is at or past
 * a given start. Both lookups get the directory from getOrCreatePath without creating it.
 */
package kd.bos.olapServer2.replication

import java.io.File
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.tools.FileTools

/**
 * 全量文件，封装了一些方法
 */
object RecoveryFiles {

    /**
     * 全量文件名列表（按名称排序后拼接）的字节表示，没有全量文件时返回null
     */
    fun getMd5Info(redoPath: String): ByteArray? {
        val recoveryFilesPath = getOrCreatePath(redoPath)
        val files = Paths.toFile(recoveryFilesPath).listFiles { _, name -> name.endsWith(".backup") }
        // listFiles returns null when the directory is missing or unreadable, so that case returns
        // null, just as an empty one does.
        if (files == null || files.isEmpty()) {
            return null
        }
        val list = ArrayList<String>()
        for (file in files) {
            val fileName = file.nameWithoutExtension
            list.add(fileName)
        }
        return if (list.isEmpty()) null else {
            if (list.size > 1) {
                list.sortBy { e -> e }
            }
            // For a.backup and b.backup this gives the UTF-8 bytes of "a, b", because joinToString
            // uses ", " as its separator.
            list.toTypedArray().joinToString().toByteArray()
        }
    }

    fun getRecoveryFilesByStartLsn(redoPath: String, startLsn: Long): List<File> {
        val recoveryFilesPath = getOrCreatePath(redoPath)
        val files = Paths.toFile(recoveryFilesPath).listFiles { _, name -> name.endsWith(".backup") }
        if (files == null || files.isEmpty()) {
            return ArrayList()
        }

        val resultFiles = ArrayList<File>()
        for (file in files) {
            val fileName = file.nameWithoutExtension
            // The LSN comes from the base name alone, and the result keeps the order that
            // listFiles returned.
            if (LSNUtil.getLsnByBackupFileName(fileName) >= startLsn) {
                resultFiles.add(file)
            }
        }
        return resultFiles
    }

    fun getOrCreatePath(basePath: String, autoCreate: Boolean = false): String {
        val path = Paths.get(basePath, "recoveryFiles").toString()
        if (autoCreate) {
            FileTools.autoMakeDir(path)
        }
        return path
    }
}
