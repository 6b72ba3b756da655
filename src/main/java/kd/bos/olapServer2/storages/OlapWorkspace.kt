package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.common.OlapConfigItem
import kd.bos.olapServer2.common.UnhandledExceptionEventArgs
import kd.bos.olapServer2.function.FunctionManager
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer2.monitorReports.HealthReportContainer
import kd.bos.olapServer2.security.AccessStrategyCollection
import kd.bos.olapServer2.storages.plugins.CubeWorkspaceEventArgs
import kd.bos.olapServer2.storages.plugins.IPlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.PluginCollection
import kd.bos.olapServer2.storages.sandboxs.SandboxWorkspaceCollection
import kd.bos.olapServer2.tools.Res

/**
 * The workspace of a database folder: one CubeWorkspaceCreator per cube of the metadata
 * (index.json), which loads the cube on first use and unloads it after it stayed unused for
 * cubeWorkspaceUnloadTimeout seconds, once GC is started.
 */
class OlapWorkspace(metadata: OlapMetadata, val rootPath: String) : Closeable {

    companion object {
        /**
         * Seconds between two GC passes.
         */
        internal val gcTimePeriodConfigItem =
            OlapConfigItem.OlapConfigLongTypeItem("GC_TimePeriod", 60L, 1L, Long.MAX_VALUE)
        var gcTimePeriod: Long
            get() = gcTimePeriodConfigItem.value
            set(value) {
                gcTimePeriodConfigItem.value = value
            }

        /**
         * Seconds a loaded cube workspace stays unused before GC unloads it.
         */
        internal val cubeWorkspaceUnloadTimeoutConfigItem =
            OlapConfigItem.OlapConfigLongTypeItem("GC_CubeWorkspaceUnloadTimeout", 30L * 60L, 1L, Long.MAX_VALUE)
        var cubeWorkspaceUnloadTimeout: Long
            get() = cubeWorkspaceUnloadTimeoutConfigItem.value
            set(value) {
                cubeWorkspaceUnloadTimeoutConfigItem.value = value
            }

        private const val diskFreeSpaceReportId = "OlapWorkspace-Out-Of-Disk-Space"
    }

    @Volatile
    private var _metadata: OlapMetadata = metadata

    /**
     * Keyed by the upper-case cube name: cube names are case-insensitive.
     */
    private val _cubes = ConcurrentHashMap<String, CubeWorkspaceCreator>()

    private val _nextId = AtomicInteger(metadata.maxId)

    val lockManager = OlapLockManager()

    val olapMetadataLock = OlapMetadataLock(lockManager, _cubes)

    val accessStrategies = AccessStrategyCollection()

    val healthReports = HealthReportContainer(accessStrategies)

    val functions: FunctionManager = FunctionManager.createDefault()

    // The pool deletes its folder when closed, so it gets a folder of its own in the temp folder.
    val tempPool = ByteBufferResourcePool(ITempFolder.createTempDirectory("olapPool").absolutePath)

    val pluginContext = OlapWorkspacePluginContext(this)

    val plugins: PluginCollection<IPlugin, OlapWorkspacePluginContext> = PluginCollection(pluginContext)

    /**
     * Raised for each cube workspace that is loaded, before it is handed out.
     */
    val cubeWorkspaceLoading: EventHandlerList<OlapWorkspacePluginContext, CubeWorkspaceEventArgs> = EventHandlerList()

    private val _sandboxes = SandboxWorkspaceCollection()

    private val _diskFreeSpaceChecker = DiskFreeSpaceChecker(diskFreeSpaceReportId, rootPath, healthReports, false)

    private var _gcTimer: Timer? = null

    @Volatile
    private var _isClosed = false

    init {
        syncCubes(metadata)
        lockManager.markIsFormal(metadata.cubes)
    }

    val metadata: OlapMetadata
        get() = _metadata

    /**
     * The cube workspaces that are loaded now; reading them does not count as using them.
     */
    val loadedWorkspaces: List<CubeWorkspace>
        get() = _cubes.values.mapNotNull { it.loadedValue }

