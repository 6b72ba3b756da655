/*
 * Manages a cube's metadata storage and turns it into Cube objects, leaving the storage format to
 * subclasses through open, upgradeDatabase and the extend-cube hooks. On first access, the storage
 * is initialized lazily from the cube.json version. A writer context keeps the exclusive write
 * lock until it is closed. Saving through that context hands its builder to the next build. Reads
 * go through build under the shared lock, which reuses the cached Cube while the storage
 * changeVersion is unchanged.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.MetadataVersionBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.metadata.builds.extend.ExtendCubeBuilder
import kd.bos.olapServer2.metadata.extend.IExtendCube
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectSession
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectStorage
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

import kotlin.Pair
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.io.copyTo
import kotlin.io.readText
import kotlin.text.Charsets

abstract class MetadataDatabase(protected val path:String)
    : Closeable, IMetadataDatabase {
    companion object {
        /**
         * From this version on, createDatabase leaves an existing cube.json as it is; anything
         * older is upgraded.
         */
        val metadataV2StartVersion = Version(8, 0)

        private class TempCubeJson {
            var metadataVersion: String = ""
        }

        /**
         * 如果当前元数据文件/数据库不存在，改函数返回null，否则获取当前元数据文件中存放的元数据版本。
         */
        fun getMetadataVersionFromCubeJson(path: String):Version? {
            // Returns null when cube.json is missing, when its size is outside 25 to 34 bytes,
            // when it lacks the metadataVersion key, or when reading or parsing throws, because
            // all exceptions are swallowed.
            val jsonFile = Paths.toFile(path, "cube.json")
            var version: Version? = null

            if (jsonFile.exists()) {
                // Version.currentVersion 可能是 null，此时按 5.3 处理
                val currentServerVersion = Version.currentVersion ?: Version(5, 3)

                try {
                    // 可通过文件长度粗略筛选 metadataVersion 值，因此文件为空或者过大的文件可以跳过
                    if (jsonFile.length() in 25L until 35L) {
                        val txt = jsonFile.readText(Charsets.UTF_8)
                        if (txt.contains("metadataVersion")) {
                            val obj = JsonHelper.mapper.readValue(txt, TempCubeJson::class.java)
                            version = Version.createVersion(obj.metadataVersion)
                        }
                    }
                } catch (ignored: Exception) {
                }

                // This check sits outside the try, so the error reaches the caller. For example, a
                // file at 9.0 on a server at 8.0 is rejected rather than treated as unknown.
                if (version != null && version > currentServerVersion) {
                    val cubeVersionToBig = Res.metadataXFileDatabaseException_1
                    throw Res.getRuntimeException(cubeVersionToBig, currentServerVersion, version)
                }
            }

            return version
        }
    }

    /**
     * The write lock is held by an open writer context, copyTo and close. Because build takes the
     * read lock, builds wait while a writer context is open.
     */
    private val _lock = ReentrantReadWriteLock()
    @Volatile
    private var _isInitialized = false
    private var _lastCubeBuilder: CubeBuilder? = null
    /**
     * Holds the most recently built Cube, which build and writer contexts reuse while its
     * changeVersion matches the storage.
     */
    protected var _lastCube: Cube? = null
    @Volatile
    private var _isClosed = false

    protected abstract fun open(isReadonly: Boolean): XObjectStorage
    protected abstract fun createDatabaseCore(existCubeBuilder: CubeBuilder?)
    protected abstract fun upgradeDatabase()
    protected abstract fun existDatabase(): Boolean

    /**
     * Once closed, require throws IllegalArgumentException. Otherwise this runs lazy
     * initialization before the subclass opens the storage.
     */
    private fun getStorage(isReadonly: Boolean): XObjectStorage {
        if (_isClosed) require(false)
        if (!_isInitialized) init()

        return open(isReadonly)
    }

    /**
     * The volatile flag lets later calls skip the monitor, and the second check inside
     * synchronized stops createDatabase from running twice.
     */
    private fun init() {
        synchronized(this) {
            if (!_isInitialized) {
                // 当前配置文件的版本。
                val metadataVersion = getMetadataVersionFromCubeJson(path)

                // 当前配置文件版本 低于 服务器最低支持版本，或者 跟本不存在。
                if (metadataVersion == null || metadataVersion < Cube.metadataRequireServerMinVersion) {
                    createDatabase(metadataVersion)
                }

                _isInitialized = true
            }
        }
    }

    /**
     * 创建元数据文件，或升级早期版本的元数据。
     */
    protected open fun createDatabase(currentVersion: Version?) {
        val jsonFile = Paths.toFile(path, "cube.json")

        if (jsonFile.exists()) {
            //是新版本，不存在旧格式的的cube.json
            if (currentVersion != null && currentVersion >= metadataV2StartVersion) {
                return
            }

            //旧版本的元数据，需要升级
            upgradeDatabase()
        } else {
            FileTools.autoMakeDir(path)
            val v = MetadataVersionBuilder()
            v.save(jsonFile)
        }
    }

    /**
     * On success the lock is not released here. It passes into the returned context and is freed
     * only when that context is closed, so callers must close it.
     */
    override fun createWriterContext() : IMetadataWriterContext {
        val writeLock = _lock.writeLock()
        writeLock.lock()

        var storage: XObjectStorage? = null
        try {
            storage = getStorage(false)

            // Rebuilding from the cached Cube loads only the root object. Every stored object is
            // loaded when there is no cache or its changeVersion differs.
            val (session, cubeBuilder) =
                    tryGetCubeBuilderFromLastBuild(storage)
                            ?: getCubeBuilderFromDB(storage)
            val extendCubeBuilder = getExtendCubeBuilder()
            return MetadataWriterContext(cubeBuilder,
                    extendCubeBuilder,
                    session,
                    storage,
                    writeLock,
                    this)
        }
        catch (ex:Exception) {
            // On failure, the storage and the lock are released before rethrowing, because no
            // context exists to release them later.
            storage?.close()
            writeLock.unlock()

            throw ex
        }
    }



    /**
     * Close releases the storage and then the write lock, exactly once.
     */
    private class MetadataWriterContext(override val cubeBuilder: CubeBuilder,
                                   override val extendCubeBuilder: ExtendCubeBuilder,
                                   private val session: XObjectSession,
                                   private val storage: XObjectStorage,
                                   private val writeLock: ReentrantReadWriteLock.WriteLock,
                                   private val db: MetadataDatabase) : Closeable, IMetadataWriterContext {
        override val isClosed: Boolean
            get() = _isClosed
        private var _isClosed = false

        override fun close() {
            if (!_isClosed) {
                storage.close()
                writeLock.unlock()
                _isClosed = true
            }
        }

        /**
         * The session is saved first so that the storage changeVersion reflects the save. That
         * value is then stamped on the builder, and onSaved passes the builder on for the next
         * build.
         */
        override fun save() {
            session.save()
            cubeBuilder.changeVersion = storage.changeVersion
            db.onSaved(this, cubeBuilder, storage)
        }
    }

    abstract override val extendCube: IExtendCube
    protected abstract fun getExtendCubeBuilder(): ExtendCubeBuilder

    protected open fun onSaved(ctx: IMetadataWriterContext,
                               builder: CubeBuilder,
                               storage: XObjectStorage) {
        _lastCubeBuilder = builder
    }

    /**
     * A pending saved builder is built and cleared. Otherwise, the readonly storage is opened and
     * the cached Cube is returned if its changeVersion matches. Failing both, everything is
     * reloaded from storage.
     */
    override fun build(): Cube {
        _lock.read {
            val builder = _lastCubeBuilder
            val newCube = if (builder == null) {
                getStorage(true).use { storage ->
                    val cb = _lastCube
                    if (cb == null || cb.changeVersion != storage.changeVersion) {
                        getCubeBuilderFromDB(storage).second.build(extendCube)
                    } else {
                        // Returning from inside use still closes the storage.
                        return cb
                    }
                }
            }else{
                _lastCubeBuilder = null
                builder.build(extendCube)
            }

            _lastCube = newCube
            return newCube
        }
    }

    protected fun getCubeBuilderFromDB(storage: XObjectStorage): Pair<XObjectSession, CubeBuilder> {
        val session = XObjectSession.loadAll(storage)
        val xCube = session.getOrCreateObject("__root__")
        return session to CubeBuilder(xCube, storage.changeVersion)
    }

    private fun tryGetCubeBuilderFromLastBuild(storage: XObjectStorage): Pair<XObjectSession, CubeBuilder>? {
        val lastCube = _lastCube
        if (lastCube != null) {
            if (lastCube.changeVersion == storage.changeVersion) {
                val newBuilder = CubeBuilder(lastCube)
                return XObjectSession.load(storage, newBuilder.x, "__root__") to newBuilder
            }
        }
        return null
    }

    /**
     * Holding the write lock keeps writer contexts and builds away from the files while each one
     * is copied.
     */
    override fun copyTo(targetPath: String) {
        _lock.write {
            fileNames.forEach {
                val source = Paths.toFile(path, it)
                val target = Paths.toFile(targetPath, it)
                source.copyTo(target)
            }
        }
    }

    override val fileNames: Array<String>
        get() = super<IMetadataDatabase>.fileNames

    override fun unload() {
        super<IMetadataDatabase>.unload()
    }

    override fun optimize() {
        super<IMetadataDatabase>.optimize()
    }

    /**
     * Unloading under the write lock waits for any open writer context or build. After that,
     * getStorage rejects further use.
     */
    override fun close() {
        if (!_isClosed) {
            _lock.write {
                unload()
                _isClosed = true
            }
        }
    }
}
