/*
 * Restores a keys section of a backup: the LZMA decoder expands contentLength bytes of the
 * inherited input stream into a temporary keys file. A false result from Code raises an exception,
 * so unzip only gets a fully decoded file. The temporary file is deleted whether or not either
 * step succeeds.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.DataInputStream
import java.io.File
import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.common.safeOutputStream
import kd.bos.olapServer2.tools.Res

/**
 * 服务端的备份文件回复V2版本
 */
class KeysRecoveryV2(inputStream:DataInputStream,private val cubePath:String,fileVersion:Int):BaseRecovery(inputStream,fileVersion),IRecoveryItem {
    override fun recovery(decoder: Decoder) {
        val tempFile = ITempFolder.createTempFile("keys",".tmp")
        try{
            tempFile.safeOutputStream().use { outputStream ->
                if(!decoder.Code(inputStream,outputStream,contentLength)){
                    throw RuntimeException(Res.commonException_1)
                }
            }
            unzip(tempFile)
        }
        finally {
            tempFile.delete()
        }
    }

    private fun  unzip(file: File)
    {
        TODO()
    }
}