    // region cubes

    internal fun tryGetCubeWorkspaceCreator(cubeName: String): CubeWorkspaceCreator? = _cubes[cubeName.uppercase()]

    internal fun getCubeWorkspaceCreator(cubeName: String): CubeWorkspaceCreator {
        return tryGetCubeWorkspaceCreator(cubeName) ?: throw Res.getRuntimeException(Res.olapWorkspaceException_1, cubeName)
    }

    fun getCubeWorkspace(cubeName: String): CubeWorkspace = getCubeWorkspaceCreator(cubeName).value

    /**
     * null when the metadata has no cube of that name.
     */
    fun tryGet(cubeName: String): CubeWorkspace? = tryGetCubeWorkspaceCreator(cubeName)?.value

    fun getCubeWorkspaceByCubeId(cubeId: Int): CubeWorkspace = getCubeWorkspace(_metadata.cubes.getCubeNameById(cubeId))

    fun tryGetByCubeId(cubeId: Int): CubeWorkspace? = _metadata.cubes.tryGetCubeNameById(cubeId)?.let { tryGet(it) }

    /**
     * Runs action on the cube workspace while holding its metadata read lock.
     */
    fun <R> execute(cubeName: String, action: (CubeWorkspace) -> R): R {
        return getCubeWorkspaceCreator(cubeName).enterRead(action)
    }

    /**
     * Runs body with the cube locked for a backup: its metadata can't change until the Closeable
     * handed to body, or the call, ends.
     */
    fun <R> enterReadForBackup(cubeName: String, body: (cubeWorkspace: CubeWorkspace, lock: Closeable) -> R): R {
        return getCubeWorkspaceCreator(cubeName).enterReadForBackup(body)
    }

    fun getTransactionVersion(cubeName: String): Long {
        return getCubeWorkspace(cubeName).transactionManager.lastCommittedTransactionId
    }

    /**
     * The id for a new cube: greater than every id given before.
     */
    fun assignNextId(): Int = _nextId.incrementAndGet()

    /**
     * Called once index.json is saved after the cube was created (or recovered) or dropped.
     */
    internal fun updateMetadata(type: CommandTypes, cubeName: String) {
        // index.json is read and applied under the lock its writers hold: a restore running beside
        // others neither reads it half-written nor publishes an older copy over a newer one.
        lockManager.enterWrite {
            val newMetadata = OlapMetadataBuilder.readFrom(rootPath).build()
            var dropped: CubeWorkspaceCreator? = null
            synchronized(_cubes) {
                val key = cubeName.uppercase()
                when (type) {
                    CommandTypes.create -> {
                        val entry = newMetadata.cubes[cubeName]
                        _cubes.put(key, CubeWorkspaceCreator(entry.id, entry.name, this))?.delete()
                    }
                    CommandTypes.drop -> dropped = _cubes.remove(key)
                    else -> syncCubes(newMetadata)
                }
                setMetadata(newMetadata)
            }
            // Closing a dropped cube waits for its readers, outside the monitor that all cubes share.
            dropped?.delete()
        }
    }

    /**
     * Reads index.json again, e.g. after its properties changed or the database was recovered.
     */
    fun reloadOlapMetadata() {
        // Under the lock index.json's writers hold, as in updateMetadata.
        lockManager.enterWrite { applyMetadata(OlapMetadataBuilder.readFrom(rootPath).build()) }
    }

    private fun applyMetadata(newMetadata: OlapMetadata) {
        synchronized(_cubes) {
            syncCubes(newMetadata)
            setMetadata(newMetadata)
        }
    }

    private fun setMetadata(newMetadata: OlapMetadata) {
        _metadata = newMetadata
        _nextId.accumulateAndGet(newMetadata.maxId) { a, b -> maxOf(a, b) }
        lockManager.markIsFormal(newMetadata.cubes)
    }

