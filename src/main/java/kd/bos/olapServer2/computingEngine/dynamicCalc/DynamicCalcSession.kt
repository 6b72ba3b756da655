/*
 * Answers a query by dynamic calculation. It reads every cube dimension of the matching rows
 * through an inner query session, hands rows that a mapper marks as stored straight to the caller,
 * and adds each mapped value into a temporary cube that all readers share. Each reader counts
 * itself in when created and counts itself out when its source rows run out or it is closed. The
 * reader that finishes last takes an iterator over the temporary cube as the merged result and
 * wakes the others, which then read that result in their second phase.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import java.io.Closeable
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.common.ManagedResourceList
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.MutableKeyValueEntry
import kd.bos.olapServer2.computingEngine.MutableKeyValueEntryWithRowIndex
import kd.bos.olapServer2.computingEngine.batchTasks.BatchResourceIterator
import kd.bos.olapServer2.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggMapper
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataSources.DynamicCalcVersion
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.ScenarioTypes
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.selects.SelectWorkerStater
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * 动态计算会话
 * 用于临时表的读取/写入
 */
internal class DynamicCalcSession(val cubeWorkspace: CubeWorkspace, resourcePool: ByteBufferResourcePool, private val query: Query, private val newFilter: Filter?, equalityComparer: IEqualityComparer<IDimensionKeys>, isParallel: Boolean, private val oneMemberDimensions: IntArray?, private val mapperOperatorCreator: () -> DSCacheQuerySession.IMapperOperator) : IQuerySession, Closeable {

	/**
	 * 跨线程同步：每创建一个非空动态计算阅读器 _readerCount 加 1，
	 * 每个阅读器读取完毕 _endReaderCount 加 1；
	 * 两者相等时生成合并结果并唤醒等待中的阅读器。
	 */

	private val equalityComparer: IEqualityComparer<IDimensionKeys> = equalityComparer
	/**
	 * Inner session over all cube dimensions plus the row index, filtered by newFilter; each
	 * reader opens its own reader on it.
	 */
	private val _realQuerySession: IQuerySession
	/**
	 * Temporary cube shared by all readers: their writers add into it, and the last reader to
	 * finish iterates it.
	 */
	private val _computingWorkspace: DynamicCalcWorkspace
	/**
	 * First query measure, or Measure.virtualMeasure when the query has none; it is passed to the
	 * temporary cube workspace.
	 */
	private val mainMeasure: Measure
	/**
	 * Chooses FromDatabaseIterator (true) or VirtualMeasureDatabaseIterator (false), and decides
	 * whether rows read a measure value.
	 */
	private val existMeasure: Boolean
	/**
	 * Set once, under _statesLock, by the reader whose finish makes both counters equal; it stays
	 * null if waiting ends by cancellation first.
	 */
	@Volatile
	private var _mergeResult: Iterator<Map.Entry<IDimensionKeys, Any?>>? = null
	@Volatile
	private var _readerCount: Int = 0
	@Volatile
	private var _endReaderCount: Int = 0
	private val _statesLock = ReentrantLock()
	/**
	 * Signalled under _statesLock when the merged result is ready; waiters also wake every 10 ms
	 * so they notice cancellation.
	 */
	private val _finished: Condition

	init {
		val mainMeasure: Measure
		if (query.measures.count == 0) {
			existMeasure = false
			mainMeasure = Measure.virtualMeasure
		} else {
			existMeasure = true
			mainMeasure = query.measures[0]
		}
		this.mainMeasure = mainMeasure

		val cube = cubeWorkspace.metadata
		// The inner query asks for all cube dimensions rather than only the query's own, so each
		// row carries a full key for the mapper and the temporary cube; the row index field is
		// looked up by each reader as "__rowIndex__".
		val newQuery = Query().apply{
			dimensions.addAll(cube.dimensions)
			if (existMeasure) {
				for (m in query.measures) {
					measures.add(m)
				}
			}
			filter = newFilter
			includeRowIndexField = true
		}
		_realQuerySession = cubeWorkspace.createQuerySession(newQuery, isParallel, RowKeyReader.buildIgnoreDimensionFields(oneMemberDimensions))
		_computingWorkspace = DynamicCalcWorkspace.create(cube, resourcePool, mainMeasure, this.equalityComparer)
		_finished = _statesLock.newCondition()
	}

