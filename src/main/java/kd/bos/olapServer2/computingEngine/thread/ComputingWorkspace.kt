/*
 * Builds and runs a chain of computing tasks for one computing level of a cube workspace, then
 * writes the results back into the main cube. The constructor keeps the linked cubes' metadata
 * read locks and installs the member-range equality comparers on the shared context. It also
 * creates one private resource container per worker and links the tasks into a singly linked
 * chain. compute() walks that chain on the calling thread with worker help, then merges any
 * per-worker temporary cubes in parallel. copyTempCubeDataToMainCube() is meant to follow
 * compute(): it streams the merged aggregation result and the queued result lists through a writer
 * whose strategy skips unchanged values.
 */
package kd.bos.olapServer2.computingEngine.thread

import java.io.Closeable
import java.util.concurrent.Future

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.BoxedBoolean
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.ParallelTaskManager
import kd.bos.olapServer2.common.defaultWorkerCount
import kd.bos.olapServer2.common.ignoreValue
import kd.bos.olapServer2.computingEngine.ComputeMode
import kd.bos.olapServer2.computingEngine.ComputingLevel
import kd.bos.olapServer2.computingEngine.ComputingResult
import kd.bos.olapServer2.computingEngine.IComputingResultIterator
import kd.bos.olapServer2.computingEngine.IComputingUnit
import kd.bos.olapServer2.computingEngine.MapEntryIterator
import kd.bos.olapServer2.computingEngine.MemberRangeAnalyzer
import kd.bos.olapServer2.computingEngine.SingleMeasureValues
import kd.bos.olapServer2.computingEngine.TargetKeyEqualityComparer
import kd.bos.olapServer2.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer2.computingEngine.batchTasks.CollectComplexFactorTask
import kd.bos.olapServer2.computingEngine.batchTasks.CollectOtherFactorTask
import kd.bos.olapServer2.computingEngine.batchTasks.CollectSimpleFactorTask
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer2.computingEngine.batchTasks.ExistTargetComputingTask
import kd.bos.olapServer2.computingEngine.batchTasks.ExistTargetSetNullTask
import kd.bos.olapServer2.computingEngine.batchTasks.FullComputingTask
import kd.bos.olapServer2.computingEngine.batchTasks.GroupComputingTask
import kd.bos.olapServer2.computingEngine.batchTasks.StandardComputingTask
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggAddOrUpdateStrategy
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggMultiDimensionComputingTask
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggMultiDimensionComputingTaskV2
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.ExistTargetMultiDimensionComputingTask
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.ExistTargetMultiDimensionComputingTaskV2
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MergeTask
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataSources.FixedMeasure
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.ILinkedCubeWorkspaceCollection
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter
import kd.bos.olapServer2.storages.InputRowWriterOption
import kd.bos.olapServer2.storages.ReadonlyStrategy
import kd.bos.olapServer2.storages.tempStorages.MutableLinkedListFactorRow
import kd.bos.olapServer2.storages.tempStorages.MutableListAggResult
import kd.bos.olapServer2.tools.MeasureTools
import kd.bos.olapServer2.transactions.WriteTransaction

/**
 * Owns the task chain, the per-worker resources and the locks for one computation; it must be
 * closed, and a failing constructor closes itself before rethrowing.
 */
