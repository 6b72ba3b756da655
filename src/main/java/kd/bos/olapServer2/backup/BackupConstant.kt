/*
 * Holds the versioned backup header strings and helpers that the backup code shares.
 */
package kd.bos.olapServer2.backup

import java.nio.file.Files

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.PartitionCubeWorkspace

object BackupConstant {

    const val backupFileHeader_v1 = "Contoso Shrek backup v1"

    val backupFileHeader_v2 = "Contoso Shrek backup v2"

    val backupFileHeader_v3 = "Contoso Shrek backup v3"

    val backupFileHeader_v4 = "Contoso Shrek backup v4"

    val backupFileHeader_v5 = "Contoso Shrek backup v5"

    val backupFileHeader_v6 = "Contoso Shrek backup v6"

    val backupFileHeader_v7 = "Contoso Shrek backup v7"

    const val backupFileHeader = "Contoso Shrek backup v"

    /**
     * Equals the character count of each versioned header, for example "Contoso Shrek backup v7";
     * this only holds while the version is a single digit.
     */
    const val fileHeaderLen = 23

    /**
     * Counts a numbered file series: prefix.ext is the first file, then prefix1.ext, prefix2.ext
     * and so on, stopping at the first gap. With a.dat, a1.dat and a2.dat present the result is 3.
     * With a.dat and a2.dat it is 1, and without a.dat it is 0.
     */
    fun getFileCount(path: String, prefix: String, extension: String): Int {
        var fileCount = 0
        if (!Files.exists(Paths.get(path, "$prefix.$extension"))) {
            return fileCount
        }
        ++fileCount
        while (true) {
            val filePath = Paths.get(path, "$prefix$fileCount.$extension")
            if (!Files.exists(filePath)) {
                break
            }
            ++fileCount
        }
        return fileCount
    }

    /**
     * Returns an empty key for any workspace that is not partitioned.
     */
    fun getPartitionKey(workspace: AbstractCubeWorkspace): String {
        return when (workspace) {
            is PartitionCubeWorkspace -> (workspace.partitionItem.key)
            else -> ""
        }
    }

    /**
     * Returns -1 as the id for any workspace that is not partitioned.
     */
    fun getPartitionId(workspace: AbstractCubeWorkspace): Int {
        return when (workspace) {
            is PartitionCubeWorkspace -> (workspace.partitionItem.id)
            else -> -1
        }
    }
}