	override fun createReader(): IQueryReader {
		return DynamicCalcQueryReader(query, createDynamicCalcReader())
	}

	/**
	 * 创建动态计算阅读器
	 */
	fun createDynamicCalcReader(): IDynamicCalcReader {
		// The check is repeated under the lock because another reader may finish between the two
		// checks. Once any reader has finished, the counters may already match and the merge may
		// be built, so a new reader must not join the count.
		if (_endReaderCount > 0) {
			return EmptyDynamicCalcReader
		}
		val reader = DynamicCalcReader(query)
		_statesLock.withLock {
			if (_endReaderCount > 0) {
				return EmptyDynamicCalcReader
			} else {
				_readerCount += 1
				return reader
			}
		}
	}

	/**
	 * Releases the inner session and the temporary cube that every reader of this session uses.
	 */
	override fun close() {
		_realQuerySession.close()
		_computingWorkspace.close()
	}

	/**
	 * 动态计算阅读器
	 */
	private inner class DynamicCalcReader(query: Query) : IDynamicCalcReader, Closeable {
		private val _tempCubeWriter: DynamicCalcWorkspace.ITempCubeWriter
		private val _queryReader: IQueryReader
		/**
		 * 0: 第一阶段, 遍历从分区读取的数据，并将计算结果存到临时表中
		 * 1: 第二阶段, 遍历临时表的数据(已计算结果，是合并结果)
		 * 2：阅读器结束
		 */
		private var _state: Int = 0
		/**
		 * In phase 0 this is the StoredReader over source rows; next() replaces it with the
		 * merged-result reader.
		 */
		private var _currentItr: IDynamicCalcReader

		init {
			// Holds the inner query reader so that it is closed if any later step of construction
			// throws.
			val res = ManagedResourceList()
			try {
				val cube = cubeWorkspace.metadata
				val q = _realQuerySession
				_queryReader = res.put(q.createReader())
				val rowKeyFields = _queryReader.selectFields.filterIsInstance<IDimensionSelectField>().toTypedArray()
				val rowIndexField = _queryReader.selectFields["__rowIndex__"] as IRowIndexSelectField
				// 512 reusable row entries, each with its own SimpleRowKey, which the fill
				// function below overwrites in place.
				val rowsCache = Array<MutableKeyValueEntryWithRowIndex<SimpleRowKey, Any?>>(512, {_ ->
					MutableKeyValueEntryWithRowIndex(SimpleRowKey(cube), null, -1)
				})
				RowKeyReader.initCache(oneMemberDimensions, rowsCache)
				val reader = RowKeyReader(cube, rowKeyFields, oneMemberDimensions)
				_tempCubeWriter = _computingWorkspace.createTempCubeWriter()
				val mainMeasureField: IMeasureSelectField? = if (existMeasure) {
					_queryReader.selectFields[mainMeasure.name] as IMeasureSelectField
				} else null
				// Copies up to count rows into the first entries of items and returns how many it
				// filled; it returns fewer than count only when the inner reader runs out, so with
				// count 512 and 300 rows left it returns 300.
				val rowsItr1 = BatchResourceIterator(_queryReader, rowsCache, fun (r: IQueryReader, items: Array<MutableKeyValueEntryWithRowIndex<SimpleRowKey, Any?>>, count: Int): Int {
					var i = 0
					while (i < count) {
						if (r.next()) {
							val entry = items[i]
							reader.optimizedFill(entry.key.array)
							if (mainMeasureField != null) {
								entry.value = mainMeasureField.current
							}
							entry.rowIdx = rowIndexField.current
							i += 1
						} else {
							break
						}
					}
					return i
				})

				// Each reader gets a fresh mapper operator from the creator instead of sharing
				// one.
				val mapperOperator = mapperOperatorCreator()
				val continueToken = CancellableToken.continueToken
				var rowItr: IIterator
				if (existMeasure) {
					rowItr = FromDatabaseIterator(query, rowsItr1, _tempCubeWriter, mapperOperator, continueToken)
				} else {
					rowItr = VirtualMeasureDatabaseIterator(rowsItr1, _tempCubeWriter, mapperOperator, continueToken)
				}

				_currentItr = StoredReader(rowItr, rowsItr1)
			} catch (ex: Exception) {
				res.close()
				throw ex
			}
		}

		override val currentDimensionKey: IDimensionKeys
			get() = _currentItr.currentDimensionKey

		override val currentValue: Any?
			get() = _currentItr.currentValue

		/**
		 * In phase 0, when source rows run out, the writer is flushed before this reader counts
		 * itself finished, so the last reader to finish sees every write. The reader then blocks
		 * until all readers finish and continues with merged rows. Phase 1 moves to 2 when the
		 * merged reader is exhausted; in phase 2 next() returns false without touching
		 * _currentItr.
		 */
		override fun next(): Boolean {
			if (_state < 2) {
				if (_currentItr.next()) {
					return true
				}
			}
			when (_state) {
				0 -> {
					_tempCubeWriter.flush()
					_state = 1
					signalQueryReaderClosed()
					_currentItr = waitMergeResult()
					return if (_currentItr.next()) true else run {
						_state = 2
						false
					}
				}
				1 -> {
					_state = 2
					return false
				}
				else -> return false
			}
		}

		/**
		 * Counts the reader out only if next() has not already done so on leaving phase 0;
		 * counting it twice would let the counters match before every reader is done.
		 */
		override fun close() {
			if (_state == 0) {
				signalQueryReaderClosed()
			}
		}

		/**
		 * Closes the inner reader, then increments _endReaderCount under the lock; the call that
		 * brings it level with _readerCount builds the merged iterator and wakes all waiters. With
		 * three readers, the third call sees 3 == 3.
		 */
		private fun signalQueryReaderClosed() {
			_queryReader.close()
			_statesLock.withLock {
				_endReaderCount += 1
				if (_readerCount == _endReaderCount) {
					_mergeResult = _computingWorkspace.getTempCubeIterator()
					_finished.signalAll()
				}
			}
		}

		/**
		 * Under a SelectWorkerStater continue token with more than one reader, this reader returns
		 * empty without waiting. Otherwise it waits on _finished in 10 ms slices until the
		 * counters match or the cancellation token stops it. It returns empty if no merged result
		 * was set.
		 */
		private fun waitMergeResult(): IDynamicCalcReader {
			val continueToken = OlapContext.tryGetContext(IContinueToken::class.java)
			if (continueToken != null && continueToken is SelectWorkerStater) {
				if (_readerCount > 1) {
					return EmptyDynamicCalcReader
				}
			}
			val continueToken2 = CancellableToken.continueToken
			_statesLock.lockInterruptibly()
			try {
				while (_readerCount != _endReaderCount && continueToken2.canContinue()) {
					_finished.await(10L, TimeUnit.MILLISECONDS)
				}
			} finally {
				_statesLock.unlock()
			}
			val mergeResult = _mergeResult
			if (mergeResult == null) {
				return EmptyDynamicCalcReader
			} else {
				return BatchLockedMapReader(cubeWorkspace.metadata, mergeResult)
			}
		}

	}

