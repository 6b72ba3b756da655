/*
 * Keeps a mutable set of points over a subset of cube dimensions, storing each point as one Int
 * index in a bitmap. Keys arrive as member arrays or comma-separated names, become fixed numbers
 * placed at each dimension's cube position, and are linearised by a converter built in the
 * constructor. Iteration and test use that same mapping in reverse or directly. save groups points
 * that differ only in the dimension with the most distinct members and packs their member xIds
 * into ints. read rebuilds points through a temporary xId-to-fixed-number map that exists only
 * while it runs. TD and TM must be DimensionBuilder/MemberBuilder or Dimension/Member, and this is
 * checked at runtime.
 */
package kd.bos.olapServer2.metadata

import java.math.BigInteger
import java.util.function.Predicate

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.ILongConverter
import kd.bos.olapServer2.collections.IntHashMap
import kd.bos.olapServer2.collections.IntHashSet
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.LongConverter
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.IntArrayByteBuffer
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.tools.Res

/**
 * dimensions lists the scope's dimensions in key order. dimensionCount is the cube's total
 * dimension count and sizes every row key, which is indexed by cube position.
 */
class MutableDiscretePointScope<TD, TM>(internal val dimensions: Array<TD>, private val dimensionCount: Int, scopeName: String) : Iterable<Array<TM>>, Predicate<IDimensionKeys> {

    private val discretePointBitMap = DiscretePointBitMap()
    /**
     * Maps a cube position to its index in dimensions, or to -1 when that position is outside the
     * scope.
     */
    private val dimensionsMappingIndex = IntArray(dimensionCount) { -1 }
    private val longConverter : ILongConverter<IntArray>
    /**
     * Non-null only between initXIdMap and clearXIdMap inside read, and addPoint requires it.
     */
    private var xIdMap: IntHashMap<Int>? = null

    init {
        kotlin.run {
            dimensions.forEachIndexed { index, dim ->
                dimensionsMappingIndex[getPosition(dim)] = index
            }
        }
        // Scope positions get bounds from 0 to the dimension's highest member position, while
        // other positions get intArrayOf(0).
        val dimensionInfo = Array(dimensionCount) {
            val dimIndex = dimensionsMappingIndex[it]
            if(dimIndex != -1)intArrayOf(0, getMemberMaxPosition(dimensions[dimIndex])) else intArrayOf(0)
        }
        val converter = LongConverter(dimensionInfo)
        // Every point index is narrowed with toInt() for the bitmap, so a key space past
        // Int.MAX_VALUE is refused here rather than wrapping later.
        if(converter.maxValue > BigInteger.valueOf(Int.MAX_VALUE.toLong())){
            throw Res.getRuntimeException(Res.discretePointScopeException_1, scopeName)
        }
        longConverter = converter.createSimdVersion()
    }

    /**
     * Names are comma-separated in dimensions order, such as "A1,B2" for two dimensions, and a
     * count mismatch fails the require.
     */
    fun put(key: String){
        put(stringToRowKey(key))
    }

    /**
     * Kotlin cannot allocate Array<TM> for a non-reified TM, so the concrete MemberBuilder or
     * Member array is chosen from the first dimension's type and then cast.
     */
    private fun createMemberArray(size: Int, init: (Int) -> TM) : Array<TM> {
        val first = dimensions[0]
        return when (first){
            is DimensionBuilder -> Array(size) { init(it) as MemberBuilder }
            is Dimension -> Array(size) { init(it) as Member }
            else->throw NotSupportedException()
        } as Array<TM>
    }

    private fun stringToRowKey(key: String) : Array<TM> {
        val members = key.split(",")
        require(members.size == dimensions.size)
        return createMemberArray(dimensions.size) { index -> getStandardMemberByName(dimensions[index], members[index])  }
    }

    fun put(key: Array<TM>){
        put(rowKeyToInt(key))
    }

    private fun put(index: Int){
        discretePointBitMap.add(index)
    }

    private fun rowKeyToInt(key: Array<TM>) : Int {
        val intArray = toRowKey(key)
        return longConverter.toX(intArray).toInt()
    }

    /**
     * Fills slots by cube position, so positions outside the scope stay -1.
     */
    private fun toRowKey(key: Array<TM>) : IntArray {
        val intArray = IntArray(dimensionCount) { -1 }
        dimensions.forEachIndexed { index, dim ->
            intArray[getPosition(dim)] = getFixedNumber(key[index])
        }
        return intArray
    }