class ComputingWorkspace(
   val ctx: ComputingContext,
   val computingLevel: ComputingLevel,
   val resourcePool: ByteBufferResourcePool,
   private val transaction: WriteTransaction?
) : Closeable {
   // Common workspace object
   val cubeWorkspace: CubeWorkspace = this.ctx.cubeWorkspace
   internal val sharedResourceContainer: SharedComputingResourceContainer = SharedComputingResourceContainer(this.ctx, this.resourcePool)
   val dependencyContainer: UnitDependencyMapperContainer = this.computingLevel.createDependencyMapperContainer()
   private val multiAggUnits: List<MultiDimensionAggComputingUnit> = this.computingLevel.multiAggUnits
   /**
    * Sets how many private resource containers exist; container 0 is always used by the thread
    * that calls compute().
    */
   private val workerCount: Int = defaultWorkerCount
   /**
    * Stays null when getOtherCubeWorkspaces() returns null; otherwise holds one metadata read lock
    * per other workspace until close().
    */
   private var linkedCubeMetadataLocks: List<Closeable>? = null
   private val _privateResources: Array<ComputingResourceContainer>
   /**
    * Assigned only by compute(), and only when at least one worker produced a temporary cube; null
    * means there is no merged multi-dimension result to write.
    */
   private var _multiAggResult: Iterable<Map.Entry<IDimensionKeys, ComputingResult>>? = null
   /**
    * _startTask and _lastTask are the head and tail of the chain, linked through nextTask by
    * addTask().
    */
   private var _lastTask: ComputingTask? = null
   private var _startTask: ComputingTask? = null
   private var _isClosed: Boolean = false

   val cube: Cube
      get() = ctx.cubeWorkspace.metadata

   val mainMeasure: Measure
      get() = ctx.mainMeasure

   val fixedMeasures: List<FixedMeasure>
      get() = ctx.fixedMeasures

   val linkedCubes: ILinkedCubeWorkspaceCollection
      get() = ctx.linkedCubes

   init {
      try {
         // Keeps each other linked workspace's metadata read lock so close() can close them all.
         this.linkedCubeMetadataLocks = this.ctx.linkedCubes.getOtherCubeWorkspaces()?.map{ it.metadataLock.readLock }
         // Units in FullNull mode are left out of the range analysis because addFullTask() hands
         // them to a single set-null task.
         val units = this.computingLevel.allUnit.filter { it.computeMode != ComputeMode.FullNull }
         if (units.isNotEmpty()) {
            val targetAnalyzer = MemberRangeAnalyzer(this.cube)
            targetAnalyzer.scanFilters(this.computingLevel.filter)
            targetAnalyzer.scanUnits(units)
            this.ctx.expressionTargetKeyComparer = targetAnalyzer.createEqualityComparer()

            // Only factors that do not require broadcast feed the second comparer, which is
            // scanned against the same level filter.
            val disableBroadcastFactors = units.flatMap { it.factors }.filter { !it.requiresBroadcast }
            val analyzer = MemberRangeAnalyzer(this.cube)
            analyzer.scanExpressionFactors(disableBroadcastFactors, this.computingLevel.filter)
            this.ctx.expressionDisableBroadcastFactorComparer = analyzer.createEqualityComparer()
         }
         // An exception from this check reaches the catch below, so the locks already taken are
         // closed before it propagates.
         for (entry in this.dependencyContainer.otherUnits) {
            this.computingLevel.checkUnitLinkedCubeFactors(entry.key, entry.value)
         }

         // One container per worker, all created from the shared container; the index matches the
         // worker slot.
         this._privateResources = Array<ComputingResourceContainer>(this.workerCount) { this.sharedResourceContainer.createComputingResource() }
         this.initTasks()
      } catch (ex: Throwable) {
         this.close()
         throw ex
      }
   }

   /**
    * Runs every task in chain order; a task starts only after the previous one's workers have been
    * waited for and the task closed.
    */
   fun compute() {
      val workerStarter = ComputingWorkerStarter(this.ctx, this._privateResources)
      try {
         // Tasks can find the starter through OlapContext while it is pushed; the finally block
         // pops it even when a task fails.
         OlapContext.push(workerStarter)
         var groupTask: ComputingTask? = this._startTask
         while (groupTask != null){
            // use() closes each task after its run, including when waitWorkersAndClose() throws.
            groupTask.use {
               workerStarter.reset(it)
               it.onStarting()
               try {
                  val res = this._privateResources[0]
                  it.executeJob(res, this.ctx)
               } catch (ex: Exception) {
                  synchronized (workerStarter) {
                     val cancellable = OlapContext.tryGetContext(ICancellable::class.java)
                     cancellable?.let { it.cancel(ex) }
                     if (workerStarter.cex == null) {
                        workerStarter.cex = ex
                     }
                  }
               }

               workerStarter.waitWorkersAndClose()
            }

            // Read after the task has been closed; the link was set while the chain was built, so
            // closing does not break the walk.
            groupTask = groupTask.nextTask
         }
      } finally {
         OlapContext.pop(workerStarter)
      }

      // Merging runs only if some worker built a temporary cube; otherwise _multiAggResult stays
      // null.
      if (this._privateResources.any{ it.getTempCube() != null}) {
         val mergeJobs = mutableListOf<Future<*>>()
         val mergeTask = MergeTask<IDimensionKeys, ComputingResult>(AggAddOrUpdateStrategy())
         for (res in this._privateResources) {
            val tempCube = res.getTempCube()
            if (tempCube != null) {
               // Each temporary cube is merged on the shared executor, so one MergeTask with the
               // AggAddOrUpdateStrategy receives concurrent submits.
               val future: Future<*> = ComputingTask.executor.submit {
                  mergeTask.submit(res.getTempCube())
                  return@submit
               }
               mergeJobs.add(future)
            }
         }

         // Future.get() blocks until each merge ends and rethrows a merge failure wrapped in an
         // ExecutionException, so the result is read only after every merge has finished.
         for (mergeJob in mergeJobs) {
            mergeJob.get()
         }

         this._multiAggResult = mergeTask.result
      }
   }

   /**
    * A task that is already closed is dropped instead of linked; the first accepted task becomes
    * both head and tail.
    */
   private fun addTask(task: ComputingTask) {
      if (!task.isClosed) {
         val lastTask = this._lastTask
         if (lastTask == null) {
            this._startTask = task
            this._lastTask = task
         } else {
            lastTask.nextTask = task
            this._lastTask = task
         }
      }
   }

   /**
    * Closed tasks are removed from the caller's list; what remains becomes one GroupComputingTask,
    * so all of them occupy one slot in the chain. An empty list, or one holding only closed tasks,
    * adds nothing.
    */
   private fun addTaskGroup(tasks: MutableList<ComputingTask>) {
      if (tasks.isNotEmpty()) {
         tasks.removeIf{ it.isClosed }
         if (tasks.isNotEmpty()) {
            addTask(GroupComputingTask(tasks.toTypedArray()))
         }
      }
   }

   /**
    * Chain order: exist-target group, full group, set-null task, collect group, standard task,
    * then the multi-dimension aggregation groups.
    */
   private fun initTasks() {
      val isSandboxEnv = this.cubeWorkspace.isSandboxEnv
      this.addExistTargetTask(isSandboxEnv)
      this.addFullTask()
      this.addCollectTask()
      if (dependencyContainer.count > 0) {
         addTask(StandardComputingTask(this))
      }
      this.addMultiAggTask()
   }

   private fun addMultiAggTask() {
      if (this.multiAggUnits.isNotEmpty()) {
         val analyzer = MemberRangeAnalyzer(cube)
         analyzer.scanFilters(computingLevel.filter)
         analyzer.scanMultiAggUnits(multiAggUnits)
         val comparer = analyzer.createEqualityComparer()
         this.ctx.multiDimensionAggTargetKeyComparer = comparer

         // The small-target path needs a TargetKeyEqualityComparer whose converter is non-null
         // with max below 65535; for example, max 1000 picks the first task family, while max
         // 70000 or a null converter picks the V2 family.
         val smallTargetSize = if (comparer is TargetKeyEqualityComparer){
            val converter = comparer.converter
            converter != null && converter.max < 65535L
         } else{
            false
         }
         // Each path adds two groups, so every exist-target task runs before any aggregation task
         // of the same path.
         if (smallTargetSize) {
            val multiAggTasks = mutableListOf<ComputingTask>()
            for (mUnit in multiAggUnits) {
               multiAggTasks.add(ExistTargetMultiDimensionComputingTask(this.ctx, this.cubeWorkspace, mUnit, this.mainMeasure))
            }
            addTaskGroup(multiAggTasks)

            // Clearing is allowed because addTaskGroup() has already copied the tasks into an
            // array.
            multiAggTasks.clear()
            for (mUnit in multiAggUnits) {
               multiAggTasks.add(AggMultiDimensionComputingTask(this, this.cubeWorkspace, mUnit, this.mainMeasure))
            }
            addTaskGroup(multiAggTasks)
         } else {
            val multiAggTasks = mutableListOf<ComputingTask>()
            for (mUnit in multiAggUnits) {
               multiAggTasks.add(ExistTargetMultiDimensionComputingTaskV2(this, this.cubeWorkspace, mUnit))
            }
            addTaskGroup(multiAggTasks)

            multiAggTasks.clear()
            for (mUnit in multiAggUnits) {
               multiAggTasks.add(AggMultiDimensionComputingTaskV2(this, this.cubeWorkspace, mUnit, this.mainMeasure))
            }
            addTaskGroup(multiAggTasks)
         }
      }

   }

   /**
    * Adds at most one task for simple units, at most one for complex units and one per entry of
    * the other units, all in a single group.
    */
   private fun addCollectTask() {
      val collectTasks = mutableListOf<ComputingTask>()
      if (this.dependencyContainer.simpleUnits.count > 0) {
         val units = this.dependencyContainer.simpleUnits
         collectTasks.add(CollectSimpleFactorTask(this, units))
      }

      if (this.dependencyContainer.complexUnits.count > 0) {
         val units = this.dependencyContainer.complexUnits
         collectTasks.add(CollectComplexFactorTask(this, units))
      }

      val otherUnits = this.dependencyContainer.otherUnits
      if (otherUnits.isNotEmpty()) {
         for (entry in otherUnits) {
            collectTasks.add(CollectOtherFactorTask(this, entry.key, entry.value))
         }
      }

      addTaskGroup(collectTasks)
   }

   /**
    * Full units each get their own task in one group; FullNull units share one set-null task
    * linked after that group; other modes add nothing here.
    */
   private fun addFullTask() {
      val fullTasks = mutableListOf<ComputingTask>()
      val setNullUnits = mutableListOf<IComputingUnit>()

      for (unit in this.computingLevel.allUnit) {
         when (unit.computeMode) {
            ComputeMode.FullNull -> setNullUnits.add(unit)
            ComputeMode.Full -> fullTasks.add(FullComputingTask(this, unit, this.dependencyContainer.indexOf(unit)))
            else -> {}
         }
      }

      addTaskGroup(fullTasks)
      if (setNullUnits.isNotEmpty()) {
         addTask(ExistTargetSetNullTask(this, setNullUnits, this.transaction))
      }
   }

   /**
    * Simple and complex units get separate exist-target tasks that run together as one group.
    */
   private fun addExistTargetTask(isSandboxEnv: Boolean) {
      val existTasks = mutableListOf<ComputingTask>()
      if (this.dependencyContainer.simpleUnits.count > 0) {
         existTasks.add(ExistTargetComputingTask(this, this.dependencyContainer.simpleUnits, isSandboxEnv))
      }
      if (this.dependencyContainer.complexUnits.count > 0) {
         existTasks.add(ExistTargetComputingTask(this, this.dependencyContainer.complexUnits, isSandboxEnv))
      }
      addTaskGroup(existTasks)
   }

   /**
    * Writes the merged aggregation result first, then every queued aggregation list, then every
    * queued target list, and forces the writer even when a write fails.
    */
   fun copyTempCubeDataToMainCube() {
      // Shared flag: the strategy sets it after replacing fixed measure values with ignoreValue,
      // and the next main-value assignment restores them and clears it.
      val isFixedMeasureChanged = BoxedBoolean()
      val measureValues = FixedMeasureValues(this.mainMeasure, this.fixedMeasures, isFixedMeasureChanged)
      val strategy = ReadonlyStrategy.withReadonlyStrategy(
         IgnoreDefaultValueStrategy(measureValues, isFixedMeasureChanged),
         measureValues,
         this.cube,
         this.mainMeasure
      )
      // An InputRowWriterOption in OlapContext takes precedence over the workspace default.
      val option = OlapContext.tryGetContext(InputRowWriterOption::class.java) ?: with(InputRowWriterOption) { cubeWorkspace.defaultInputRowWriterOption }

      this.cubeWorkspace.createWriter(strategy, this.transaction, option).use { writer ->
         try {
            this._multiAggResult?.apply { write(writer, MapEntryIterator(this.iterator()), measureValues, option) }

            // Pending aggregation lists are flushed before polling, and polling continues until
            // null is returned; the poll index is reset before the target lists are polled.
            this.sharedResourceContainer.flushAggResultList()
            var aggResultList: MutableListAggResult? = this.sharedResourceContainer.pollSubAggTargetList()
            while (aggResultList != null) {
               write(writer, aggResultList.iterator(), measureValues, option)
               aggResultList = this.sharedResourceContainer.pollSubAggTargetList()
            }
            this.sharedResourceContainer.resetPollIndex()

            var res: MutableLinkedListFactorRow? = this.sharedResourceContainer.pollSubTargetList()
            while (res != null) {
               write(writer, res.iterator(), measureValues, option)
               res = this.sharedResourceContainer.pollSubTargetList()
            }
         } finally {
            // Runs force() inside a ParallelTaskManager scope, so rows already written are forced
            // even after a failure.
            ParallelTaskManager.begin().use { writer.force() }
         }
      }
   }

   /**
    * Effective index 0 is the main measure and index i is fixed measure i-1; with two fixed
    * measures, index 2 maps to fixedMeasures[1].
    */
   class FixedMeasureValues(
           private val mainMeasureMeta: Measure,
           private val fixedMeasures: List<FixedMeasure>,
           private val isFixedMeasureChanged: BoxedBoolean
   ) : IMeasureValues {
      private val fixedMeasureValues: Array<Any?>
      private val mainMeasure: SingleMeasureValues

      override val count: Int

      var mainMeasureValue: Any?
         get() = this.mainMeasure.mainMeasureValue
         set(value) {
            // Every new row value first restores the fixed measures from their FixedMeasure values
            // when the strategy has marked them as ignored for the previous row.
            this.mainMeasure.mainMeasureValue = value
            if (this.isFixedMeasureChanged.value) {
               fixedMeasures.forEachIndexed { i, fixedValue -> this.fixedMeasureValues[i] = fixedValue.value }
               this.isFixedMeasureChanged.value = false
            }
         }

      init {
         this.fixedMeasureValues = fixedMeasures.map { it.value }.toTypedArray()
         this.mainMeasure = SingleMeasureValues(mainMeasureMeta.position)

         // The main measure's own count plus one slot for each fixed measure.
         this.count = this.mainMeasure.count + this.fixedMeasures.size
      }

      fun setMeasureValue(effectiveMeasureIndex: Int, value: Any?) {
         if (effectiveMeasureIndex == 0) {
            this.mainMeasureValue = value
         } else {
            this.fixedMeasureValues[effectiveMeasureIndex - 1] = value
         }
      }

      override val firstMeasureIndex: Int
         get() = this.mainMeasure.firstMeasureIndex

      override val firstMeasureValue: Any?
         get() = this.mainMeasure.firstMeasureValue

      override fun getMeasureValue(effectiveMeasureIndex: Int): Any? {
         return if (effectiveMeasureIndex == 0) {
            this.firstMeasureValue
         } else {
            this.fixedMeasureValues[effectiveMeasureIndex - 1]
         }
      }

      override fun getMeasureIndex(effectiveMeasureIndex: Int): Int {
         return if (effectiveMeasureIndex == 0) {
            this.firstMeasureIndex
         } else {
            this.fixedMeasures[effectiveMeasureIndex - 1].measure.position
         }
      }

      /**
       * A new array is built on each access, in the same index order as getMeasureIndex().
       */
      val measures: Array<Measure>
         get() = Array(1 + this.fixedMeasures.size) { i: Int -> if (i == 0) this.mainMeasureMeta else fixedMeasures[i - 1].measure }
   }

   /**
    * Feeds each result row to the writer through the shared measureValues, whose main value is
    * replaced for every row.
    */
   private fun write(writer: IInputRowWriter, items: IComputingResultIterator, measureValues: FixedMeasureValues, option: InputRowWriterOption) {
      if (option.writeToBase) {
         while (items.next()) {
            val rowIndex: Long = items.mainCubeRowIndex
            // Only this path trims string measure values with securityCutStringMeasure; the other
            // path writes targetValue unchanged.
            val measureValue = MeasureTools.securityCutStringMeasure(items.targetValue)
            measureValues.mainMeasureValue = measureValue
            // Row index routing: 0 or above updates that row, -1 adds by key, and any other
            // negative value, such as -2, adds or updates by key.
            if (rowIndex < 0L) {
               if (rowIndex == -1L) {
                  writer.add4Calc(items.targetKey, measureValues)
               } else {
                  writer.addOrUpdate4Calc(items.targetKey, measureValues)
               }
            } else {
               writer.update4Calc(rowIndex, measureValues)
            }
         }
      } else {
         // This path ignores mainCubeRowIndex and always adds or updates by target key.
         while (items.next()) {
            val measureValue = items.targetValue
            measureValues.mainMeasureValue = measureValue
            writer.addOrUpdate4Calc(items.targetKey, measureValues)
         }
      }
   }

   /**
    * Idempotent: every lock is closed even if some fail, the last lock failure is kept, the shared
    * container is closed, and only then is that failure rethrown.
    */
   override fun close() {
      if (!this._isClosed) {
         this._isClosed = true

         var closeEx: Throwable? = null
         val locks = this.linkedCubeMetadataLocks
         if (locks != null) {
            for (lock in locks) {
               try {
                  lock.close()
               } catch (ex: Throwable) {
                  closeEx = ex
               }
            }
         }
         this.sharedResourceContainer.close()

         if (closeEx != null) {
            throw closeEx
         }

      }
   }

   /**
    * Drives the writer's add and update decisions from the current FixedMeasureValues rather than
    * from the values it is passed.
    */
   private class IgnoreDefaultValueStrategy(
           private val measureValue: FixedMeasureValues,
           private val isFixedMeasureChanged: BoxedBoolean
   ) : IAddOrUpdateStrategy<IMeasureValues> {
      /**
       * A new row is added only when the main value is neither null nor the default value.
       */
      override fun allowAdd(): Boolean {
         return !DragonEngine.isNullOrDefaultValue(this.measureValue.mainMeasureValue)
      }

      /**
       * If the new main value equals the stored one (for example, old 5 and new 5), it becomes
       * ignoreValue. When the main value is ignored and there are fixed measures, they are all set
       * to ignoreValue too and the flag is raised so the next row restores them.
       */
      override fun modifiedValue(index: Long, originalValue: IMeasureValues, newValue: IMeasureValues): IMeasureValues {
         var ignoreMainMeasureValue: Boolean
         if (this.measureValue.mainMeasureValue === ignoreValue) {
            ignoreMainMeasureValue = true
         } else {
            val oldMeasure: Any? = originalValue.getMeasureValue(newValue.firstMeasureIndex)
            if (DragonEngine.valueEquals(this.measureValue.mainMeasureValue, oldMeasure)) {
               this.measureValue.mainMeasureValue = ignoreValue
               ignoreMainMeasureValue = true
            } else {
               ignoreMainMeasureValue = false
            }
         }
         if (ignoreMainMeasureValue && newValue.count > 1) {
            for (i in 1 until newValue.count) {
               this.measureValue.setMeasureValue(i, ignoreValue)
            }
            this.isFixedMeasureChanged.value = true
         }

         return newValue
      }
   }
}
