/*
 * Gathers the server's tunable settings into one registry that can be looked up by name. Most
 * entries are typed items built from a name, a default and numeric bounds, such as the computing
 * timeout with its default of 20. Other entries are declared beside the components that read them
 * and only collected here. The items map is built once, when the object first initializes, by
 * passing the list through associateByTo into a HashMap keyed by each item's name, so if a name
 * appeared twice the later entry would replace the earlier one. The worker-count item is written
 * by hand because its value is derived from the processor count and clamped.
 */
package kd.bos.olapServer2.common

import kd.bos.olapServer2.backup.sequenceLog.BigStreamCache
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkerStarter
import kd.bos.olapServer2.computingEngine.thread.SharedComputingResourceContainer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.CubeDataLockRuleMetadataCommand
import kd.bos.olapServer2.query.MeasureOrderByQueryReader
import kd.bos.olapServer2.query.Spliterator
import kd.bos.olapServer2.selects.DistinctQueryReader
import kd.bos.olapServer2.selects.SelectWorkerStater
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.bitmapIndexes.DistinctMemberCountStrategy
import kd.bos.olapServer2.storages.pools.TaskResourceContainer
import kd.bos.olapServer2.storages.sandboxs.SandboxWorkspaceCollection
import kd.bos.olapServer2.storages.tempStorages.ConcurrentMutableList
import kotlin.math.max
import kotlin.math.min

/**
 * Declaring an item in this object is not enough to make it reachable by name. Only the objects
 * placed in the list that builds items can be found in that map, which is why every field here and
 * each external item is repeated in that list.
 */
object OlapConfigItems {

    /**
     * 计算超时, 默认20秒
     */
    internal val computingTimeOutConfigItem = OlapConfigItem.OlapConfigLongTypeItem("computingTimeOut", 20L, 1L, Long.MAX_VALUE)

    /**
     * 事务跟踪过期时间
     */
    val transactionTraceTimeoutConfigItem = OlapConfigItem.OlapConfigLongTypeItem("transactionTraceTimeout", 10L * 60, 1L, Long.MAX_VALUE)

    /**
     * 慢查询时间
     */
    val slowTraceTimeSecondsConfigItem = OlapConfigItem.OlapConfigLongTypeItem("slowTraceTimeSeconds", 5L * 60, 1L, Long.MAX_VALUE)

    /**
     * hashJoin最大key数, 默认65536=2^16
     */
    internal val hashJoinMaxSizeConfigItem = OlapConfigItem.OlapConfigIntTypeItem("hashJoinMaxSize", 65536, 65536, Int.MAX_VALUE)

    /**
     * 保持存活超时, 默认5秒
     */
    internal val keepAliveTimeout = OlapConfigItem.OlapConfigIntTypeItem("keepAliveTimeout", 5, 5, Int.MAX_VALUE, refreshEnabled = true)

    /**
     * Extends OlapConfigItem directly instead of using a typed item, because its default depends
     * on availableProcessors and every value it stores goes through the clamping setter below.
     */
    object DefaultWorkerCountConfigItem : OlapConfigItem() {

        // This string is the key under which the items map registers the object, so renaming it
        // changes how the setting is looked up.
        override val name = "defaultWorkerCount"

        // Applies an incoming setting value. Anything that does not parse as an Int, including
        // null, "abc" or "4.5", falls back to the derived default. A parsed number is handed to
        // the setter, which clamps it.
        override fun updateCore(newValue: String?) {
            // toIntOrNull returns null instead of throwing, so bad input never reaches the setter
            // and simply counts as "no value".
            val intValue = newValue?.toIntOrNull()
            // Both branches end in the setter. With 16 processors, a null input gives max(4, 16 /
            // 4) = 4, while an input of "64" is stored as 64.
            if (intValue == null) resetDefaultWorkerCount() else defaultWorkerCount = intValue
        }

        // The initializer calls resetDefaultWorkerCount, which already stores the value through
        // the setter, and then assigns the returned value to the backing field. A property
        // initializer bypasses the setter, but the returned value has already been clamped.
        var defaultWorkerCount = resetDefaultWorkerCount()
            set(value) {
                // Zero or a negative value means one worker per processor. A positive value is
                // capped at 128, so 200 becomes 128 and 12 stays 12.
                field = if (value <= 0) availableProcessors else min(128, value)
            }

