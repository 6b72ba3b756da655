/*
 * Registers one FileBackup for each key file and each data file of a measure, found under
 * rootPath, cube name, partition key and measure global ID. Each FileBackup also keeps the file's
 * path relative to the partition folder, which starts with the global ID.
 */
package kd.bos.olapServer2.backup

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.AbstractCubeWorkspace

//同一个度量的全部key和dat文件
internal class MeasureObjectBackup(cubeWorkspace: AbstractCubeWorkspace, rootPath:String,measure: Measure, manager: PBackupManager): DistributedBackup<FileBackup>() {
    init {
        val cubeName = cubeWorkspace.metadata.name
        val partitionKey = BackupConstant.getPartitionKey(cubeWorkspace)
        val path = Paths.get(rootPath,cubeName,partitionKey,measure.globalID.toString()).toString(); //指标对应的路径
        // BackupConstant supplies how many measure key files to register for that folder; a count
        // of zero registers none.
        var indexFileCount =BackupConstant.getFileCount(path,"measure","key")
        for(i in 0 until indexFileCount)
        {
            // The first file carries no number: with three files the names are measure.key,
            // measure1.key and measure2.key, and the dat loop below follows the same rule.
            val name = "measure"+(if (i != 0)  i.toString() else "")+".key";
            val relativePath =  Paths.get(measure.globalID.toString(),name).toString()
            val measureIndex = FileBackup(Paths.get(rootPath,cubeName,partitionKey,relativePath).toString(),relativePath,manager)
            registerProxy(measureIndex)
        }
        val heapFileCount =BackupConstant.getFileCount(path,"measure","dat")
        for(i in 0 until heapFileCount)
        {
            val name = "measure"+(if (i != 0)  i.toString() else "")+".dat";
            val relativePath =  Paths.get(measure.globalID.toString(),name).toString()
            val measureHeap = FileBackup(Paths.get(rootPath,cubeName,partitionKey,relativePath).toString(),relativePath,manager)
            registerProxy(measureHeap)
        }
    }
}
