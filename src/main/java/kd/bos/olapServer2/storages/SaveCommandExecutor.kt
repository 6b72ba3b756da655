/*
 * Loads a stream of rows into a cube. Each row holds the command's measure values first, then one
 * value per non-fixed dimension, given as an Int, an IntStringPair, a member name or a Member. The
 * constructor checks that the command covers every cube dimension exactly once, builds a base row
 * with the fixed members and fixed measures, and creates any missing fixed simple members. write()
 * stashes rows in batches and gives members that do not exist yet negative placeholder numbers.
 * Each flush creates those members, patches the placeholders, filters every row and writes it.
 */
package kd.bos.olapServer2.storages

import java.io.BufferedReader
import java.util.BitSet

import kd.bos.olapServer2.collections.NumberToNumberMap
import kd.bos.olapServer2.common.BoxedBoolean
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.OlapConfigItems
import kd.bos.olapServer2.common.ParallelTaskManager
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.AlwaysFalseDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.dataSources.IntStringPair
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MetadataCommandExecutor
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.metadata.MeasureCollection
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.transactions.ExtendMetadataTransaction
import kd.bos.olapServer2.transactions.ITransaction
import kd.bos.olapServer2.transactions.WriteTransaction

/**
 * When a transaction is given, its master also backs the extend-metadata transactions that create
 * missing members; with null, member creation runs without one.
 */
