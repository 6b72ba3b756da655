/*
 * Saves a TotalBackupBuilderV1 as pretty-printed JSON in totalBackup.json under the given
 * directory and reads it back. When the file is absent, read() returns a new empty builder.
 */
package kd.bos.olapServer2.replication

import java.io.File

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.tools.JsonHelper

class CubeMapFileContainer (path: String){

    private val mapFile: File = Paths.toFile("$path/totalBackup.json")

    fun save(value: TotalBackupBuilderV1) {
        JsonHelper.mapper.writerWithDefaultPrettyPrinter().writeValue(mapFile, value)
    }

    fun read(): TotalBackupBuilderV1 {

        if (mapFile.exists()) {
            return JsonHelper.mapper.readValue(mapFile, TotalBackupBuilderV1::class.java)
        }

        return TotalBackupBuilderV1()
    }
}
