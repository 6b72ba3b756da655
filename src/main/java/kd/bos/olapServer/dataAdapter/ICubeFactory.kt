package kd.bos.olapServer.dataAdapter

import java.io.DataInputStream

/**
 * The engine of the old storage format, loaded by name through CubeFactoryCreator.
 */
interface ICubeFactory {
    /**
     * Opens the old-format cube stored at path for reading.
     */
    fun openCubeReadAdapter(path: String): ICubeReadAdapter

    /**
     * Restores a backup of file version 1 to 4 into rootPath/cubeName. The stream is positioned
     * after the header and, for versions 3 and 4, after the transaction id.
     */
    fun recovery(fileVersion: Int, cubeName: String, rootPath: String, inputStream: DataInputStream)
}
