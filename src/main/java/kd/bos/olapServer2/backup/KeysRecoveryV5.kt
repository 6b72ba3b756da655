/*
 * Restores dimension keys for one partition. Each queued KeyFileRecovery is checked against the
 * cube's partition and dimension order, then decoded to its temporary file. A task queued on the
 * recovery context streams those files into the partition's dimension keys writer.
 * addDimensionFile calls must all finish before recovery, and close empties the list after a
 * failed check or decode and again when the task ends.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.BufferedInputStream
import java.util.ArrayList
import kd.bos.olapServer2.backup.bigFile.RunLengthDimensionKeyReader
import kd.bos.olapServer2.backup.bigFile.RunLengthIntListReader
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.safeInputStream
import kd.bos.olapServer2.storages.AbstractCubeWorkspace

/**
 * 服务端的备份文件回复V5版本
 */
class KeysRecoveryV5(private val partitionName:String,private val context: RecoveryContext):IRecoveryItem {

    private val _dimensionList = ArrayList<KeyFileRecovery>()

    override fun recovery(decoder: Decoder) {
        return recoveryCoreV5(decoder)
    }

    /**
     * 添加一个维度key文件项目
     */
    fun addDimensionFile(fileRecovery: KeyFileRecovery)
    {
        _dimensionList.add(fileRecovery)
    }

    private fun recoveryCoreV5(decoder: Decoder)
    {
        val realWorkspace = context.getRealWorkspace(this.partitionName)
        val cube =  realWorkspace.metadata
        require(cube.dimensions.count ==  _dimensionList.size)
        try
        {
            for ((index, elem) in _dimensionList.withIndex())
            {
                require(elem.partitionName ==this.partitionName)
                val expect=  Paths.get(elem.dimensionName).toString().replace("\\","").replace("/","")
                // As in the V4 check, slashes are removed, so p1/Region and p1 joined with Region
                // both compare as p1Region.
                val actual =  Paths.get(partitionName,cube.dimensions[index].name).toString().replace("\\","").replace("/","")
                require(expect ==actual,{"dimension name error, ${expect} \t ${actual}"})
                elem.writeToTemp(decoder)
            }
            //解压缩
            context.submitTask{
                writeKeys(realWorkspace)
            }
        }
        catch (ex:java.lang.Exception)
        {
            this.close()
            throw ex
        }
    }

    private fun writeKeys(realWorkspace: AbstractCubeWorkspace) {
        try
        {
            // One run-length reader is opened per temporary file in list order, so reader
            // positions follow the cube dimension order checked above.
            RunLengthDimensionKeyReader(Array(_dimensionList.size) {
                RunLengthIntListReader( BufferedInputStream(_dimensionList[it].filePath.safeInputStream()))}).use {
                realWorkspace.createPartitionWriteAdapter().createDimensionKeysWriter().use { dimKeysWriter ->

                    val cancellableToken = CancellableToken.continueToken
                    // next is called before the token is checked, so a cancellation ends the loop
                    // without writing the record just advanced to. The writer is still flushed
                    // afterwards.
                    while(it.next() && cancellableToken.canContinue())
                    {
                        dimKeysWriter.write(it.current)
                    }
                    dimKeysWriter.flush()
                }
            }
        }
        finally {
            // The temporary key files are closed and the list is cleared whether the write
            // finishes, is cancelled or throws.
            close()
        }
    }

    private fun close()
    {
        for(elem in _dimensionList)
        {
            elem.close()
        }
        _dimensionList.clear()
    }
}