    /**
     * Adds a creator for each new cube and deletes the creators of the cubes no longer there, or
     * whose id changed (a cube recovered under its old name).
     */
    private fun syncCubes(newMetadata: OlapMetadata) {
        val names = HashSet<String>()
        for (entry in newMetadata.cubes) {
            val key = entry.name.uppercase()
            names.add(key)
            val creator = _cubes[key]
            if (creator == null || creator.cubeId != entry.id || creator.cubeName != entry.name) {
                _cubes[key] = CubeWorkspaceCreator(entry.id, entry.name, this)
                creator?.delete()
            }
        }
        for (key in _cubes.keys.toList()) {
            if (key !in names) {
                _cubes.remove(key)?.delete()
            }
        }
    }

    /**
     * True when no loaded cube is in use: no lock is held and no task is running.
     */
    fun isFree(): Boolean {
        return loadedWorkspaces.all { !it.metadataLock.hasHolder() && it.taskCenter.taskCount == 0 }
    }

    /**
     * Unloads every loaded cube workspace; they load again on their next use.
     */
    fun unloadWorkspaces() {
        for (creator in _cubes.values) {
            creator.unload()
        }
    }

    // endregion

    // region sandboxes

    fun createSandboxWorkspace(cubeName: String, sandBoxIdentity: String): CubeWorkspace {
        return _sandboxes.createSandboxWorkspace(getCubeWorkspace(cubeName), sandBoxIdentity, tempPool)
    }

    fun dropSandboxWorkspace(cubeName: String, sandBoxIdentity: String): Boolean {
        return _sandboxes.drop(getCubeWorkspace(cubeName), sandBoxIdentity)
    }

    fun getSandboxWorkspace(cubeName: String, sandBoxIdentity: String): CubeWorkspace {
        return _sandboxes.get(getCubeWorkspace(cubeName), sandBoxIdentity)
    }

    /**
     * Runs action on the sandbox while holding its metadata read lock.
     */
    fun <R> enterSandbox(cubeName: String, sandBoxIdentity: String, action: (CubeWorkspace) -> R): R {
        val sandbox = getSandboxWorkspace(cubeName, sandBoxIdentity)
        return sandbox.metadataLock.readLock.use { action(sandbox) }
    }

    // endregion

    /**
     * Checks the free space of the database folder, committing a health report when it runs low.
     * Returns the free space in MB, or -1 when the folder does not exist.
     */
    fun checkExecuteByFreeSpace(): Long {
        return _diskFreeSpaceChecker.checkExecuteByFreeSpace()
    }

    // region gc

    /**
     * Starts the GC every period seconds; a period below 1 takes gcTimePeriod.
     */
    @Synchronized
    fun startGC(period: Long = -1) {
        if (_isClosed || _gcTimer != null) {
            return
        }
        // The GC's rules (e.g. the sandbox unload timeout) read the same period.
        if (period >= 1) {
            gcTimePeriod = period
        }
        val seconds = gcTimePeriod
        val timer = Timer("OlapWorkspace-GC", true)
        timer.schedule(object : TimerTask() {
            override fun run() {
                gc()
            }
        }, seconds * 1000L, seconds * 1000L)
        _gcTimer = timer
    }

    /**
     * One GC pass: each cube collects or unloads, then the sandboxes and the temporary pool.
     */
    fun gc() {
        if (_isClosed) {
            return
        }
        // A failing cube is reported and the pass goes on, so one cube can't stop the GC timer.
        for (creator in _cubes.values) {
            try {
                creator.gc()
            } catch (t: Throwable) {
                UnhandledExceptionEventArgs.onError(this, t, "gc-${creator.cubeName}")
            }
        }
        try {
            _sandboxes.gc()
            tempPool.gc()
        } catch (t: Throwable) {
            UnhandledExceptionEventArgs.onError(this, t, "gc-olapWorkspace")
        }
    }

    // endregion

    override fun close() {
        synchronized(this) {
            if (_isClosed) {
                return
            }
            _isClosed = true
            _gcTimer?.cancel()
            _gcTimer = null
        }
        _sandboxes.close()
        for (creator in _cubes.values) {
            creator.shutdown()?.close()
        }
        plugins.close()
        tempPool.close()
    }
}
