/*
 * Holds a sandbox cube's metadata in memory. build returns the current Cube, and a writer context
 * edits a CubeBuilder seeded from that Cube, replacing it on save. File names are empty and the
 * extended version is 0. Extended-metadata locking, extended-metadata writing and copyTo throw.
 */
package kd.bos.olapServer2.storages.sandboxs

import java.util.concurrent.locks.ReadWriteLock

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.metadata.builds.extend.ExtendCubeBuilder
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.metadata.extend.IExtendCube
import kd.bos.olapServer2.metadata.sandboxs.SandboxUtils
import kd.bos.olapServer2.storages.CommonCubeMetadataStorage
import kd.bos.olapServer2.storages.ICubeMetadataStorage

class SandboxCubeMetadataStorage(
	private var cube: Cube,
	override val extendCube: IExtendCube
) : ICubeMetadataStorage {

	override fun invokeEvent(event: MetadataEvent) {
		// The event is bound through the shared storage helper before it is invoked.
		CommonCubeMetadataStorage.bind(event)
		event.invoke()
	}

	override fun createWriterContext(): IMetadataWriterContext {
		return this.SandboxMetadataWriterContext()
	}

	override val metaFileNames: Array<String> get() {
		return arrayOf()
	}

	override val extMetaFileNames: Array<String> get() {
		return arrayOf()
	}

	override val extMetaVersion: Long get() {
		return 0
	}

	override val extendMetadataLock: ReadWriteLock get() {
		throw SandboxUtils.notSupportedException("getExtendMetadataReadLock")
	}

	override fun copyTo(targetPath: String) {
		throw SandboxUtils.notSupportedException("copyTo")
	}

	override fun build(): Cube {
		return this.cube
	}

	/**
	 * Nothing is held outside memory, so there is nothing to release.
	 */
	override fun close() {
	}


	private inner class SandboxMetadataWriterContext : IMetadataWriterContext {

		override var isClosed: Boolean = false
			private set

		/**
		 * Seeded from the cube held when this context is created. A save from one context replaces
		 * any changes another context saved after that point.
		 */
		override val cubeBuilder = CubeBuilder(cube)

		override val extendCubeBuilder: ExtendCubeBuilder
			get() = throw NotSupportedException("The sandbox does not support write operations related to extended metadata")


		override fun save() {
			// Each save rebuilds from the builder together with extendCube and replaces the held
			// cube.
			cube = this.cubeBuilder.build(extendCube)
		}

		override fun close() {
			// Only sets the flag. Changes that were never saved do not reach the cube.
			this.isClosed = true
		}

	}
}
