/*
 * A metadata storage that only hands back the cube and extended cube it was given. build returns
 * the stored Cube and close does nothing. Every event, writer context, file-name list, version,
 * lock and copy request throws NotSupportedException, so callers may only use extendCube, build
 * and close.
 */
package kd.bos.olapServer2.storages.dynamicCalcAndStored

import java.util.concurrent.locks.ReadWriteLock

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.metadata.extend.IExtendCube
import kd.bos.olapServer2.storages.ICubeMetadataStorage

class DSCacheCubeMetadataStorage(private val cube: Cube, override val extendCube: IExtendCube) : ICubeMetadataStorage {

    override fun invokeEvent(event: MetadataEvent) {
        throw NotSupportedException("invokeEvent")
    }

    override fun createWriterContext(): IMetadataWriterContext {
        throw NotSupportedException("createWriterContext")
    }

    /**
     * Even reading this property throws, so it must not be touched while logging or copying.
     */
    override val metaFileNames: Array<String> get() {
        throw NotSupportedException("getMetaFileNames")
    }

    override val extMetaFileNames: Array<String> get() {
        throw NotSupportedException("getExtFileNames")
    }

    override val extMetaVersion: Long get() {
        throw NotSupportedException("getExtMetaVersion")
    }

    override val extendMetadataLock: ReadWriteLock get() {
        throw NotSupportedException("extendMetadataLock")
    }

    override fun copyTo(targetPath: String) {
        throw NotSupportedException("copyTo")
    }

    /**
     * Returns the same Cube instance on every call, and nothing is built.
     */
    override fun build(): Cube = cube

    /**
     * Nothing needs releasing, because this storage opens no resources.
     */
    override fun close(): Unit {

    }

}