        /**
         * 重置默认工作线程数
         */
        fun resetDefaultWorkerCount(): Int {

            // The derived default is a quarter of the processors with a floor of 4. For example, 8
            // processors give max(4, 2) = 4 and 32 processors give max(4, 8) = 8. The assignment
            // goes through the setter, so 1024 processors give 256, which is then capped to 128.
            OlapConfigItems.DefaultWorkerCountConfigItem.defaultWorkerCount = max(4, availableProcessors / 4)

            // Reads the property back instead of returning the computed expression, so callers get
            // the value the setter actually kept. The two can differ when the
            // quarter-of-processors figure is above 128.
            return OlapConfigItems.DefaultWorkerCountConfigItem.defaultWorkerCount
        }
    }

    /**
     * 默认的数据集是动态计算
     */
    internal val dynamicCalc = OlapConfigItem.OlapConfigBoolTypeItem("dynamicCalc", true)

    /**
     * 数据集计算之后是否存储
     */
    internal val dynamicCalcAndStored = OlapConfigItem.OlapConfigBoolTypeItem("dynamicCalcAndStored", false)

    /**
     * 保存文件压缩核心线程池大小
     */
    internal val zipThreadCorePoolSizeConfigItem = OlapConfigItem.OlapConfigIntTypeItem(
        "Save_ZipThreadCorePoolSize",
        1,
        1,
        if (availableProcessors <= 1) 2 else availableProcessors
    )

    /**
     *  增量保留天数
     */
    internal val incrementRetentionDaysConfigItem = OlapConfigItem.OlapConfigIntTypeItem("incrementRetentionDays", 90, 1, Int.MAX_VALUE)

    /**
     * 压缩的盘符
     */
    val compressionDrive = OlapConfigItem.OlapConfigStringTypeItem("compressionDrive", "")

    /**
     * 备份文件的绝对路径
     * @see ReplicationConf.NodeConfig.backupPath
     */
    @Deprecated(message = "Use ReplicationConf.NodeConfig.backupPath instead", replaceWith = ReplaceWith("ReplicationConf.NodeConfig.backupPath"))
    internal val backupPathConfigItem = OlapConfigItem.OlapConfigStringTypeItem("Backup_AutoBackupPath", "")

    /**
     * 最小备份数, total, 管理备份保留时用到
     */
    internal val minTotalBackups = OlapConfigItem.OlapConfigIntTypeItem("minTotalBackups", 30, 1, Int.MAX_VALUE)

    /**
     * 保留天数, 管理备份保留时用到
     */
    internal val retainDaysConfigItem = OlapConfigItem.OlapConfigIntTypeItem("retainDays", 30, 1, Int.MAX_VALUE)

    /**
     * 最小存储文件, dataVersion/spoolVersion, 管理备份保留时用到
     */
    internal val minRetainFilesConfigItem = OlapConfigItem.OlapConfigIntTypeItem("minRetainFiles", 30, 0, Int.MAX_VALUE)

    /**
     * 数据保存每次批次数
     */
    val batchSaveNumberItem = OlapConfigItem.OlapConfigIntTypeItem("Save_BatchSaveNumber", 8 * 1024, 1, Int.MAX_VALUE, refreshEnabled = true)

    /**
     * 元数据写锁超时时间(秒)
     */
    internal val metadataWriteLockTimeoutConfigItem = OlapConfigItem.OlapConfigLongTypeItem("metadataWriteLockTimeout", 2L * 60, 1L, Long.MAX_VALUE)

    /**
     * 布隆过滤器预计插入数
     */
    internal val bloomFilterExpectInsertionsItem = OlapConfigItem.OlapConfigIntTypeItem("bloomFilterExpectInsertions",
        100000,
        10000,
        Int.MAX_VALUE
    )

    /**
     * 布隆过滤器错误率
     */
    internal val bloomFilterFppItem = OlapConfigItem.OlapConfigDoubleTypeItem("bloomFilterFpp", 0.0001, 0.000001, Double.MAX_VALUE)

    /**
     * 成员名称最大长度
     */
    internal val memberNameMaxLengthConfigItem = OlapConfigItem.OlapConfigIntTypeItem("memberNameMaxLength", 50, 50,100)


    //region