class SaveCommandExecutor(
        private val olapWorkspace: OlapWorkspace,
        private val cubeWorkspace: CubeWorkspace,
        private val saveCommandInfo: SaveCommandInfo,
        private val dataValuesList: Iterator<Array<out Any?>>,
        private val transaction: WriteTransaction? = null) {
    /**
     * Builds the row iterator from text read by the reader, using the cube metadata and the column
     * layout of the command.
     */
    constructor(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace, saveCommandInfo: SaveCommandInfo, reader: BufferedReader, transaction: WriteTransaction? = null) : this(olapWorkspace, cubeWorkspace, saveCommandInfo, SaveDataValuesIterators.createDataValuesIterator(cubeWorkspace.metadata, saveCommandInfo, reader), transaction)

    /**
     * A member still to be created: number is the caller's numeric code from an IntStringPair, or
     * -1 when the row gave only a name.
     */
    class MemberInfo(val number: Int, val name: String)

    /**
     * One lazily built map per cube dimension position, from caller codes or names to member
     * numbers; it is never cleared, so resolved codes stay valid for later batches.
     */
    private val numberToMemberMaps = arrayOfNulls<NumberToNumberMap>(cubeWorkspace.metadata.dimensions.count)

    /**
     * Template row holding the fixed dimension members and fixed measures; stashed rows start as
     * copies of it, and each is loaded back into it before writing.
     */
    private val baseRow: InputRow
    private val dimArray: Array<Dimension>//维度数组，不包含固定成员
    private val meaArray: Array<Measure>//度量数组
    private val measureSize: Int//因为度量数组可能额外多了固定度量，所以这里专门记下一个度量大小

    /**
     * Null unless dynamic calculation is enabled; while null, every row counts as stored.
     */
    private val storedFilter: StoredFilter?
    private val validFilter: IDimensionKeysFilter
    /**
     * With ignoreDataLock set, this filter never matches, so no row is treated as locked.
     */
    private val dataLockFilter: IDimensionKeysFilter
    /**
     * Fixed measure values as read back from baseRow after being set, kept to restore baseRow when
     * the strategy changes them.
     */
    private val fixedMeasureValues: Array<Any?>

    private val stashedRows: StashedInputRows
    /**
     * Marks stashed rows that hold at least one placeholder member number and must be patched
     * before writing.
     */
    private val rowBitSet = BitSet(batchSaveNumber)

    /**
     * One flag per fixed dimension of the command, true when its member must be created first.
     */
    private val nonExistFixedDimensionArray: BooleanArray

    /**
     * Per dimension position, the members of the current batch that do not exist yet; a
     * placeholder of -k-2 points at entry k of that list.
     */
    private val nonExistMemberInfo = arrayOfNulls<MutableList<MemberInfo>>(cubeWorkspace.metadata.dimensions.count)

    private var dimSize: Int

    init {
        val metadata = cubeWorkspace.metadata
        dimSize = saveCommandInfo.dimensions.size
        val commandFixedDimSize = saveCommandInfo.fixedDimensions.size
        val dimensions = metadata.dimensions
        val cubeDimSize = metadata.dimensions.count
        // Row columns plus fixed dimensions must match the cube's dimension count; the duplicate
        // checks further down turn this count match into an exact cover.
        if (dimSize + commandFixedDimSize != cubeDimSize) {
            throw Res.getRuntimeException(Res.saveCommandExecutorException_4, cubeDimSize)
        }
        nonExistFixedDimensionArray = BooleanArray(commandFixedDimSize) { false }
        dimArray = Array(dimSize) { dimensions[saveCommandInfo.dimensions[it]] }
        measureSize = saveCommandInfo.measures.size
        if (measureSize > 0) {
            val measures = cubeWorkspace.metadata.measures
            val fixedMeasures = saveCommandInfo.fixedMeasures ?: emptyList()
            val addedMeasure = HashSet<Measure>()
            // Command measures take indices 0 until measureSize and fixed measures follow them; a
            // measure named twice in either list throws.
            meaArray = Array(measureSize + fixedMeasures.size) {
                val measure = if (it < measureSize)
                    measures[saveCommandInfo.measures[it]]
                else
                    measures[fixedMeasures[it - measureSize].name]
                if (!addedMeasure.add(measure)) {
                    throw Res.getRuntimeException(Res.saveCommandExecutorException_10, measure.name)
                }
                measure
            }
            baseRow = InputRow(metadata, MeasureCollection(meaArray))
            // Values are set through baseRow and then read back, so fixedMeasureValues holds them
            // in the form the row stores.
            fixedMeasureValues = if (fixedMeasures.isNotEmpty()) {
                fixedMeasures.indices.forEach {
                    baseRow.setMeasureValue(measureSize + it, fixedMeasures[it].value)
                }
                Array(fixedMeasures.size) {
                    baseRow.values.getMeasureValue(measureSize + it)
                }
            } else
                emptyArray()
        } else {
            // A command without measures is rejected.
            throw Res.getRuntimeException(Res.saveCommandExecutorException_1)
        }

        // Must run before the loop below, which looks up fixed members by name and so needs them
        // to exist.
        checkFixedMembers(dimensions)
        val addedDimension = HashSet<Dimension>()
        val filterBuilder = AggShieldRuleFilterBuilder(cubeWorkspace.metadata)
        saveCommandInfo.fixedDimensions.forEach {
            val dimension = dimensions[it.name]
            val memberIndex = dimension.members.nameToIndex(it.value)
            if (!addedDimension.add(dimension)) {
                throw Res.getRuntimeException(Res.saveCommandExecutorException_2, it.name)
            }
            // Only members below the simple-member range are given to the filter builder.
            if (memberIndex < MemberCollection.START_SIMPLE_MEMBER_POSITION) {
                filterBuilder.scanForSave(dimension, dimension.members[memberIndex])
            }
            baseRow.setDimensionValue(it.name, it.value)
        }
        saveCommandInfo.dimensions.forEach {
            if (!addedDimension.add(dimensions[it])) {
                throw Res.getRuntimeException(Res.saveCommandExecutorException_3, it)
            }
        }

        stashedRows = StashedInputRows(InputRow.copyFrom(baseRow))
        // The stored filter is built from the fixed members scanned above.
        storedFilter = if (dynamicCalcEnabled) filterBuilder.storedFilter else null
        validFilter = cubeWorkspace.metadata.validDataRules.validFilter
        dataLockFilter = if (saveCommandInfo.ignoreDataLock) {
            AlwaysFalseDimensionKeysFilter
        } else {
            cubeWorkspace.metadata.cubeDataLockScopes.dimensionKeysFilter
        }

    }

    /**
     * Only dimensions that both support and auto-create simple members are checked; a fixed member
     * needs creating when it has no number or its number is at or past that dimension's flush
     * index.
     */
    private fun checkFixedMembers(dimensions: DimensionCollection) {
        saveCommandInfo.fixedDimensions.forEachIndexed { fixDimIndex, fixedDimensionItem ->
            val dimension = dimensions[fixedDimensionItem.name]
            if (dimension.isSupportSimpleMember && dimension.autoCreateSimpleMember) {
                val memberPos = getMemberIndex(dimension, fixedDimensionItem.value)
                val firstMemberIndex = getSimpleMemberFlushMemberIndex(dimension)
                if (memberPos < 0 || memberPos >= firstMemberIndex) {
                    nonExistFixedDimensionArray[fixDimIndex] = true
                }
            }
        }
        if (nonExistFixedDimensionArray.any { it }) {
            createFixedMembers()
        }
    }

    /**
     * All missing fixed members are created in one extend-metadata transaction, committed at the
     * end, or rolled back and rethrown on the first failure.
     */
    private fun createFixedMembers() {
        val emt = transaction?.let { ExtendMetadataTransaction(-1, cubeWorkspace, it.master) }
        try {
            nonExistFixedDimensionArray.forEachIndexed { index, nonExist ->
                if (nonExist) {
                    val fixDimInfo = saveCommandInfo.fixedDimensions[index]
                    val createMembers = Array(1) { fixDimInfo.value }
                    createMember(fixDimInfo.name, createMembers, emt)
                }
            }
            emt?.commit()
        } catch (e: Exception) {
            emt?.rollback()
            throw e
        }
    }

    /**
     * Sends one create command for simple members, owned by the name cube.dimension; the names are
     * passed as a copy of the array.
     */
    private fun createMember(dimName: String, members: Array<String>, emt: ITransaction? = null) {
        val mci = MetadataCommandInfo()
        mci.action = CommandTypes.create
        mci.metadataType = MetadataTypes.SimpleMember
        mci.ownerUniqueName = cubeWorkspace.metadata.name + '.' + dimName
        mci.addSimpleMembers(*members.copyOf())
        val mce = MetadataCommandExecutor(mci, olapWorkspace, cubeWorkspace.metadata.name, emt)
        mce.execute()
    }

    /**
     * A fixed number is returned as found. When there is none and the dimension cannot auto-create
     * simple members, the member is looked up by name and its position returned; otherwise the
     * negative result stands and means the member is missing.
     */
    private fun getMemberIndex(dimension: Dimension, memberName: String): Int {
        val fixedIndex = dimension.members.tryGetFixedNumber(memberName)
        return if (fixedIndex < 0 && (!dimension.isSupportSimpleMember || !dimension.autoCreateSimpleMember)) {
            dimension.members[memberName].position
        } else {
            fixedIndex
        }
    }

    /**
     * The map's fallback resolves names through getMemberIndex, so once members are created the
     * same map finds them.
     */
    private fun getNumberToMemberMap(dimIndex: Int): NumberToNumberMap {
        return numberToMemberMaps[dimIndex] ?: NumberToNumberMap { memberName: String ->
            val dim = cubeWorkspace.metadata.dimensions[dimIndex]
            getMemberIndex(dim, memberName)
        }.also { numberToMemberMaps[dimIndex] = it }
    }

    /**
     * Member numbers at or above this index are treated as not yet usable and lead to creation.
     */
    private fun getSimpleMemberFlushMemberIndex(dim: Dimension): Int {
        return cubeWorkspace.metadata.simpleMemberFlushIndexArray[dim.position]
    }

    fun write() {
        StandardCommandStatistics.reportTimeState(CommandStatisticsItem.writing)
        val isFixedMeasureChanged = BoxedBoolean()
        // The increment flag picks the strategy; both strategies share isFixedMeasureChanged,
        // which the flush reads to restore the fixed measures in baseRow.
        val strategy = ReadonlyStrategy.withReadonlyStrategy(if (saveCommandInfo.isIncrement) {
            SaveIncrementStrategy(baseRow, measureSize, meaArray, isFixedMeasureChanged)
        } else {
            SaveStrategy(baseRow, measureSize, meaArray, isFixedMeasureChanged)
        }, baseRow, cubeWorkspace.metadata, meaArray, measureSize)
        cubeWorkspace.createWriter(strategy, transaction).use { writer ->
            try {
                val token = CancellableToken.continueToken
                while (dataValuesList.hasNext()) {
                    val dataValues = dataValuesList.next()
                    // Cancellation is checked after taking the next row, which is then dropped;
                    // rows already stashed are still flushed below.
                    if (!token.canContinue()) {
                        break
                    }
                    // Example: with 2 measures and 3 row dimensions, every array must hold exactly
                    // 5 values.
                    if (dimArray.size + measureSize != dataValues.size) {
                        throw Res.getRuntimeException(Res.saveCommandExecutorException_5, dimArray.size, measureSize, dataValues.size)
                    }
                    // The flush runs before a new row is built, so a batch never exceeds
                    // batchSaveNumber rows. The pending lists, stash and marks are cleared
                    // together because placeholders index into those lists.
                    if (stashedRows.count >= batchSaveNumber) {
                        write(writer, isFixedMeasureChanged)
                        nonExistMemberInfo.forEach { it?.clear() }
                        stashedRows.reset()
                        rowBitSet.clear()
                    }
                    // Rows marked below use stashedRows.count - 1 as the index of this new row.
                    val row = stashedRows.buildInputRow()
                    dimArray.forEachIndexed { index, dim ->
                        val firstSimpleMemberPosition = getSimpleMemberFlushMemberIndex(dim)
                        val dataValue = dataValues[measureSize + index]
                        when (dataValue) {
                            is Int -> {
                                val memberNumber = getNumberToMemberMap(dim.position).map(dataValue)
                                // -1 is rejected; any other negative value is a placeholder that
                                // an IntStringPair row stored for this code, so the row is marked
                                // for patching.
                                require(memberNumber != -1)
                                if (memberNumber < 0) {
                                    rowBitSet.set(stashedRows.count - 1)
                                }
                                row.setDimensionValue(dim.position, memberNumber)
                            }
                            is IntStringPair -> {
                                val map = getNumberToMemberMap(dim.position)
                                var memberNumber = map.map(dataValue.number, dataValue.value)
                                // A member that is unknown, or at or past the flush index, gets
                                // the next placeholder for its dimension: first -2, then -3. The
                                // placeholder is stored under the code, so later Int or pair rows
                                // with that code reuse it.
                                if (memberNumber < 0 || memberNumber >= firstSimpleMemberPosition) {
                                    val list = nonExistMemberInfo[dim.position] ?: ArrayList<MemberInfo>().also { nonExistMemberInfo[dim.position] = it }
                                    memberNumber = -list.size - 2
                                    list.add(MemberInfo(dataValue.number, dataValue.value))
                                    map[dataValue.number] = memberNumber
                                    rowBitSet.set(stashedRows.count - 1)
                                }
                                row.setDimensionValue(dim.position, memberNumber)
                            }
                            is String -> {
                                val map = getNumberToMemberMap(dim.position)
                                var memberNumber = map.map(dataValue)
                                // Names also get a placeholder, but it is not stored in the map,
                                // so each such row adds its own pending entry.
                                if (memberNumber < 0 || memberNumber >= firstSimpleMemberPosition) {
                                    val list = nonExistMemberInfo[dim.position] ?: ArrayList<MemberInfo>().also { nonExistMemberInfo[dim.position] = it }
                                    memberNumber = -list.size - 2
                                    list.add(MemberInfo(-1, dataValue))
                                    rowBitSet.set(stashedRows.count - 1)
                                }
                                row.setDimensionValue(dim.position, memberNumber)
                            }
                            is Member -> {
                                row.setDimensionValue(dim, dataValue)
                            }
                            else -> {
                                throw NotSupportedException()
                            }
                        }
                    }
                    // Measures sit at the front of the row array.
                    for (i in 0 until measureSize) {
                        val value = dataValues[i]
                        row.setMeasureValue(i, value)
                    }
                }
                // Flushes the last partial batch, including after cancellation.
                if (stashedRows.count > 0) {
                    write(writer, isFixedMeasureChanged)
                    nonExistMemberInfo.forEach { it?.clear() }
                    stashedRows.reset()
                    rowBitSet.clear()
                }
            } finally {
                // The writer is forced even when reading a row or flushing a batch throws.
                ParallelTaskManager.begin().use { writer.force() }
            }
        }
        StandardCommandStatistics.reportTimeState(CommandStatisticsItem.finishing)
    }

    /**
     * Creates all pending members of the batch with one command per dimension, inside one
     * extend-metadata transaction that is committed, or rolled back and rethrown on failure.
     */
    private fun processMemberCreation() {
        if (nonExistMemberInfo.all { it == null || it.isEmpty() }) {
            return
        }
        val emt = transaction?.let { ExtendMetadataTransaction(-1, cubeWorkspace, it.master) }
        try {
            nonExistMemberInfo.forEachIndexed { index, infos ->
                if (infos != null && infos.isNotEmpty()) {
                    val newMembers = infos.map { it.name }.toTypedArray()
                    val dimension = cubeWorkspace.metadata.dimensions[index]
                    createMember(dimension.name, newMembers, emt)
                }
            }
            emt?.commit()
        } catch (e: Exception) {
            emt?.rollback()
            throw e
        }
    }

    /**
     * The order matters: members are created first, then pair codes in the maps are pointed at the
     * new indexes, then marked rows are patched, and only then are rows filtered and written.
     */
    private fun write(writer: IInputRowWriter, isFixedMeasureChanged: BoxedBoolean) {
        processMemberCreation()
        nonExistMemberInfo.forEachIndexed { index, infos ->
            if (infos != null && infos.isNotEmpty()) {
                val map = getNumberToMemberMap(index)
                val dimension = cubeWorkspace.metadata.dimensions[index]
                infos.forEach { info ->
                    val memberIndex = dimension.members.nameToIndex(info.name)
                    // Every pending member must exist once creation is done.
                    require(memberIndex >= 0)
                    if (info.number != -1) {
                        map[info.number] = memberIndex
                    }
                }
            }
        }

        //填补保存过程中无法一次性拿到的数字成员编号
        var rowIndex0 = rowBitSet.nextSetBit(0)
        while (rowIndex0 >= 0) {
            val row0 = stashedRows.getInputRow(rowIndex0)
            val dimCount = row0.keys.count
            for (i in 0 until dimCount) {
                var memberNumber = row0.keys[i]
                if (memberNumber < 0) {
                    // Decodes a placeholder into its entry in that dimension's pending list: -2
                    // gives 0, -3 gives 1.
                    val dimIndex = -(memberNumber + 2)
                    require(dimIndex >= 0)
                    val infos = nonExistMemberInfo[i]
                    require(infos != null && infos.size > dimIndex)
                    val info = infos[dimIndex]
                    // Name-only entries resolve through the map's name fallback; numbered entries
                    // resolve through the code that was just set to the real index.
                    memberNumber = if (info.number == -1) {
                        getNumberToMemberMap(i).map(info.name)
                    } else {
                        getNumberToMemberMap(i).map(info.number)
                    }
                    row0.setDimensionValue(i, memberNumber)
                }
            }
            rowIndex0 = rowBitSet.nextSetBit(rowIndex0 + 1)
        }

        for (index0 in 0 until stashedRows.count) {
            val row = stashedRows.getInputRow(index0)
            // Each stashed row is copied into baseRow, so the writer always receives the same row
            // object.
            baseRow.resetBy(row)
            if (allowWrite(baseRow)) {
                writer.addOrUpdate(baseRow)
                // When the strategy has changed the fixed measures in baseRow, the saved values
                // are put back before the next row.
                if (isFixedMeasureChanged.value) {
                    fixedMeasureValues.indices.forEach {
                        baseRow.directSetMeasureValue(measureSize + it, fixedMeasureValues[it])
                    }
                    isFixedMeasureChanged.value = false
                }
            }
        }
    }

    private fun allowWrite(row: InputRow): Boolean {
        // Uses the non-short-circuit and, so all three checks run and any disallow flag can throw
        // even when an earlier check already rejected the row.
        return isStored(row) and isValid(row) and isUnLock(row)
    }

    private fun isUnLock(row: InputRow): Boolean {
        // A locked row is skipped, or throws when disallowLockData is set.
        val isLock = dataLockFilter.match(row.keys)
        if (isLock && saveCommandInfo.disallowLockData) {
            throw Res.getRuntimeException(Res.saveCommandExecutorException_11, row)
        }
        return !isLock
    }

    private fun isStored(row: InputRow): Boolean {
        // A missing stored filter counts as a match; a dynamic row is skipped, or throws when
        // disallowDynamicData is set.
        val storedMatch = storedFilter?.match(row.keys) ?: true
        if (!storedMatch && saveCommandInfo.disallowDynamicData) {
            throw Res.getRuntimeException(Res.saveCommandExecutorException_8, row)
        }
        return storedMatch
    }

    private fun isValid(row: InputRow): Boolean {
        // The identity check skips matching when the always-true filter is in use.
        val validFilterMatch = (validFilter === AlwaysTrueDimensionKeysFilter || validFilter.match(row.keys))
        if (!validFilterMatch && saveCommandInfo.disallowInvalidData) {
            throw Res.getRuntimeException(Res.saveCommandExecutorException_9, row)
        }
        return validFilterMatch
    }

    companion object {
        /**
         * Read from configuration on every access, so the batch size can differ between batches.
         */
        private val batchSaveNumber: Int
            get() = OlapConfigItems.batchSaveNumberItem.value
    }
}