	/**
	 * Walks source rows and asks the mapper for each row's targets. When a row's first target is
	 * stored, next() returns true so the caller can emit that row. Every other target with a set
	 * measure value is added to the temporary cube.
	 */
	private class FromDatabaseIterator(private val query: Query, private val rowsItr: IReferenceIterator<MutableKeyValueEntryWithRowIndex<SimpleRowKey, Any?>>, private val _tempCubeWriter: DynamicCalcWorkspace.ITempCubeWriter, private val mapperOperator: DSCacheQuerySession.IMapperOperator, private val continueToken: IContinueToken) : IIterator {

		private var _lastItr: MultiDimensionAggMapper.IMapRowIterator? = null
		private var measureValue: Any? = null
		override fun next(): Boolean {
			// Remaining targets of the stored row returned last time are written before rowsItr
			// advances, because put2Temp reads the key from rowsItr.current and the value from
			// measureValue, and both still belong to that row.
			if (_lastItr != null) {
				val itr = _lastItr!!
				if (itr.next()) {
					put2Temp(itr)
				}
				_lastItr = null
			}

			// rowsItr.next() runs before the cancellation check, so one row is consumed when
			// cancellation ends the loop.
			while (rowsItr.next() && continueToken.canContinue()) {
				val itr = mapperOperator.mapperCore(rowsItr.current)
				if (itr != null && itr.next()) {
					measureValue = rowsItr.current.value
					// A value counts as not set when it is null or, under DynamicCalcVersion.V1,
					// when DragonEngine.isNullOrDefaultValue holds. Such a row writes nothing to
					// the temporary cube, but a stored row is still returned.
					val notSet = measureValue == null || (query.dynamicCalcVersion == DynamicCalcVersion.V1 && DragonEngine.isNullOrDefaultValue(measureValue))
					if (itr.isStored) {
						_lastItr = if (notSet) null else itr
						return true
					}
					if (!notSet) {
						put2Temp(itr)
					}
				}
			}
			return false
		}

