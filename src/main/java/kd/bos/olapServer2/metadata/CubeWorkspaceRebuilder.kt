/*
 * Rebuilds a cube's stored data into a temporary workspace whose metadata may differ from the
 * source, then moves the result back over the source. The target starts as a copy of the source
 * metadata, and a subclass hook edits that copy. Then, under the source's metadata write lock,
 * rebuild() streams every source row through per-dimension member maps and per-measure value maps
 * into the target writer. Dimension maps turn source member fixed numbers into target ones using a
 * run-length list of differences kept in temp-pool buffers, and rows with an unmapped member are
 * dropped. Work runs as one query, or as one parallel task per partition when partition rebuild is
 * chosen and partitioning is enabled.
 */
package kd.bos.olapServer2.metadata

import java.io.Closeable
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.concurrent.Future
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.ParallelTaskManager
import kd.bos.olapServer2.computingEngine.thread.OlapThreadPoolExecutor
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.memoryMappedFiles.MutableCanSetListLong
import kd.bos.olapServer2.memoryMappedFiles.VirtualDynamicIntMetadata
import kd.bos.olapServer2.memoryMappedFiles.VirtualListMetadata
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigFullSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.CachedByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.runLengthEncoding.RunLengthImmutableListInt
import kd.bos.olapServer2.memoryMappedFiles.runLengthEncoding.RunLengthMutableListInt
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

/**
 * Subclasses steer the rebuild through the open members: reBuildMetadata, beforeRebuild,
 * endRebuild, ignoreKey, ignoreValue, hasMemberPositionChanged, rebuildMode, rebuildPartitions and
 * createAddOrUpdateStrategy.
 */
open class CubeWorkspaceRebuilder(val olapWorkspace: OlapWorkspace, val source: CubeWorkspace) : Closeable {
    /**
     * Must stay declared before target, because createTempWorkspace reads it while target is being
     * initialized.
     */
    protected val reBuilderFolder : ReBuilderFolder = ReBuilderFolder(olapWorkspace.rootPath, sourceCubeName)
    /**
     * Created when the rebuilder is constructed, so the temporary metadata copy exists before
     * rebuild() runs.
     */
    val target : CubeWorkspace  = createTempWorkspace()
    protected lateinit var targetCube: Cube
    /**
     * Passed to reBuilderFolder.moveFiles after the data is written; subclasses add partition
     * names here, and insertion order is kept.
     */
    protected val noHandlePartitions: MutableSet<String> = LinkedHashSet<String>()

    /**
     * Lazy, so temp-pool buffers are only taken once a dimension actually needs a run-length map;
     * close() checks isInitialized for the same reason.
     */
    private val bufferProvider = lazy {
        CachedByteBufferProvider(olapWorkspace.tempPool)
    }

    private val sourceCubeName: String
        get() = source.metadata.name

    private val sourceMetadata: Cube
        get() = this.source.metadata

    /**
     * The metadata is rewritten and saved first, so targetCube reflects the edited cube before any
     * data is mapped against it.
     */
    fun rebuild() {
        target.metadataStorage.createWriterContext().use { metadataConext ->
            reBuildMetadata(metadataConext)
            metadataConext.save()
        }
        target.onMetadataUpdated()
        this.targetCube = target.metadata
        // Data copying, the version bump and the file move all happen while source metadata writes
        // are blocked.
        source.metadataLock.enterWrite {
            // The new version is one above the highest source partition version, e.g. versions 3
            // and 7 give 8; with no partitions, -1 + 1 gives 0.
            val maxDataVersion: Long = source.partitionWorkspaces.maxOfOrNull { it.dataVersion } ?: -1L
            val dataVersion = maxDataVersion +1
            beforeRebuild()
            writeToTarget()
            target.partitionWorkspaces.forEach {
                it.updateDataVersion(dataVersion)
            }

            // Target is closed before its files are moved, and the source is notified both before
            // and after the move.
            target.close()
            source.onMetadataUpdated(true)
            reBuilderFolder.moveFiles(noHandlePartitions)
            source.onMetadataUpdated()
            endRebuild()
        }

    }

    protected enum class RebuildMode{
        GLOBAL_REBUILD,
        PARTITION_REBUILD
    }

    /**
     * Default is a single unfiltered query over the whole source.
     */
    protected open val rebuildMode : RebuildMode
        get() = RebuildMode.GLOBAL_REBUILD

    /**
     * One filter list per partition item, built from that item's associated dimensions and
     * members; each list becomes one parallel task.
     */
    protected open val rebuildPartitions : List<List<DimensionFilter>>
        get() = sourceMetadata.partitionItems.map { it.associatedDimensionsAndMembers }

    protected open fun beforeRebuild() {

    }

