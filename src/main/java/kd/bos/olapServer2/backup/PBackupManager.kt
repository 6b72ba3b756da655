/*
 * Holds a backup's mutable data version and temp directory and derives file names from them. Files
 * are named name-version.pBackup; getNameAndVersion splits at the last '-' and last '.', so
 * p1-42.pBackup gives (p1, 42).
 */
package kd.bos.olapServer2.backup

import java.io.File

import kd.bos.olapServer2.common.fileSafeConstructor

class PBackupManager(var version: Long, val tempDir: String, val name: String, val partitionId: Int? = null) {

    companion object {
        fun getNameAndVersion(path: String): Pair<String, Long> {
            val index1 = path.lastIndexOf("-")
            require(index1 != -1)
            val index2 = path.lastIndexOf(".")
            require(index2 != -1)
            val versionStr = path.substring(index1 + 1, index2)
            val name = path.substring(0, index1)
            val version = versionStr.toLongOrNull() ?: throw RuntimeException("$path version is not number")
            return Pair(name, version)
        }

        fun createPBackupFileName(partitionName: String, version: Long): String {
            return "$partitionName-$version.pBackup"
        }

        /**
         * For example, a.keys.tmp becomes a.keys.zip; getRealFile strips .zip again, and
         * isKeysFile matches the .keys.zip ending.
         */
        fun getTmpZipFile(tmpFile: File): File {
            return fileSafeConstructor(tmpFile.path.removeSuffix(".tmp") + ".zip")
        }

        fun getRealFile(zipFile: File): File {
            return fileSafeConstructor(zipFile.path.removeSuffix(".zip"))
        }

        fun isKeysFile(zipFile: File): Boolean {
            return zipFile.name.endsWith(".keys.zip")
        }
    }

    /**
     * Computed on each read, so a version set later is used; tempDir /b/p1 with version 42 gives
     * /b/p1-42.pBackup.
     */
    val targetPBackup: File get() {
        val targetDir = fileSafeConstructor(tempDir)
        return File(targetDir.parentFile, createPBackupFileName(targetDir.name, version))
    }
}
