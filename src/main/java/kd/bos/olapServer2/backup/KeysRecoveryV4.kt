/*
 * Follows the same flow as the V3 restore, scoped to one partition. The workspace is fetched by
 * partitionName. Each queued dimension key item must belong to that partition and name the cube
 * dimension at its list position, prefixed by the partition. It is then decoded to a temporary
 * file, and the key write is queued.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Decoder
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.storages.AbstractCubeWorkspace

class KeysRecoveryV4(private val partitionName:String,private val context: RecoveryContext):IRecoveryItem {

    private val _dimensionList = ArrayList<KeyFileRecovery>()

    override fun recovery(decoder: Decoder) {
        return recoveryCoreV4(decoder)
    }

    /**
     * 添加一个维度key文件项目
     */
    fun addDimensionFile(fileRecovery: KeyFileRecovery)
    {
        _dimensionList.add(fileRecovery)
    }

    private fun recoveryCoreV4(decoder: Decoder)
    {
        val realWorkspace = context.getRealWorkspace(this.partitionName)
        val cube =  realWorkspace.metadata
        require(cube.dimensions.count ==  _dimensionList.size)
        try
        {
            for ((index, elem) in _dimensionList.withIndex())
            {
                // An item from another partition is refused before it is decoded, which triggers
                // the close in the catch block.
                require(elem.partitionName ==this.partitionName)
                // Both slash kinds are stripped so the match ignores separators: an item named
                // p1/Region and the pair p1, Region both reduce to p1Region.
                val expect=  Paths.get(elem.dimensionName).toString().replace("\\","").replace("/","")
                val actual =  Paths.get(partitionName,cube.dimensions[index].name).toString().replace("\\","").replace("/","")
                require(expect ==actual,{"dimension name error, ${expect} \t ${actual}"})
                elem.writeToTemp(decoder)
            }
            context.submitTask{
                writeKeys(cube.name,realWorkspace)
            }
        }
        catch (ex:java.lang.Exception)
        {
            this.close()
            throw ex
        }
    }

    private fun writeKeys(cubeName: String, realWorkspace: AbstractCubeWorkspace) {
        TODO()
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