    /**
     * key is in dimensions order. Callers reuse cachedRowKey and only scope positions are
     * overwritten, so afterwards it holds the full row key that addPoint patches.
     */
    private fun fixedNumbersToBitMapIndex(key: IntArray, cachedRowKey: IntArray) : Int {
        dimensions.forEachIndexed { index, dim ->
            cachedRowKey[getPosition(dim)] = key[index]
        }
        return longConverter.toX(cachedRowKey).toInt()
    }

    /**
     * A "*" name stands for every member position of that dimension. For example, "A,*", where the
     * second dimension's highest position is 2, removes three points.
     */
    fun remove(key: String){
        val rowKey = IntArray(dimensions.size)
        // Each next() leaves the following combination in rowKey, which is then converted and
        // removed.
        val iteratorKeys = sanKeyWildcards(key, rowKey)
        val cachedRowKey = IntArray(dimensionCount) { -1L.toInt() }
        while (iteratorKeys.next()) {
            remove(fixedNumbersToBitMapIndex(rowKey, cachedRowKey))
        }
    }

    private fun sanKeyWildcards(key: String, rowKey: IntArray): IIterator {
        val members = key.split(",")
        require(members.size == dimensions.size)
        val builder = IntArraySequenceBuilder(rowKey)
        dimensions.forEachIndexed { index, dim ->
            val memberName = members[index]
            if(memberName == "*"){
                // A wildcard becomes the range from 0 to the highest position, and a named member
                // becomes a single fixed value.
                builder.setRangeValue(index, 0, getMemberMaxPosition(dim))
            }
            else{
                val member = getStandardMemberByName(dimensions[index], memberName)
                builder.setFixedValue(index, getFixedNumber(member))
            }
        }
        return builder.build()
    }

    fun remove(key: Array<TM>){
        remove(rowKeyToInt(key))
    }

    private fun remove(index: Int){
        discretePointBitMap.remove(index)
    }


    /**
     * Accepts the layout written by save and adds its points to any already held.
     */
    fun read(zipData: ByteArray) {
        read(IntArrayByteBuffer(zipData))
    }

    private fun read(zipData: IntArrayByteBuffer) {
        // An empty array adds nothing.
        if(zipData.length == 0L)return
        initXIdMap()
        var index = dimensions.size
        // The first dimensions.size ints form the mapping table, giving the dimension index for
        // each stored slot.
        val zipDimensionMappingIndex = zipData.copyOfRange(0, index)
        val rowCount = zipData.get(index++)
        repeat(rowCount) {
            val len = zipData.get(index++)
            addPoint(zipDimensionMappingIndex, zipData, index, len)
            index += len
        }
        clearXIdMap()
        // Runs once after the bulk adds rather than after each point.
        discretePointBitMap.runOptimize()
    }

    private fun clearXIdMap() {
        xIdMap = null
    }

    /**
     * Capacity is the sum of member counts. Builders map xId to fixedNumber, and dimensions map
     * xId to position.
     */
    private fun initXIdMap() {
        var size = 0
        for (dim in dimensions){
            size += getMemberMaxPosition(dim) + 1
        }
        val realXIdMap = IntHashMap<Int>(size)
        for (dim in dimensions){
            when(dim){
                is DimensionBuilder -> for(member in dim.members){
                    realXIdMap.set(member.x.id, member.fixedNumber)
                }
                is Dimension -> for(member in dim.members){
                    realXIdMap.set(member.xId, member.position)
                }
                else -> throw NotSupportedException()
            }
        }
        xIdMap = realXIdMap
    }

