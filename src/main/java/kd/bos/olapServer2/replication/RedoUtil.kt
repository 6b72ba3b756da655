/*
 * Builds file paths inside a backup directory and finds neighbouring total records in a list of
 * backup records. Total and increment backups sit in subfolders named "total" and "increment". The
 * getOrCreate variants create those folders through FileTools, while the get…Folder variants only
 * build the File. Previous and next records are found by position in the array.
 */
package kd.bos.olapServer2.replication

import java.io.File

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools

object RedoUtil {
    fun getOrCreateTotalPath(backupDirPath: String) =
            FileTools.getOrCreateDir(backupDirPath, "total")

    fun getTotalFolder(backupDirPath: String) = Paths.toFile(backupDirPath, "total")

    fun getOrCreateIncrementPath(backupDirPath: String) =
            FileTools.getOrCreateDir(backupDirPath, "increment")

    fun getIncrementFolder(backupDirPath: String) = Paths.toFile(backupDirPath, "increment")

    fun getCubeBackupFolder(backupDirPath: String, cubeName: String) =
            Paths.toFile(backupDirPath, cubeName)

    /**
     * The total folder is ensured first; the record folder itself is created with a single mkdir
     * only when asked, and its result is ignored.
     */
    fun getTotalRecordFolder(backupDirPath: String, totalRecordName: String, createIfNotExist: Boolean = false): File {
        val recordFolder = Paths.joinToFile(getOrCreateTotalPath(backupDirPath), totalRecordName)
        if(createIfNotExist && !recordFolder.exists())
            recordFolder.mkdir()
        return recordFolder
    }

    fun getBackupFile(backupDirPath: String, cubeName: String, backupFileName: String) =
            Paths.joinToFile(backupDirPath, cubeName, backupFileName)

    /**
     * Only Total records count. For totals [A, B, C], B gives A, A gives null, and an unknown name
     * throws RuntimeException.
     */
    fun getPreviousTotalRecordName(backupRecords: Array<BackupRecordV3>, totalRecordName: String): String? {
        val totalRecordNames = backupRecords.filter { it.type == BackupRecordType.Total }.map { it.name }
        val index = totalRecordNames.indexOf(totalRecordName)
        if(index == -1)
            throw RuntimeException("can not find total record name: ${totalRecordName}")
        return if(index == 0)
            null
        else
            totalRecordNames[index - 1]
    }

    /**
     * The name match accepts a record of any type, but only a later Total is returned. For [A
     * total, X increment, B total], A and X both give B. If the name is the last Total, the result
     * is null. An unknown name fails the require with IllegalArgumentException.
     */
    fun getNextTotalRecordName(backupRecords: Array<BackupRecordV3>, totalRecordName: String): String? {
        var containTotalRecordName = false
        for(it in backupRecords) {
            if(containTotalRecordName) {
                if(it.type == BackupRecordType.Total) {
                    return it.name
                }
            }
            if(it.name == totalRecordName)
                containTotalRecordName = true
        }
        require(containTotalRecordName, {"can not find total record name: ${totalRecordName}"})
        return null
    }

    /**
     * The unload timeout and GC period are saved before the action runs. They are written back
     * afterwards, even if the action throws, so any change it makes to these two settings is
     * undone.
     */
    fun doWithFrequentGC(doSomething: () -> Unit){
        val oldUnloadTimeout = OlapWorkspace.cubeWorkspaceUnloadTimeoutConfigItem.lastValue
        val oldTimePeriod = OlapWorkspace.gcTimePeriodConfigItem.lastValue
        try {
            doSomething()
        } finally {
            OlapWorkspace.cubeWorkspaceUnloadTimeoutConfigItem.update(oldUnloadTimeout)
            OlapWorkspace.gcTimePeriodConfigItem.update(oldTimePeriod)
        }
    }
}
