/*
 * Backs up a sparse measure. The measure's key and data files are registered through a nested
 * MeasureObjectBackup. Each index key file in the same measure folder is added as a separate
 * FileBackup.
 */
package kd.bos.olapServer2.backup

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.AbstractCubeWorkspace

internal class MeasureSparseObjectBackup(cubeWorkspace:AbstractCubeWorkspace, rootPath:String, measure:Measure, manager: PBackupManager):DistributedBackup<IBackupItem>() {
    init {
        //原始key文件
        registerProxy(MeasureObjectBackup(cubeWorkspace,rootPath,measure,manager))
        //index文件
        val cubeName = cubeWorkspace.metadata.name
        val partitionKey = BackupConstant.getPartitionKey(cubeWorkspace)
        val path = Paths.get(rootPath, cubeName, partitionKey, measure.globalID.toString()).toString(); //指标对应的路径
        var indexFileCount = BackupConstant.getFileCount(path, "index", "key")
        for (i in 0 until indexFileCount) {
            // Index files are numbered like the measure files: index.key, then index1.key,
            // index2.key and so on.
            val name = "index" + (if (i != 0) i.toString() else "") + ".key";
            val relativePath = Paths.get(measure.globalID.toString(), name).toString()
            val indexKey = FileBackup(Paths.get(rootPath, cubeName, partitionKey, relativePath).toString(), relativePath, manager)
            registerProxy(indexKey)
        }
    }

    }