    /**
     * The first dimNum values of a row are one full point in stored order, and each later value is
     * another xId for the last stored slot.
     */
    private fun addPoint(zipDimensionMappingIndex: IntArray, zipData: IntArrayByteBuffer, start: Int, len: Int) {
        val dimNum = zipDimensionMappingIndex.size
        // Cube position of the most varied dimension, which is the only slot changed for the row's
        // later values.
        val lastIndex = getPosition(dimensions[zipDimensionMappingIndex.last()])
        val xIdToFixedMemberMap = xIdMap
        require(xIdToFixedMemberMap != null)
        val rowKey = IntArray(dimNum)
        repeat(dimNum) { index ->
            rowKey[index] = xIdToFixedMemberMap[zipData.get(start + index)] ?: throwNotExistXId(zipData.get(start + index))
        }
        val cachedRowKey = IntArray(dimensionCount) { -1L.toInt() }
        // The most varied dimension was stored last; move it back to its original slot
        for( index in 0 until dimNum - 1){
            // Example: with mapping [0,2,1], rowKey [a,c,b] hits index 1, moves b there and shifts
            // c right, giving [a,b,c]. If the last slot is already in its own place, nothing
            // moves.
            if(zipDimensionMappingIndex[index] == index)continue
            val lastMember = rowKey[dimNum - 1]
            for ( j in dimNum - 2 downTo index ){
                rowKey[j + 1] = rowKey[j]
            }
            rowKey[index] = lastMember
            break
        }
        // Stores the first point, which also leaves cachedRowKey fully populated for the loop
        // below.
        put(fixedNumbersToBitMapIndex(rowKey, cachedRowKey))
        // Remaining values of the row only vary the most varied dimension
        for (index in dimNum until len){
            val zipDataIndex = start + index
            cachedRowKey[lastIndex] = xIdToFixedMemberMap[zipData.get(zipDataIndex)] ?: throwNotExistXId(zipData.get(zipDataIndex))
            put(longConverter.toX(cachedRowKey).toInt())
        }
    }

    private fun throwNotExistXId(xid: Int) : Nothing {
        throw RuntimeException(String.format("member xId %s is not exist！", xid))
    }

    /**
     * Returns the mapping table and row count even when there are no points, and read accepts
     * that.
     */
    fun save() : ByteArray {
        val (zipDataMappingTable, data) = parseBitMapData()
        return buildSaveData(zipDataMappingTable, data)
    }

    // Layout: mapping table, row count, then per row its length, the shared prefix and the most varied dimension's xIds
    private fun buildSaveData(zipDataMappingTable: IntArray, data: ArrayList<IntArray>): ByteArray {
        // LinkedHashMap keeps groups in first-seen order, which follows bitmap iteration order.
        val map = LinkedHashMap<PrefixKey, ArrayList<Int>>()
        var elementCount = 0
        if (data.isNotEmpty()){
            val mostMemberIndex = zipDataMappingTable.last()
            data.forEach { xIds ->
                val key = xIds.toKey(mostMemberIndex)
                // A new group stores its prefix once. elementCount counts prefix values once per
                // group plus every most-varied value.
                map.getOrPut(key, {
                    val zipXIds = ArrayList<Int>(dimensions.size)
                    xIds.forEachIndexed { index, xId ->
                        if(index != mostMemberIndex){
                            zipXIds.add(xId)
                            elementCount++
                        }
                    }
                    zipXIds
                }).add(xIds[mostMemberIndex])
                elementCount++
            }
        }
        val rowCount = map.keys.size
        // Example: two dimensions with one group of a one-value prefix and three most-varied
        // values need (2+1+1+4)*4 = 32 bytes.
        val bytes = ByteArray((zipDataMappingTable.size + 1 + rowCount + elementCount) * Int.SIZE_BYTES)
        val zipData = IntArrayByteBuffer(bytes)
        var i =0;
        zipDataMappingTable.forEach{ zipMappingIndex -> zipData.set(i++, zipMappingIndex) }
        zipData.set(i++, rowCount)
        map.values.forEach { zipXIds ->
            zipData.set(i++, zipXIds.size)
            zipXIds.forEach { number ->
                zipData.set(i++, number)
            }
        }
        return bytes
    }

    /**
     * Equality and hash skip the most-varied slot, so rows that differ only there fall into one
     * group.
     */
    private class PrefixKey(private val key: IntArray, private val mostMemberIndex: Int){
        override fun equals(other: Any?): Boolean {
            if (other is PrefixKey && other.key.size == key.size) {
                key.indices.forEach { i ->
                    if (i != mostMemberIndex && key[i] != other.key[i]) return false
                }
                return true
            }
            return false
        }

        override fun hashCode(): Int {
            var h = 1
            key.indices.forEach { i ->
                if (i != mostMemberIndex) h = 31 * h + key[i]
            }
            return h
        }
    }

