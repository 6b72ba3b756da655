/*
 * Defines a cube's metadata store, which builds the Cube and exposes its extended cube under a
 * read-write lock with a version number. It also lists the store's files and can copy the store
 * elsewhere.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.locks.ReadWriteLock

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.metadata.extend.IExtendCube

interface IMetadataDatabase : Closeable {
    fun createWriterContext(): IMetadataWriterContext

    /**
     * Extended-metadata file names come before base metadata file names.
     */
    val fileNames: Array<String>
        get() = extMetaFileNames + metaFileNames

    val extMetaFileNames: Array<String>
    val metaFileNames: Array<String>

    val extMetaVersion: Long

    val extendMetadataLock: ReadWriteLock

    fun copyTo(targetPath: String)

    fun build(): Cube

    val extendCube: IExtendCube
    fun unload() {
    }

    /**
     * Stores that cannot optimize keep this default, which always throws.
     */
    fun optimize() {
        throw NotSupportedException("not support optimize")
    }

    companion object {
        const val CubeJsonFileName = "cube.json"
        /**
         * Every path is opened as a MetadataXFileDatabase.
         */
        fun readFrom(path: String): IMetadataDatabase {
            return MetadataXFileDatabase(path)
        }
    }
}
