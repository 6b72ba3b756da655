/*
 * Rebuilds the cache of dynamic-calc-and-stored values for base partitions of a cube. The
 * companion functions choose the partitions to rebuild, clean their old output and build a
 * rebuilder, or run a rebuild of every base partition. rebuild() first hooks the cube's row-writer
 * creation, so that each writer feeds original values into one shared CubeOriginValueCollection.
 * It then queues one DSCacheRebuildEvent for each partition that holds DS data, and unhooks when
 * the last event finishes. Each partition's dsVersion records whether its cache is current: 0
 * means no cache is kept, and getToBeRebuiltItems compares it with the version on the cache
 * partition.
 */
package kd.bos.olapServer2.storages.dynamicCalcAndStored

import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.VirtualQueryBitmap
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.partitions.EmptyPartitionItem
import kd.bos.olapServer2.metadata.partitions.IPartitionItem
import kd.bos.olapServer2.server.OlapServerContext
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.CubeResourcePool
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.CubeWorkspaceUtils
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.PartitionCubeWorkspace
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.InputRowWriterCreatingEventArgs
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

/**
 * Holds one rebuild run over the given base partitions, using the aggregation unit from the cube's
 * DS derivation.
 */
internal class DSCacheRebuilder(private val olapContext : OlapWorkspacePluginContext,
                                private val cubeContext : CubeWorkspacePluginContext,
                                private val partitionItems : List<IPartitionItem>,
                                private val computingUnit : MultiDimensionAggComputingUnit) {

    private val cubeWorkspace = cubeContext.cubeWorkspace;

    /**
     * Nothing is computed here: the work runs in the submitted events, and this method only sets
     * versions, counts events and manages the observer hook.
     */
    fun rebuild(){
        // The row-size snapshot, the partition ids and the measure count together size the value
        // collection that every observer and event shares.
        val rowSizeSnapshot = with(CubeWorkspaceUtils) { cubeWorkspace.partitionRowSizeSnapshot };
        val partitionIds = partitionItems.map { p -> p.id };
        val valueCollection = CubeOriginValueCollection(
                rowSizeSnapshot,
                partitionIds,
                cubeWorkspace.metadata.measures.count);

        // Every row writer created while the hook is active gets its own observer that writes into
        // the shared collection; require throws IllegalArgumentException unless the writer's
        // option loads original values.
        val callback: (CubeWorkspacePluginContext, InputRowWriterCreatingEventArgs) -> Unit =
            {_,args ->
                val cubeWorkspaceContext = args.getDataObserverContext();
                val valueObserver = DSCacheRebuildDataObserver(cubeWorkspaceContext, valueCollection);
                require(args.getDataObserverContext().option.enableLoadOriginalValues);
                args.registerObserver(valueObserver);
            }

        // The hook is added before any event is submitted, so writers created by the events
        // already receive an observer.
        cubeContext.inputRowWriterCreating += callback;
        // Counts events still running; each event's completion lambda decrements it, and the one
        // that reaches zero removes the hook. With 3 events the count goes 3, 2, 1, 0, and the
        // third completion unhooks.
        val workingCount = AtomicInteger();

        // Events are gathered and submitted only after the loop. If an event were submitted at
        // once, it could finish and drop the count from 1 to 0 before the next increment, removing
        // the hook too early.
        val events = ArrayList<DSCacheRebuildEvent>();

        for (basePartitionItem in partitionItems){
            // Partitions that are absent, or whose workspace is not a PartitionCubeWorkspace, are
            // skipped; so are partitions without rows, whose dsVersion stays unchanged.
            val subCube = cubeWorkspace.partitionWorkspaces.tryGet(basePartitionItem.id) as? PartitionCubeWorkspace
                    ?: continue;

            if (subCube.rowCount <= 0)
                continue;

            val cachePartitionItem = cubeWorkspace.metadata.getDSCachePartition(basePartitionItem);
            // A partition without a DS cache partition keeps no cache, so its version is reset to
            // 0.
            if (cachePartitionItem == EmptyPartitionItem)
            {
                subCube.resourcePool.dsVersion = 0;
                continue;
            }

            if (hasDSFactor(subCube)){
                // A version of 0 is raised to 1; a nonzero version is kept and passed to the event
                // as is.
                if (subCube.resourcePool.dsVersion == 0L)
                    subCube.resourcePool.dsVersion = 1;
                workingCount.incrementAndGet();

                events.add(DSCacheRebuildEvent(valueCollection,
                    subCube,
                    cachePartitionItem,
                    subCube.resourcePool.dsVersion,
                    computingUnit,
                    olapContext.olapWorkspace.tempPool){
                    if (workingCount.decrementAndGet() == 0){
                        cubeContext.inputRowWriterCreating -= callback;
                    }});
            }
            else{
                // With no DS data in the partition, no event is queued, and version 0 marks that
                // nothing is cached.
                subCube.resourcePool.dsVersion = 0;
            }
        }

        // If no event was queued, no completion lambda will ever remove the hook, so it is removed
        // here.
        if (workingCount.get() == 0){
            cubeContext.inputRowWriterCreating -= callback;
        }
        else{
            for (event in events){
                this.cubeWorkspace.submitEvent(event);
            }
        }

    }


    /**
     * Returns true on the first sign of data in any dimension that has DS members. It checks each
     * member position the derivation filter matches, for both normal and simple members, and then
     * checks the rows after the pool's split count.
     */
    private fun hasDSFactor(subCube : AbstractCubeWorkspace) : Boolean {
        val pool = subCube.resourcePool;


        for (dimension in cubeWorkspace.metadata.dimensions)//search all dimensions;
        {
            if (dimension.existAnyDStoredMember == false)//只针对存在动静混合成员的维度；
                continue;

            // The derivation's filter for this dimension, indexed by the dimension's position; it
            // selects which member positions count as DS factors.
            val item = cubeWorkspace.metadata.dsCacheDerivation.items[dimension.position];

            //search all positions;
            val version = pool.splitCount;
            val rowCount = pool.rowCount;
            val members = dimension.members;

            val max = members.nextUnusedPosition;
            for (pos in 0 until max ){
                if (hasData(item, pool, dimension, members, version, pos))
                    return true;
            }

            // Simple members sit in a separate range that starts at START_SIMPLE_MEMBER_POSITION;
            // with 3 simple members the range is that start through start+2.
            if (dimension.isSupportSimpleMember){
                for (pos in MemberCollection.START_SIMPLE_MEMBER_POSITION until
                        MemberCollection.START_SIMPLE_MEMBER_POSITION + members.simpleMemberNextUnusedPosition ){
                    if (hasData(item, pool, dimension, members, version, pos))
                        return true;
                }
            }

            //search splitCount;
            val first = pool.dataStorage.createImmutableListInt(dimension,
                    version,
                    rowCount);
            // The list covers the dimension's values over rowCount rows, and wrapping it with the
            // filter yields a bitmap of only the matching rows; data counts when
            // afterValueIsZero(splitCount) is false.
            val second = VirtualQueryBitmap(first, item);
            if (!second.afterValueIsZero(version))
                return true;
        }
        return false;
    }

    companion object {

        /**
         * Unmatched positions return false without building a bitmap. A matched member counts as
         * data when its query bitmap at the given version gives false for afterValueIsZero(0).
         */
        private fun hasData(
                item : INumberSetFilter,
                pool : CubeResourcePool,
                dimension : Dimension,
                members : MemberCollection,
                version : Long,
                position : Int
        ) : Boolean
        {
            if (item.match(position))
            {
                val bitmap = pool.dataStorage.createQueryBitmap(dimension, members.get(position), version);
                if (!bitmap.afterValueIsZero(0L))
                    return true;
            }
            return false;
        }

        /**
         * A base partition is listed when its workspace exists and it has a DS cache partition,
         * and either its version is 0, the cache workspace is absent, or the two versions differ.
         * Base 3 with cache 2 is listed; base 3 with cache 3 is not.
         */
        private fun getToBeRebuiltItems(cubeWorkspace: CubeWorkspace) : List<IPartitionItem> {
            val toBeRebuiltItems = ArrayList<IPartitionItem>();
            val subCubeWorkspaces = cubeWorkspace.partitionWorkspaces;
            for (basePartitionItem in cubeWorkspace.metadata.basePartitionItems){
                val workspace = subCubeWorkspaces.tryGet(basePartitionItem.id) ?: continue;

                val dsPartition = cubeWorkspace.metadata.getDSCachePartition(basePartitionItem);
                if (dsPartition == EmptyPartitionItem)
                    continue;

                val snapshot = subCubeWorkspaces.tryGet(dsPartition.id);

                val baseVersion = workspace.resourcePool.dsVersion;

                val version = snapshot?.resourcePool?.dsVersion;
                if (baseVersion == 0L || version == null || baseVersion != version){
                    toBeRebuiltItems.add(basePartitionItem);
                }
            }
            return toBeRebuiltItems;
        }

        fun createRequiredRebuilder(olapContext : OlapWorkspacePluginContext,
                                    cubeContext : CubeWorkspacePluginContext) : DSCacheRebuilder?{

            val toBeRebuiltItems = getToBeRebuiltItems(cubeContext.cubeWorkspace);
            val dsCacheDerivation = cubeContext.cubeWorkspace.metadata.dsCacheDerivation;

            //Clean exists outputPartitions;
            DSCacheCleaner(cubeContext.cubeWorkspace).clean(toBeRebuiltItems);
            // The cleaning above runs even when null is returned here, which happens when the list
            // is empty or the derivation has no DS.
            if (toBeRebuiltItems.count() > 0 && dsCacheDerivation.hasDS){
                return DSCacheRebuilder(olapContext,
                        cubeContext,
                        toBeRebuiltItems,
                       dsCacheDerivation.unit);
            }

            return null;
        }

        /**
         * Cancels DS tasks only when the cube requires DS and the server context asks for cache
         * rebuild; without a context the flag reads as false.
         */
        fun removeAllTasks(cubeWorkspace: CubeWorkspace){
            val context = OlapContext.tryGetContext(OlapServerContext::class.java);
            val requireCacheRebuild = context?.requireCacheRebuild ?: false;
            if (cubeWorkspace.metadata.requireDS && requireCacheRebuild) {
                with(CubeWorkspaceUtils) { cubeWorkspace.cancelAllDSTask() };
            }
        }

        /**
         * Rebuilds every base partition without checking the server context and without cleaning
         * first; nothing happens for an empty cube or when the derivation has no DS.
         */
        fun directRebuildAll(olapWorkspace : OlapWorkspace, cubeWorkspace: CubeWorkspace, requireDealDSCache : Boolean = true){

            if (requireDealDSCache) {
                if (cubeWorkspace.rowCount > 0L) {
                    val dsCacheDerivation = cubeWorkspace.metadata.dsCacheDerivation;
                    if (dsCacheDerivation.hasDS) {
                        val rebuilder = DSCacheRebuilder(olapWorkspace.pluginContext,
                                cubeWorkspace.pluginContext,
                                cubeWorkspace.metadata.basePartitionItems,
                                dsCacheDerivation.unit);
                        rebuilder.rebuild();
                    }
                }
            }
        }

        /**
         * The lambda is called only after the metadata and context checks pass; cleanAll then runs
         * even when the cube has no rows or no DS, so old output is removed in every case.
         */
        fun rebuildAll(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace, requireDealDSCache: () -> Boolean) {
            val context = OlapContext.tryGetContext(OlapServerContext::class.java);
            val requireCacheRebuild = context?.requireCacheRebuild ?: false;
            if (cubeWorkspace.metadata.requireDS && requireCacheRebuild) {
                if (requireDealDSCache()) {
                    DSCacheCleaner(cubeWorkspace).cleanAll()
                    if (cubeWorkspace.rowCount > 0L) {
                        val dsCacheDerivation = cubeWorkspace.metadata.dsCacheDerivation;
                        if (dsCacheDerivation.hasDS) {
                            val rebuilder = DSCacheRebuilder(olapWorkspace.pluginContext,
                                    cubeWorkspace.pluginContext,
                                    cubeWorkspace.metadata.basePartitionItems,
                                    dsCacheDerivation.unit);
                            rebuilder.rebuild();
                        }
                    }
                }
            }
        }
    }


}