    protected open fun writeToTarget() {
        // Maps are built in target order, matching the select field order used in
        // writeToTargetWithFilters; a target dimension or measure missing from the source throws
        // here.
        val dimensionMaps = Array(targetCube.dimensions.count) { i->createDimensionValueMap(targetCube.dimensions[i])}
        val measureMaps = Array(targetCube.measures.storedMeasures.size){ i-> createMeasureValueMap(targetCube.measures.storedMeasures[i])}
        when(rebuildMode) {
            RebuildMode.GLOBAL_REBUILD ->{
                writeToTargetWithFilters(dimensionMaps, measureMaps, null)
            }
            RebuildMode.PARTITION_REBUILD ->{
                // Partition mode falls back to a single unfiltered pass when the source cube has
                // partitioning turned off.
                if(sourceMetadata.enabledPartition) {
                    partitionWriteToTarget(dimensionMaps,measureMaps)
                }
                else {
                    writeToTargetWithFilters(dimensionMaps, measureMaps, null)
                }
            }
        }
    }

    /**
     * Does nothing for an empty partition list. Each task gets cloned dimension maps so readers do
     * not share map state, while measure maps are shared.
     */
    private fun partitionWriteToTarget(dimensionMaps: Array<DimensionValueMap>, measureMaps: Array<MeasureValueMap>) {
        val list = rebuildPartitions
        if(list.isNotEmpty()){
            val executor = OlapThreadPoolExecutor("rebuildThread-")
            val futures = ArrayList<Future<*>>()
            try {
                // If the caller already has a cancellable in context, tasks use it; otherwise a
                // new one is pushed for the duration of the tasks and popped afterwards.
                val cancelToken = OlapContext.tryGetContext(ICancellable::class.java)
                if(cancelToken != null){
                    for(filters in list){
                        futures.add(submitTask(executor, { writeToTargetWithFilters(dimensionMaps.map { it.clone() }.toTypedArray(), measureMaps, filters)}))
                    }
                    waitTasks(futures)
                }
                else {
                    val context = CancellableToken.createCancellable()
                    OlapContext.push(context)
                    try{
                        for(filters in list){
                            futures.add(submitTask(executor, { writeToTargetWithFilters(dimensionMaps.map { it.clone() }.toTypedArray(), measureMaps, filters)}))
                        }
                        waitTasks(futures)
                    }
                    finally {
                        OlapContext.pop(context)
                    }
                }
            }
            finally {
                // Runs on success or failure: pending tasks are cancelled and the pool is waited
                // on with no time limit, so no task outlives this call.
                futures.forEach { it.cancel(true) }
                executor.shutdown()
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)
            }
        }
    }

    /**
     * Futures are awaited in submission order, so the first failed task's exception surfaces from
     * get(). A final token check then reports cancellation.
     */
    private fun waitTasks(futures: List<Future<*>>) {
        futures.forEach { it.get() }
        CancellableToken.continueToken.canContinue()
    }


    /**
     * Each worker runs in a new OlapContext derived from the submitting thread's context, and
     * errors are rethrown so Future.get reports them.
     */
    private fun submitTask(executor : ThreadPoolExecutor, task : ()-> Unit) : Future<*>{
        val mainOlapContext = OlapContext.getCurrentContext()
        return executor.submit {
            OlapContext.newContext(mainOlapContext, {
                task()
            }, { throw it })
        }
    }

    /**
     * Selects all target dimensions followed by all stored measures by name, so select field index
     * i is dimension i and index dimensionCount + j is measure j.
     */
    private fun writeToTargetWithFilters(dimensionMaps: Array<DimensionValueMap>, measureMaps: Array<MeasureValueMap>, filters: List<DimensionFilter>?) {
        var query = QueryBuilder(sourceMetadata).apply {
            targetCube.dimensions.forEach { addSelectField(it.name) }
            targetCube.measures.storedMeasures.forEach { addSelectField(it.name) }
            filters?.let { addFilter(it) }
        }
            .query
        // Only stored values are copied; dynamically calculated results are left out of the query.
        query.excludeDynamicCalcResult = true

        source.createQuerySession(query, false).use { session->
            session.createReader().use { sourceReader->
                target.createWriter(createAddOrUpdateStrategy()).use { targetWriter->
                    val targetRow = InputRow(targetCube)
                    val selectFields = sourceReader.selectFields
                    val dimField = Array<IDimensionSelectField>(targetCube.dimensions.count) { i-> selectFields.get(i) as IDimensionSelectField}
                    val firstMeaIndex = targetCube.dimensions.count
                    val meaField = Array<IMeasureSelectField>(targetCube.measures.storedMeasures.size) {i-> selectFields[i+firstMeaIndex] as IMeasureSelectField}

                    try {
                        val continuableToken : IContinueToken =CancellableToken.continueToken
                        // next() is evaluated before the token check, so on cancellation the
                        // fetched row is not written.
                        while( sourceReader.next() && continuableToken.canContinue()){
                            var ignoreRow = false
                            // Every dimension is still mapped after one fails, because
                            // forEachIndexed cannot break; ignoreRow only decides after the loop.
                            dimensionMaps.forEachIndexed { dimIndex, dimMap ->
                                val value = dimMap.map(dimField[dimIndex].current)
                                if (value >=0){
                                    val member = dimMap.targetDimension.members[value]
                                    targetRow.setDimensionValue(dimMap.targetDimension, member)
                                }else{
                                    ignoreRow = true
                                }

                            }
                            // 这地方的行缺失处理
                            if (ignoreRow) continue

                            // Runs only on rows whose members all mapped, with the target keys
                            // already filled in.
                            if (ignoreKey(targetRow.keys)) continue

                            var deleteIt = true
                            measureMaps.forEachIndexed { meaIndex, meaMap ->
                                val value = meaMap.map(meaField[meaIndex].current)
                                // 能否删除需要所有度量都忽略才行
                                deleteIt = deleteIt && ignoreValue(value)
                                targetRow.setMeasureValue(meaMap.targetMeasure.position, value)
                            }
                            // A row is written unless ignoreValue accepted every measure; with the
                            // default ignoreValue this is always written. Rows inside the cube's
                            // data lock scopes are written even when every value is ignored.
                            if(!deleteIt || this.targetCube.cubeDataLockScopes.test(targetRow.keys))
                                targetWriter.addOrUpdate(targetRow)
                        }
                    }finally {
                        // The writer is forced in a finally block, so rows written before a
                        // failure or cancellation are still flushed.
                        ParallelTaskManager.begin().use {
                            targetWriter.force()
                        }
                    }

                }
            }
        }
    }

    /**
     * Passed straight to target.createWriter; the default supplies null.
     */
    protected open fun createAddOrUpdateStrategy() : IAddOrUpdateStrategy<IMeasureValues>? = null

    /**
     * Only metadata is copied into the new temp path; data is filled in later by writeToTarget.
     */
    private fun createTempWorkspace(): CubeWorkspace {
        val tempPath = reBuilderFolder.createTempPath()
        source.metadataStorage.copyTo(tempPath)
        val cubeWorkspace = CubeWorkspace(tempPath)
        return cubeWorkspace
    }



    protected open fun reBuildMetadata(context : IMetadataWriterContext){}

    /**是否忽略对应行**/
    protected open fun ignoreKey(key : IDimensionKeys) : Boolean{
        return false
    }

    /**是否忽略对应值**/
    protected open fun ignoreValue(value : Any?) : Boolean{
        return false
    }

    protected open fun endRebuild() {
    }

    /**
     * Members are matched by dimension name; a target dimension with no source counterpart throws
     * a runtime exception.
     */
    private fun createDimensionValueMap(targetDimension: Dimension) : DimensionValueMap{
        val sourceDimension = sourceMetadata.dimensions.tryGet(targetDimension.name)
        if(sourceDimension != null) {
            return createCopyDimensionValueMap(targetDimension, sourceDimension)
        }
        throw Res.getRuntimeException(Res.cubeWorkspaceRebuilderException_1, targetDimension.name)
    }

    private fun createMeasureValueMap(targetMeasure: Measure) : MeasureValueMap{
        val sourceMeasure = sourceMetadata.measures.tryGet(targetMeasure.name)
        if(sourceMeasure != null) {
            // Measures are copied unchanged; only the name's presence in the source is checked.
            return DirectCopyMeasureValueMap(targetMeasure)
        }
        throw Res.getRuntimeException(Res.cubeWorkspaceRebuilderException_1, targetMeasure.name)
    }


    /**
     * Default true forces a full member map; returning false makes a dimension's positions pass
     * through unchanged.
     */
    protected open fun hasMemberPositionChanged(dimensionName: String) : Boolean{
        return true
    }

    private fun createCopyDimensionValueMap(targetDimension: Dimension, sourceDimension: Dimension) : DimensionValueMap {
        val sourceMembers = sourceDimension.members
        val targetMembers = targetDimension.members

        // Unchanged positions need no stored map and no temp buffers.
        if(hasMemberPositionChanged(targetDimension.name) == false)
            return DirectCopyDimensionValueMap(targetDimension)

        val map = createRunLengthMutableListInt(targetDimension.name)
        // 记录源位置与目标位置之差，Int.MAX_VALUE 表示成员已删除或在目标中不存在
        val mapCore = { sourceNum: Int ->
            val sourceMem = sourceMembers.getMemberByFixedNumber(sourceNum)
            if (sourceMem.position < 0)
                map.add(Int.MAX_VALUE)
            else {
                // Members are matched by name; a negative fixed number means the name is absent
                // from the target.
                val targetNum = targetMembers.tryGetFixedNumber(sourceMem.name)
                if (targetNum < 0)
                    map.add(Int.MAX_VALUE)
                else map.add(sourceNum - targetNum)
            }
        }
        // Regular source fixed numbers 0 until nextUnusedPosition go first, so list index equals
        // source fixed number for this range.
        for(i in 0 until sourceMembers.nextUnusedPosition){
            mapCore(i)
        }
        // Simple members follow directly after the regular ones, so a simple member at
        // START_SIMPLE_MEMBER_POSITION + k lands at list index nextUnusedPosition + k.
        if(sourceDimension.isSupportSimpleMember){
            val start = MemberCollection.START_SIMPLE_MEMBER_POSITION
            val end = MemberCollection.START_SIMPLE_MEMBER_POSITION + sourceMembers.simpleMemberNextUnusedPosition
            for(i in start until end){
                mapCore(i)
            }
        }
        map.flush()
        // The regular member count is passed so the map can find where simple member entries start
        // in the list.
        return CopyDimensionValueMap(targetDimension, map, sourceMembers.nextUnusedPosition)
    }


    /**
     * Builds an empty run-length int list from two buffer containers named after the dimension:
     * one for long run indexes and one for the encoded data.
     */
    private fun createRunLengthMutableListInt( fileNamePrefix: String): RunLengthMutableListInt {
        val indexesContainer = MutableBigFullSegmentContainer.createContainer(bufferProvider.value, "", "Rebuild_${fileNamePrefix}_List", "${fileNamePrefix}_List")
        val indexesMetadata = VirtualListMetadata(0L)
        val indexes = MutableCanSetListLong(indexesMetadata, indexesContainer)
        val dataContainer = MutableBigFullSegmentContainer.createContainer(bufferProvider.value, "", "Rebuild_${fileNamePrefix}_RunLength.data", "${fileNamePrefix}_RunLength.data")
        val dataMetadata = VirtualDynamicIntMetadata(-1L, -1L, -1L, 0L)
         return RunLengthMutableListInt(indexes, dataMetadata, dataContainer)
    }

    /**
     * map returns the target member fixed number for a source one, or a negative value when the
     * member has no target.
     */
    abstract class DimensionValueMap(val targetDimension: Dimension){
        abstract fun map(sourceMemberPosition : Int) : Int
        abstract fun clone() : DimensionValueMap
    }

    private class DirectCopyDimensionValueMap(targetDimension : Dimension) : DimensionValueMap(targetDimension){
        override fun map(sourceMemberPosition : Int) : Int = sourceMemberPosition
        /**
         * Stateless, so the same instance is shared across threads.
         */
        override fun clone(): DimensionValueMap  = this
    }

    /**
     * Unchanged dimensions store one long run of zero differences, which keeps the encoded list
     * small.
     */
    private class CopyDimensionValueMap(targetDimension: Dimension,val map : RunLengthImmutableListInt, sourceRegularCount: Int) : DimensionValueMap(targetDimension){
        /**
         * Offset used to turn a simple member position into a list index: position minus split
         * equals position minus START_SIMPLE_MEMBER_POSITION plus the regular count, e.g. with 10
         * regular members, START + 2 reads index 12.
         */
        private val split : Int = MemberCollection.START_SIMPLE_MEMBER_POSITION - sourceRegularCount;
        override fun map(sourceMemberPosition: Int) : Int{
            val dif = if( sourceMemberPosition < MemberCollection.START_SIMPLE_MEMBER_POSITION){
                map[sourceMemberPosition.toLong()]
            }
            else {
                map[sourceMemberPosition.toLong()-split]
            }
            return if( dif == Int.MAX_VALUE)
                -1
            else sourceMemberPosition - dif
        }

        /**
         * The regular count is recovered from split, and the run-length list is cloned so each
         * task reads through its own copy.
         */
        override fun clone(): DimensionValueMap {
            return CopyDimensionValueMap(targetDimension,map.clone(), MemberCollection.START_SIMPLE_MEMBER_POSITION - split)
        }
    }

    /**
     * Converts a source measure value into the value written to targetMeasure.
     */
    abstract class MeasureValueMap(val targetMeasure : Measure){
        abstract fun map(meaValue : Any?) : Any?
    }

    private class DirectCopyMeasureValueMap( targetMeasure: Measure) : MeasureValueMap(targetMeasure){
        override fun map(meaValue: Any?): Any? = meaValue
    }

    /**
     * Releases the temporary workspace, the rebuild folder and, only if it was ever created, the
     * buffer provider.
     */
    override fun close() {
        target.close()
        reBuilderFolder.close()
        if(this.bufferProvider.isInitialized()) {
            this.bufferProvider.value.close()
        }

    }


}
