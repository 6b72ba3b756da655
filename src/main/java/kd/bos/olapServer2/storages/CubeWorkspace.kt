/*
 * Wraps one cube on disk and sends storage work (writers, query sessions, row counts,
 * transactions, GC) to a swappable proxy. The proxy type depends on whether the current metadata
 * enables partitioning. The Cube metadata is built from a metadata database read from the path. A
 * metadata update first waits for the task center to have no tasks. It then rebuilds the Cube, and
 * either replaces the proxy or lets the existing proxy adapt to the new Cube. Close runs under the
 * metadata write lock and stops the task center, proxy, metadata database and plugins in that
 * order.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.io.IOException

import kd.bos.olapServer2.asyncTasks.CubeTaskCenter
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.MetadataUpdatedEventArgs
import kd.bos.olapServer2.metadata.partitions.CachePartitionItem
import kd.bos.olapServer2.monitorReports.HealthReportContainer
import kd.bos.olapServer2.security.AccessStrategyCollection
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.server.OlapServerContext
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DSCacheIncrementEvent
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DSCacheIncrementTask
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DSCacheRebuildEvent
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DSCacheRebuildTask
import kd.bos.olapServer2.storages.dynamicCalcAndStored.IDSCacheCredibleSnapshot
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.InputRowWriterCreatingEventArgs
import kd.bos.olapServer2.storages.plugins.PluginCollection
import kd.bos.olapServer2.storages.sandboxs.SandboxCubeWorkspaceProxy
import kd.bos.olapServer2.transactions.TransactionManager
import kd.bos.olapServer2.transactions.WriteTransaction

@OptIn(ExperimentalStdlibApi::class)
class CubeWorkspace : Closeable {
    private val path: String
    val cubeId: Int
    val metadataLock: ICubeMetadataLock
    private val _metadataBase: IMetadataDatabase
    /**
     * Volatile so readers on other threads see the Cube that updateMetadata swaps in; only
     * updateMetadata reassigns it after construction.
     */
    @Volatile
    private var _metadata: Cube
    val pluginContext: CubeWorkspacePluginContext
    val plugins: PluginCollection<CubeWorkspacePlugin, CubeWorkspacePluginContext>
    val accessStrategies: AccessStrategyCollection
    val healthReports: HealthReportContainer
    /**
     * Every storage-facing member forwards here; updateMetadata and reloadCubeWorkspaceProxy
     * replace it.
     */
    private var _cubeWorkspaceProxy: ICubeWorkspaceProxy
    /**
     * 提供注册者对创建流程extension
     */
    val inputRowWriterCreating: EventHandlerList<CubeWorkspacePluginContext, InputRowWriterCreatingEventArgs>
    val metadataUpdated: EventHandlerList<CubeWorkspacePluginContext, MetadataUpdatedEventArgs>
    val taskCenter: CubeTaskCenter
    val collecting: EventHandlerList<CubeWorkspacePluginContext, EventArgs>

    /**
     * A cubeId of -1 is used when none is given.
     */
    constructor(path: String) : this(path, -1) {
    }

    constructor(path: String, cubeId: Int) : this(path, cubeId, CubeMetadataLock())

    /**
     * Reads the metadata database from the path and passes no proxy, so the full constructor
     * builds one.
     */
    constructor(path: String, cubeId: Int, metadataLock: ICubeMetadataLock) : this(
        path, cubeId, metadataLock, IMetadataDatabase.readFrom(path), null
    )

    /**
     * Order matters here: _metadata must be built before createProxy, which reads
     * enabledPartition. It must also come before taskCenter, which takes metadata.name.
     * accessStrategies must exist before healthReports receives it.
     */
    constructor(path: String, cubeId: Int, metadataLock: ICubeMetadataLock, _metadataBase: IMetadataDatabase, cubeWorkspaceProxy: ICubeWorkspaceProxy?) {
        this.path = path
        this.cubeId = cubeId
        this.metadataLock = metadataLock
        this._metadataBase = _metadataBase
        this.pluginContext = CubeWorkspacePluginContext(this)
        this.plugins = PluginCollection(this.pluginContext)
        this._metadata = this._metadataBase.build()
        this.accessStrategies = AccessStrategyCollection()
        this.healthReports = HealthReportContainer(accessStrategies)
        // The TransactionManager created here is handed to every later proxy rebuild, so it
        // outlives proxy swaps.
        this._cubeWorkspaceProxy = cubeWorkspaceProxy ?: createProxy(TransactionManager.createTransactionManager(path, this))
        this.inputRowWriterCreating = EventHandlerList()
        this.metadataUpdated = EventHandlerList()
        // The task center is started at once and is named after the cube.
        this.taskCenter = CubeTaskCenter(this.metadata.name).apply { start() }
        this.collecting = EventHandlerList()
    }

    val metadata: Cube
        get() = _metadata

    val partitionWorkspaces: IPartitionCubeWorkspaceCollection<AbstractCubeWorkspace>
        get() = this._cubeWorkspaceProxy.partitionWorkspaces

    // Single-pass view over the partition workspaces, skipping cache partitions
    val partitionWorkspacesWithOutCache: Iterable<AbstractCubeWorkspace>
        get() = PartitionCubeWorkspaceCollectionIterable(iterator {
            for (item in partitionWorkspaces) {
                when (item) {
                    is PartitionCubeWorkspace -> {
                        // Partitions whose key contains the cache partition key are skipped, so
                        // callers see only data partitions.
                        if (!item.partitionItem.key.contains(CachePartitionItem.key)) {
                            yield(item)
                        }
                    }
                    is BasicCubeWorkspace -> {
                        yield(item)
                    }
                    else -> {
                        // Thrown lazily while iterating, not when the property is read.
                        throw NotSupportedException("not supported cubeWorkspace type ${item::class.java.simpleName}.")
                    }
                }
            }
        })

    val metadataStorage: ICubeMetadataStorage
        get() = this._cubeWorkspaceProxy.metadataStorage

    fun createWriter(strategy: IAddOrUpdateStrategy<IMeasureValues>? = null,
                     transaction: WriteTransaction? = null,
                     option: InputRowWriterOption = with(InputRowWriterOption) { this@CubeWorkspace.defaultInputRowWriterOption }): IInputRowWriter {
        return this._cubeWorkspaceProxy.createWriter(strategy, transaction, option)
    }

    val dsCacheCredibleSnapshot: IDSCacheCredibleSnapshot
        get() = this._cubeWorkspaceProxy.dsCacheCredibleSnapshot

    fun createQuerySession(query: Query, isParallel: Boolean, ignoreDimensionFields: IntArray = emptyIntArray): IQuerySession {
        return this._cubeWorkspaceProxy.createQuerySession(query, isParallel, ignoreDimensionFields)
    }

    val rowCount: Long
        get() = this._cubeWorkspaceProxy.rowCount

    val transactionManager: TransactionManager
        get() = this._cubeWorkspaceProxy.transactionManager

    /**
     * Polls every millisecond until the task center is empty, then calls itself to recheck. A task
     * queued in between therefore causes another wait. Example: with 2 pending tasks it sleeps
     * until the count reaches 0, recurses, sees 0 and runs updateMetadata.
     */
    fun onMetadataUpdated(reload: Boolean = false) {
        if (this.taskCenter.taskCount == 0) {
            updateMetadata(reload)
        } else {
            while (this.taskCenter.taskCount != 0) {
                Thread.sleep(1)
            }

            this.onMetadataUpdated(reload)
        }
    }

    /**
     * @param reload         如果明确要求加载数据——无论是否使用缓存加速，都需要加载数据
     * @param condition      是否需要处理缓存加速
     * @param before         缓存被制作之前，可以获取进度
     * @param after          缓存被制作之后，可以获取时间
     */
    fun onMetadataUpdatedWithDSCache(reload: Boolean = false,
                      condition:() -> Boolean ,
                      before:() -> Unit,
                      after:() -> Unit)
    {
        // This is false when there is no OlapServerContext or requireCacheRebuild is not true.
        // Because of &&, condition() is invoked only when requireDS holds.
        val requireDS = this.metadata.requireDS && OlapContext.tryGetContext(OlapServerContext::class.java)?.requireCacheRebuild == true
        val effect = requireDS && condition()

        // Both branches pass the same before/after hooks; the second one also puts the wait for
        // running tasks between them.
        if (this.taskCenter.taskCount == 0) {
            deal(effect,before,{
                this.updateMetadata(reload)
            },after)
        } else {
            deal(effect,before,{
                while (this.taskCenter.taskCount != 0) {
                    Thread.sleep(1)
                }

                this.updateMetadata(reload)
            },after)

        }
    }

    /**
     * before and after run only when condition is true. If core throws, after is skipped.
     */
    private inline fun deal(condition:Boolean, before: () -> Unit,core: () -> Unit, after: () -> Unit)
    {
        if(condition)
        {
            before()
        }
        core()
        if(condition)
        {
            after()
        }
    }


    /**
     * A rebuilt Cube with a different name throws before anything is changed, so the old metadata
     * and proxy stay in place.
     */
    private fun updateMetadata(reload: Boolean) {
        val newMetadata = this._metadataBase.build()
        if (newMetadata.name != this._metadata.name) {
            throw IllegalArgumentException("Failed requirement.")
        }

        // The old partition flag is captured before _metadata is overwritten, so the change can be
        // detected.
        val enabledPartition = this._metadata.enabledPartition
        val enabledNewPartition = newMetadata.enabledPartition
        this._metadata = newMetadata

        // This reads as reload || (built-in proxy && partition flag changed). Example:
        // reload=false, a BasicCubeWorkspaceProxy, and enabledPartition going from false to true
        // gives a new PartitionCubeWorkspaceProxy. That works because _metadata was already set to
        // the new Cube. Other proxy types are rebuilt only when reload is true.
        val proxy = if (reload || this.isBuiltinProxy() && enabledPartition != enabledNewPartition) {
            //修改了分区类型，重新加载
            val proxy2 = this.createProxy(this._cubeWorkspaceProxy.transactionManager)
            this._cubeWorkspaceProxy.close()
            this._metadataBase.unload()
            proxy2
        } else {
            // The existing proxy decides which proxy to use from now on, and its return value
            // replaces the field.
            this._cubeWorkspaceProxy.onMetadataUpdated(newMetadata)
        }
        this._cubeWorkspaceProxy = proxy
    }

    @Throws(IOException::class)
    fun reloadCubeWorkspaceProxy() {
        // Rebuilds the proxy with the kind that the current metadata selects, without unloading
        // the metadata database.
        val proxy = this.createProxy(this._cubeWorkspaceProxy.transactionManager)
        this._cubeWorkspaceProxy.close()
        this._cubeWorkspaceProxy = proxy
    }

    private fun createProxy(transactionManager: TransactionManager): ICubeWorkspaceProxy {
        return if (this._metadata.enabledPartition)
            PartitionCubeWorkspaceProxy(this, this._metadataBase, this.path, transactionManager)
        else
            BasicCubeWorkspaceProxy(this, this._metadataBase,this.path, transactionManager)
    }

    private fun isBuiltinProxy(): Boolean {
        // Proxies other than these two, such as the sandbox proxy, are not swapped when only the
        // partition flag changes.
        return this._cubeWorkspaceProxy is BasicCubeWorkspaceProxy || this._cubeWorkspaceProxy is PartitionCubeWorkspaceProxy
    }

    val isSandboxEnv: Boolean
        get() = this._cubeWorkspaceProxy is SandboxCubeWorkspaceProxy

    fun submitEvent(event: Any) {
        // Events of any other type are ignored.
        when (event) {
            is DSCacheIncrementEvent -> {
                this.taskCenter.sendTask(DSCacheIncrementTask(this, event))
            }
            is DSCacheRebuildEvent -> {
                this.taskCenter.sendTask(DSCacheRebuildTask(this, event))
            }
        }

    }

    fun gc() {
        // The proxy receives the metadata lock for its collection work; plugin handlers on
        // collecting are then raised.
        this._cubeWorkspaceProxy.gc(this.metadataLock)
        this.collecting(this.pluginContext, EventArgs.Default)
    }

    fun clearTidMap() {
        this._cubeWorkspaceProxy.clearTidMap()
    }

    /**
     * Volatile so the unlocked fast-path check in close sees a close made on another thread.
     */
    @Volatile
    private var _isClosed = false

    val isClosed: Boolean
        get() = _isClosed

    override fun close() {
        // Fast exit without taking the lock once closed.
        if (this._isClosed) {
            return
        }

        // The flag is checked again under the write lock, so only one of several concurrent
        // callers shuts down. Since _isClosed is set last, a failing step leaves it false.
        this.metadataLock.writeLock.use {
            if (!this._isClosed) {
                this.taskCenter.stop()
                this._cubeWorkspaceProxy.close()
                this._metadataBase.close()
                this.plugins.close()
                this._isClosed = true
            }
        }
    }

    private class PartitionCubeWorkspaceCollectionIterable(private val iterator: Iterator<AbstractCubeWorkspace>) : Iterable<AbstractCubeWorkspace> {
        /**
         * Returns the same generator on every call, so each pass consumes it; read
         * partitionWorkspacesWithOutCache again to start a new pass.
         */
        override fun iterator(): Iterator<AbstractCubeWorkspace> {
            return iterator
        }
    }
}