    val items: Map<String, OlapConfigItem> = listOf(
        //计算超时,
        computingTimeOutConfigItem,

        //hashJoin最大key数, 默认65536=2^16
        hashJoinMaxSizeConfigItem,
        //保持存活超时
        keepAliveTimeout,
        //默认工作线程数,
        DefaultWorkerCountConfigItem,
        //用户数据复制线程开始时间
        SelectWorkerStater.selectThreadStartTimeConfigItem,
        //用户数据复制线程下次时间
        SelectWorkerStater.selectThreadNextTimeConfigItem,
        //用户数据复制线程每次发送数量
        SelectWorkerStater.selectThreadCountEachTimeConfigItem,

        //OlapPool超时
        ByteBufferResourcePool.resourceTimeoutConfigItem,
        //OlapPool内存切换文件大小
        ByteBufferResourcePool.memorySwitchToFileByteSizeConfigItem,
        //OlapPool最大缓存文件数
        ByteBufferResourcePool.maxRecycleFileBytesCountConfigItem,
        //OlapPool保留缓存文件数
        ByteBufferResourcePool.reservedCachedFilesCountConfigItem,

        //OlapWorkspace垃圾收集周期
        OlapWorkspace.gcTimePeriodConfigItem,
        //立方体空间卸载超时时间-毫秒
        OlapWorkspace.cubeWorkspaceUnloadTimeoutConfigItem,
        //OlapPool最大缓存大小
        ByteBufferResourcePool.maxBytesCountConfigItem,
        //OlapPool至少保存的资源数
        ByteBufferResourcePool.minCachedResourcesCountConfigItem,

        //默认数据分段长度
        Spliterator.defaultSegmentLengthConfigItem,
        //distinct函数计算限制成员个数
        DistinctQueryReader.limitCountConfigItem,

        //一个小立方体的阈值
        Spliterator.smallCubeThresholdConfigItem,
        //使用成员位图索引的最大成员个数、
        TaskResourceContainer.usingBitmapIndexMaxMemberCountConfigItem,
        //使用分段索引的最大成员个数
        TaskResourceContainer.usingSegmentIndexMaxMemberCountConfigItem,

        //沙箱立方体卸载超时
        SandboxWorkspaceCollection.sandboxCubeWorkspaceUnUseTimeoutConfigItem,
        //沙箱立方体工作空间卸载超时时间-毫秒
        SandboxWorkspaceCollection.sandCubeWorkspaceUnloadTimeoutConfigItem,

        //数据集计算动态计算
        dynamicCalc,
        //数据集计算动态计算且存储
        dynamicCalcAndStored,

        //开始时间(秒)
        ComputingWorkerStarter.calcThreadStartTimeConfigItem,
        //读取磁盘文件后最低空闲时间(秒)
        ComputingWorkerStarter.calcThreadNextTimeConfigItem,
        //每次读取文件数
        ComputingWorkerStarter.calcThreadCountEachTimeConfigItem,

        //默认扩容增量
        BigStreamCache.threadByteBufferInitSizeConfigItem,
        //缓存区扩大最大值
        BigStreamCache.threadByteBufferMaxReleaseSizeConfigItem,
        //默认扩容增量
        BigStreamCache.sharedByteBufferInitSizeConfigItem,
        //共享缓存区最大可创建值
        BigStreamCache.sharedByteBufferMaxObjectCountConfigItem,

        //保存文件压缩核心线程池大小
        zipThreadCorePoolSizeConfigItem,

        //增量保留天数
        incrementRetentionDaysConfigItem,

        //备份文件的绝对路径
        backupPathConfigItem,

        //最小备份数, total, 管理备份保留时用到
        minTotalBackups,

        //保留天数, 管理备份保留时用到
        retainDaysConfigItem,

        //最小存储文件, dataVersion/spoolVersion, 管理备份保留时用到
        minRetainFilesConfigItem,

        //每个维度中 最大成员数
        CubeDataLockRuleMetadataCommand.memberMaxCountConfigItem,
        //最大锁定维度数
        CubeDataLockRuleMetadataCommand.dimensionMaxCountConfigItem,

        //压缩的盘符
        compressionDrive,

        //指标分段排序过滤最大限制行数
        MeasureOrderByQueryReader.orderByMaxLimitConfigItem,

        //事务追踪超时时间(秒), 默认600秒(10分钟)
        transactionTraceTimeoutConfigItem,

        //布隆过滤器预计插入数, 默认10w
        bloomFilterExpectInsertionsItem,
        //布隆过滤器错误率, 默认0.01%
        bloomFilterFppItem,

        //数据保存每次批次数
        batchSaveNumberItem,

        ConcurrentMutableList.ConcurrentMutableListBufferSizeConfigItem,

        ConcurrentMutableList.ConcurrentMutableListQueueCapacityConfigItem,

        //从并发队列取值的总数乘以该阈值，解决堵塞.
        SharedComputingResourceContainer.ConcurrentMutableListPartitionRateConfigItem,
        //慢查询时间
        slowTraceTimeSecondsConfigItem,

        //命中成员个数阈值, 超过该值将成员位图化
        DistinctMemberCountStrategy.SegmentMemberBitmapCreateThresholdConfigItem,

        //元数据写锁超时时间(秒)
        metadataWriteLockTimeoutConfigItem,

        //成员名称最大长度
        memberNameMaxLengthConfigItem
        //endregion
    ).run { associateByTo(HashMap(), OlapConfigItem::name) }
}
