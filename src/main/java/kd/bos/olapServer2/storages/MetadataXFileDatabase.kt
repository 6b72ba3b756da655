/*
 * Keeps cube metadata in an XFileStorage under the database path, next to a separate
 * extend-metadata storage that supplies the extend cube, its builder, its version and its lock.
 * Opening refuses a storage whose recorded metadata version is newer than the running server
 * version. Creating and saving raise the recorded version to the cube's required minimum.
 * Upgrading writes a fresh copy into a temporary folder: metadata is switched and repaired first,
 * then data, and then ReBuilderFolder.moveFiles runs; unloading closes the extend storage and
 * drops the cached cube.
 */
package kd.bos.olapServer2.storages

import java.io.File
import java.util.concurrent.locks.ReadWriteLock

import kd.bos.olapServer.dataAdapter.ICubeReadAdapter
import kd.bos.olapServer.dataAdapter.ICubeWriteAdapter
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.MetadataVersionBuilder
import kd.bos.olapServer2.metadata.ReBuilderFolder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.metadata.builds.extend.ExtendCubeBuilder
import kd.bos.olapServer2.metadata.extend.ExtendCube
import kd.bos.olapServer2.metadata.extend.IExtendCube
import kd.bos.olapServer2.metadata.xObjectStorages.MetadataJsonTools
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectSession
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectStorage
import kd.bos.olapServer2.metadata.xObjectStorages.xFiles.XFileStorage
import kd.bos.olapServer2.storages.writers.CubeSwitcher
import kd.bos.olapServer2.storages.writers.CubeWriteAdapter
import kd.bos.olapServer2.tools.CubeFactoryCreator
import kd.bos.olapServer2.tools.Res

