/*
 * Restores dimension key files for a cube with no partition name. Items added through
 * addDimensionFile are decoded to temporary files in the cube's dimension order, and the key write
 * is then queued on the recovery context. On any exception during checking or decoding, every item
 * is closed and the list emptied before rethrowing.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Decoder
import kd.bos.olapServer2.storages.AbstractCubeWorkspace

class KeysRecoveryV3(private val context:RecoveryContext):IRecoveryItem {

    private val _dimensionList = ArrayList<KeyFileRecovery>()

    override fun recovery(decoder: Decoder) {
        return recoveryCoreV3(decoder)
    }

    /**
     * 添加一个维度key文件项目
     */
    fun addDimensionFile(fileRecovery: KeyFileRecovery)
    {
        _dimensionList.add(fileRecovery)
    }

    private fun recoveryCoreV3(decoder: Decoder)
    {
        val realWorkspace = context.getRealWorkspace("")
        val cube =  realWorkspace.metadata
        // One key file item is required per cube dimension, so every addDimensionFile call must
        // come before recovery; otherwise an IllegalArgumentException is thrown.
        require(cube.dimensions.count ==  _dimensionList.size)
        try
        {
            for ((index, elem) in _dimensionList.withIndex())
            {
                //维度顺序必须和立方体里的一致
                require(cube.dimensions[index].name==elem.dimensionName)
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