    private fun IntArray.toKey(mostMemberIndex: Int) : PrefixKey {
        return PrefixKey(this, mostMemberIndex)
    }

    /**
     * Collects every point as xIds in dimensions order, along with each dimension's set of
     * distinct xIds.
     */
    private fun parseBitMapData() : Pair<IntArray, ArrayList<IntArray>> {
        val pointDimensionSize = dimensions.size
        val dimensionMemberTable = Array(pointDimensionSize) { IntHashSet() }
        val data : ArrayList<IntArray> = arrayListOf()
        forEach { point ->
            val xIds = point.mapIndexed { index, member ->
                val xid = getXId(member)
                dimensionMemberTable[index].add(xid)
                xid
            }.toIntArray()
            data.add(xIds)
        }
        val zipDataMappingTable = getZipDataMappingTable(dimensionMemberTable)
        return Pair(zipDataMappingTable, data)
    }

    /**
     * Picks the dimension with the most distinct xIds, keeping the first on ties, and moves it to
     * the last slot. Example: sizes [2,5,3] give maxIndex 1 and table [0,2,1]. If the last
     * dimension wins, the table is the identity.
     */
    private fun getZipDataMappingTable(dimensionMemberMappingNum: Array<IntHashSet>) : IntArray{
        var maxIndex = 0
        for (i in 1 until dimensionMemberMappingNum.size){
            val compareValue = dimensionMemberMappingNum[i].size
            if(compareValue > dimensionMemberMappingNum[maxIndex].size){
                maxIndex = i
            }
        }
        return IntArray(dimensions.size) {
            when {
                it < maxIndex -> it
                it < dimensions.size - 1 -> it + 1
                else -> maxIndex
            }
        }
    }

    /**
     * Lazy: each bitmap index is decoded by toY into fixed numbers by cube position, and every
     * yielded member array is newly created.
     */
    override fun iterator(): Iterator<Array<TM>> {
        return sequence {
            val bitIterator = discretePointBitMap.iterator()
            while (bitIterator.hasNext()){
                val point = bitIterator.next().toInt()
                val rowKey = longConverter.toY(point.toLong())
                val members = createMemberArray(dimensions.size) {
                    val dim = dimensions[it]
                    val fixedNumber = rowKey[getPosition(dim)]
                    getMemberByFixedNumber(dim, fixedNumber)
                }
                yield(members)
            }
        }.iterator()
    }

    /**
     * For builders, name indexes are rebuilt before every lookup.
     */
    private fun getStandardMemberByName(dim: TD, name: String) : TM{
        return when(dim){
            is DimensionBuilder -> {
                dim.members.buildNameIndexes()
                DimensionBuilder.getStandardMember(dim, name) as TM
            }
            is Dimension -> Dimension.getStandardMember(dim, name) as TM
            else -> throw NotSupportedException()
        }
    }

    internal fun getPosition(dim: TD) : Int {
        return when(dim){
            is DimensionBuilder -> dim.position
            is Dimension-> dim.position
            else -> throw NotSupportedException()
        }
    }

    /**
     * Highest usable member position: builder member count minus one, or the dimension's next
     * unused position minus one.
     */
    private fun getMemberMaxPosition(dim: TD) : Int {
        return when(dim){
            is DimensionBuilder -> dim.members.size - 1
            is Dimension-> dim.members.nextUnusedPosition - 1
            else -> throw NotSupportedException()
        }
    }

    internal fun getMemberByFixedNumber(dim: TD, fixedNumber: Int) : TM {
        return when(dim){
            is DimensionBuilder -> dim.members.get(fixedNumber) as TM
            is Dimension-> dim.members.get(fixedNumber) as TM
            else -> throw NotSupportedException()
        }
    }

    private fun getFixedNumber(member: TM) : Int {
        return when(member) {
            is MemberBuilder -> member.fixedNumber
            is Member -> member.position
            else -> throw NotSupportedException()
        }
    }

    private fun getXId(member: TM) : Int {
        return when(member) {
            is MemberBuilder -> member.x.id
            is Member -> member.xId
            else -> throw NotSupportedException()
        }
    }

    /**
     * key.array is converted as a full row key indexed by cube position, the same layout that
     * toRowKey produces.
     */
    override fun test(key: IDimensionKeys): Boolean {
        return discretePointBitMap.test(longConverter.toX(key.array).toInt())
    }

}