class MetadataXFileDatabase(path:String):
    MetadataDatabase(path){

    private val _extendMetadataStorage = CubeExtendMetadataStorage(path)

    companion object {
        // Only ever raises the stored version: with stored 7.0 and required 7.1 it writes 7.1,
        // while a stored 7.2 stays unchanged.
        internal fun updateCurrentMetadataVersion(storage:XFileStorage){
            // 当前版本号小于方案要求版本版本，需要更新记录版本，确保后续扩展格式读取正确
            val fVersion = storage.metadataVersion
            val cVersion = Cube.metadataRequireServerMinVersion
            if (cVersion > fVersion){
                storage.metadataVersion = cVersion
            }
        }
    }

    override fun getExtendCubeBuilder(): ExtendCubeBuilder = ExtendCubeBuilder(_extendMetadataStorage)

    override val extendCube: IExtendCube get() = ExtendCube(_extendMetadataStorage)

    override fun open(isReadonly:Boolean): XObjectStorage {
        val storage =  XFileStorage(path,isReadonly);
        val minVersion = storage.metadataVersion
        // Falls back to Version(7,1) when no current version is known.
        val currentVersion = Version.currentVersion ?: Version(7,1);

        // An empty stored version skips the check, and the storage is closed before the throw so
        // the file is not left open.
        if (!minVersion.isEmpty && minVersion > currentVersion){
            storage.close();
            throw Res.getRuntimeException(Res.metadataXFileDatabaseException_1,currentVersion,minVersion);
        }
        return storage;
    }



    /**
     * The database counts as present only when cube.metaE2 exists under path.
     */
    override fun existDatabase(): Boolean = Paths.toFile(path, "cube.metaE2").exists()

    override fun upgradeDatabase(){
        val cubeFile = fileSafeConstructor(path)
        val absolutePath = cubeFile.parentFile.absolutePath
        val name = cubeFile.name
        // ReBuilderFolder is built from the parent directory and the folder name of path, and use
        // closes it even when the upgrade throws.
        ReBuilderFolder(absolutePath, name).use { reBuilderFolder ->
            // 创建临时文件夹
            val tempPath = reBuilderFolder.createTempPath()
            // 临时文件夹下的元数据版本文件
            val jsonFile: File = Paths.toFile(tempPath, "cube.json")
            // 准备元数据文件并保存
            MetadataVersionBuilder().save(jsonFile)

            // This block runs inside switchMetadata against the temporary folder: the builder read
            // from that storage is repaired, the session saved, and the recorded version raised.
            val upgradeBlock : () -> Unit = {
                val storage = XFileStorage(tempPath,false);
                storage.use {
                    var (session, cubeBuilder) = getCubeBuilderFromDB(it);
                    cubeBuilder.repair()
                    session.save();
                    updateCurrentMetadataVersion(it);
                }
            }
            // moveFiles is reached only if both the metadata and the data switch finish without
            // throwing.
            upgradeStorageStructure(tempPath, upgradeBlock)
            reBuilderFolder.moveFiles();
        }
    }

    override fun optimize() {
        unload()
        // Unloading first closes the extend storage and clears the cached cube before
        // MetadataJsonTools rewrites the files under path.
        with(MetadataJsonTools) { this@MetadataXFileDatabase.optimize(path) }
    }

    private fun upgradeStorageStructure(targetPath: String, metadataUpdateBlock: () -> Unit) {
        // Reads from the current path and writes to targetPath; metadata is switched before data,
        // and the three resources close in reverse order.
        CubeFactoryCreator.create().openCubeReadAdapter(path).use { cubeReadAdapter: ICubeReadAdapter ->
            CubeWriteAdapter(targetPath).use { cubeWriteAdapter: CubeWriteAdapter ->
                CubeSwitcher().use { switcher: CubeSwitcher ->
                    switcher.switchMetadata(
                        cubeReadAdapter,
                        cubeWriteAdapter,
                        metadataUpdateBlock
                    )
                    switcher.switchData(cubeReadAdapter, cubeWriteAdapter)
                }
            }
        }
    }


    /**
     * A null builder writes nothing; on any exception every name in fileNames is deleted from path
     * and the exception is rethrown, so no half-written database remains.
     */
    override fun createDatabaseCore(existCubeBuilder: CubeBuilder?) {
        try {
            if (existCubeBuilder != null ){
                XFileStorage(path,false).use {
                    // The builder's root object is saved under the key "__root__".
                    XObjectSession.create(it, existCubeBuilder.x, "__root__").save();
                    updateCurrentMetadataVersion(it)
                }
            }
        }catch (ex:Exception){
            fileNames.forEach {
                    Paths.toFile(path, it).delete()
            }
            throw ex
        }

    }

    override fun onSaved(ctx:IMetadataWriterContext, builder: CubeBuilder, storage: XObjectStorage) {
        // The cast relies on the storage coming from open, which always returns an XFileStorage;
        // the version is raised before the base handler runs.
        updateCurrentMetadataVersion(storage as XFileStorage)
        super.onSaved(ctx, builder, storage);
    }

    override val metaFileNames: Array<String> get() {
        var res = ArrayList<String>()
        // listFiles returns null for a missing directory, so the result is then an empty array.
        Paths.toFile(path).listFiles()?.forEach {
            val fileName = it.name
            if (fileName.endsWith("metaB2") || fileName.endsWith("metaE2") ||fileName.endsWith("metaH2"))
                res.add(fileName)
        }
        return res.toTypedArray()
    }

    override val extMetaFileNames: Array<String> get() {
        var res = ArrayList<String>()
        Paths.toFile(path).listFiles()?.forEach {
            val fileName = it.name
            // && binds tighter than ||, so each line is one prefix-and-suffix pair: the name must
            // start with extendMeta and end in boot, dat or heap.
            if (fileName.startsWith("extendMeta") && fileName.endsWith("boot")||
                fileName.startsWith("extendMeta") && fileName.endsWith("dat") ||
                fileName.startsWith("extendMeta") && fileName.endsWith("heap"))
                res.add(fileName)
        }
        return res.toTypedArray()
    }

    override val extMetaVersion: Long get() {
        return _extendMetadataStorage.version
    }

    override val extendMetadataLock: ReadWriteLock get() {
        return _extendMetadataStorage.extendMetadataLock
    }

    override fun unload(){
        _extendMetadataStorage.close()
        _lastCube = null;
    }

}