		/**
		 * Writes the current target and each one after it to the same row key. The value is
		 * DragonEngine.plus or DragonEngine.negate of the measure, each computed once per call
		 * unless it yields null. For measure 5 with targets PLUS, SUBTRACT, PLUS this adds 5, -5
		 * and 5. Any other operator throws NotSupportedException.
		 */
		private fun put2Temp(itr: MultiDimensionAggMapper.IMapRowIterator) {
			val targetKey = rowsItr.current.key
			var cachedPlusValue: Any? = null
			var cachedMinusValue: Any? = null
			do {
				val v = when (itr.operator) {
					AggOperators.PLUS -> {
						if (cachedPlusValue == null) {
							cachedPlusValue = DragonEngine.plus(measureValue)
						}
						cachedPlusValue
					}
					AggOperators.SUBTRACT -> {
						if (cachedMinusValue == null) {
							cachedMinusValue = DragonEngine.negate(measureValue)
						}
						cachedMinusValue
					}
					else -> throw NotSupportedException("not support ${itr.operator}")
				}
				_tempCubeWriter.addOrUpdate(targetKey, v)
			} while (itr.next() && continueToken.canContinue())
		}
	}

	companion object {
		/**
		 * Runs AggShieldRuleFilterBuilder.scanForDynamicCalc over the helper to get the stored
		 * filter and masker, finds one-member dimensions, and builds a mapper only when
		 * helper.unitDSAsD is present. The creator returns a new operator on each call, each with
		 * its own clone of the stored filter, and falls back to EmptyMapperOperator when there is
		 * no mapper. A query filter that is not an IDimensionKeysFilter is replaced by
		 * AlwaysTrueDimensionKeysFilter.
		 */
		fun create4OnlyDSAsD(cubeWorkspace: CubeWorkspace, resourcePool: ByteBufferResourcePool, query: Query, helper: ExpandedDimensionFilter, isSimpleFilter: Boolean, isParallel: Boolean): DynamicCalcSession {
			val cube = cubeWorkspace.metadata
			val aggShieldRuleFilterBuilder = AggShieldRuleFilterBuilder(cube)
			aggShieldRuleFilterBuilder.scanForDynamicCalc(helper)
			val storedFilter = aggShieldRuleFilterBuilder.storedFilter
			val oneMemberDimensions = RowKeyReader.getOneMemberDimensions(cube, query.filter, helper.expandedFilterDSAsD)
			val mapper: DynamicCalcAggMapper? = helper.unitDSAsD?.let{ unit -> DynamicCalcAggMapper(unit, cube, query.filter as? IDimensionKeysFilter ?: AlwaysTrueDimensionKeysFilter, aggShieldRuleFilterBuilder.aggShieldRuleMasker, isSimpleFilter, aggShieldRuleFilterBuilder.storedFilter.isExpressionRuleEmpty, ScenarioTypes.DSAsDynamicCalc, RowKeyReader.buildOnlyALLMemberDimensionFields(oneMemberDimensions, cube.dimensions)) }
			return DynamicCalcSession(cubeWorkspace, resourcePool, query, helper.expandedFilterDSAsD, helper.equalityComparer, isParallel, oneMemberDimensions, fun(): DSCacheQuerySession.IMapperOperator {
				return mapper?.let{ m ->
					DSCacheQuerySession.SimpleMapperOperator(storedFilter.clone(), m)
				} ?: DSCacheQuerySession.EmptyMapperOperator(storedFilter.clone())
			})
		}
	}

}
