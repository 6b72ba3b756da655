/*
 * Applies metadata events to the cube's stored rows in the CubeResourcePool. bind sends each event
 * to a handler, and the handler registers its work in the event's before or core phase. Creating a
 * dimension fills the new column and the default member's bitmap in the ordered region. It then
 * rewrites the unordered-region keys with one extra dimension through AddOneDimensionKey. Dropping
 * a dimension rewrites those keys without it through DeleteOneDimensionKey, and both rewrites bump
 * pool.dataVersion. Dropping a member checks for referencing rows and then either throws or marks
 * the event.
 */
package kd.bos.olapServer2.storages

import java.io.Flushable
import java.util.BitSet
import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.common.bitCountToLongCount
import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.VirtualListMetadata
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap.MutableBitmapContainer
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinMutableListDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinMutableListLargeByteOffset
import kd.bos.olapServer2.metadata.LongMapKeyConverter
import kd.bos.olapServer2.metadata.events.CreateDimensionEvent
import kd.bos.olapServer2.metadata.events.CreateMemberEvent
import kd.bos.olapServer2.metadata.events.DropDimensionEvent
import kd.bos.olapServer2.metadata.events.DropMemberEvent
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.query.ImmutableAndBitmap2
import kd.bos.olapServer2.query.ImmutableRowValidBitmap
import kd.bos.olapServer2.query.IndexIterator
import kd.bos.olapServer2.query.ValidValueIterator
import kd.bos.olapServer2.query.inv
import kd.bos.olapServer2.tools.Res

class CubeMetadataBinding(private val pool: CubeResourcePool) {
    /**
     * CreateMemberEvent needs no data work. Any event type not listed here is ignored.
     */
    fun bind(event: MetadataEvent) {
        when (event) {
            is DropMemberEvent -> dropMemberBind(event)
            is DropDimensionEvent -> dropDimensionBind(event)
            is CreateMemberEvent -> createMemberBind()
            is CreateDimensionEvent -> createDimensionBind(event)
        }
    }


    private fun createDimensionBind(event: CreateDimensionEvent) {
        fun setAllRowToDefaultMember() {
            val defaultMemberBuilder = event.defaultMemberBuilder
            val rowCount = pool.rowCount

            // An empty cube needs no filling. When rows exist, a default member is required, and
            // require throws IllegalArgumentException without one.
            if (rowCount > 0) {
                require(defaultMemberBuilder != null)

                val splitCount = pool.splitCount
                val dataStorage = pool.dataStorage
                val sr = pool.sharedResource


                val dim = event.dimBuilder.build()
                val dimensionPosition = dim.position
                val memberPosition = dim.members[defaultMemberBuilder.name].position

                //有序区的新维度列全部填充为默认成员
                dataStorage.createZipMutableListInt(dim).run {
                    // One shared block of 65536 copies of the default member is appended
                    // splitCount / 65536 times. For example, a splitCount of 131072 gives two add
                    // calls.
                    val intArray = IntArray(65536) { memberPosition }
                    for (index in 0L until splitCount / 65536) {
                        add(intArray)
                    }
                    // Flushing happens only when the created list implements Flushable.
                    if (this is Flushable) {
                        flush()
                    }
                }

                //默认成员的位图在有序区内全部置位
                dataStorage.createMutableBitmap(LongMapKeyConverter.indexKeyToLong(dimensionPosition, memberPosition)).apply {
                    // Each update covers 256 longs, which is 16384 rows, and starts at long offset
                    // index * 256. For example, a splitCount of 32768 gives updates at offsets 0
                    // and 256, with every bit set.
                    val longArray = LongArray(256) { -1L }
                    val bitSet = BitSet.valueOf(LongArray(4) { -1L })
                    for (index in 0L until splitCount / 16384) {
                        update(index * 256, longArray, bitSet)
                    }

                    if (this is Flushable) {
                        flush()
                    }
                }

                //无序区的主键重写为增加一个维度后的主键
                val oldList = dataStorage.createUnzipMutableListDimensionKeys(rowCount)
                sr.mainUnzipKeyMetadata.validCount = 0L
                sr.mainUnzipKeyMetadata.start = pool.splitCount / 65536
                val oldDimensionCount = pool.cube.dimensions.count
                val newDimensionCount = oldDimensionCount + 1
                val factory = CubeBigContainerStorage(sr.bufferProvider)
                val keyContainer = factory.createMainUnzipKeyContainer(newDimensionCount)
                val dataContainer = factory.createMainUnzipDataContainer(newDimensionCount)
                val newList = MinMutableListDimensionKeys(
                        newDimensionCount,
                        MinMutableListLargeByteOffset(sr.mainUnzipKeyMetadata, keyContainer),
                        VirtualListMetadata(splitCount),
                        dataContainer)
                // Only the unordered rows, from splitCount up to rowCount, are rewritten, and each
                // gets the default member inserted at dimensionPosition.
                for (index in splitCount until rowCount) {
                    newList.add(AddOneDimensionKey(oldList[index], dimensionPosition, memberPosition))
                }
                newList.flush()
                // dataVersion is bumped only after the rewritten keys are flushed.
                pool.dataVersion++
            }

        }

        // Filling is deferred to the event's core phase.
        event.core {
            setAllRowToDefaultMember()
        }

    }

    /**
     * Read-only key view with one more dimension than source. Indexes below addDimension pass
     * through, the index equal to it returns addMember, and higher indexes read source one lower.
     * For example, source [5,7] with addDimension 1 and addMember 0 reads as [5,0,7].
     */
    private class AddOneDimensionKey(private val source: IDimensionKeys, private val addDimension: Int, private val addMember: Int) : IDimensionKeys {
        private var arrayCache = emptyIntArray

        override val count: Int get() = source.count + 1
        override fun get(dimensionIndex: Int): Int {
            return when {
                dimensionIndex > addDimension -> source.get(dimensionIndex - 1)
                dimensionIndex == addDimension -> addMember
                else -> source[dimensionIndex]
            }
        }

        /**
         * Every call refills and returns the same cached array when its size still matches. A
         * caller that keeps the result must copy it before the next call.
         */
        override val array: IntArray get() = run {
            if (arrayCache.size == count) {
                repeat(count) { index ->
                    arrayCache[index] = get(index)
                }
            } else {
                arrayCache = IntArray(count) { index ->
                    get(index)
                }
            }
            return arrayCache
        }
    }

    /**
     * Read-only key view that skips deleteDimension, so indexes at or above it read source one
     * higher. For example, source [5,0,7] with deleteDimension 1 reads as [5,7].
     */
    private class DeleteOneDimensionKey(private val source: IDimensionKeys, private val deleteDimension: Int) : IDimensionKeys {
        private var arrayCache = emptyIntArray

        override val count: Int get() = source.count - 1
        override fun get(dimensionIndex: Int): Int {
            return when {
                dimensionIndex >= deleteDimension -> source.get(dimensionIndex + 1)
                else -> source[dimensionIndex]
            }
        }

        override val array: IntArray get() = run {
            if (arrayCache.size == count) {
                repeat(count) { index ->
                    arrayCache[index] = get(index)
                }
            } else {
                arrayCache = IntArray(count) { index ->
                    get(index)
                }
            }
            return arrayCache
        }
    }

    /**
     * rowCount and splitCount are captured when the handler is bound, not when the phases later
     * run.
     */
    private fun dropDimensionBind(event: DropDimensionEvent) {
        val rowCount = pool.rowCount
        val splitCount = pool.splitCount
        event.before {
            // The scan stops at the first non-zero member value and sets onlyDefaultMember to
            // false. If every value is 0, the flag is left untouched.
            if (pool.rowCount == 0L) return@before
            //判断表中数据是否都是0号成员
            val dataStorage = pool.dataStorage
            val list = dataStorage.createImmutableListInt(event.dimension, splitCount, rowCount)
            for (index in 0L until list.count) {
                if (list[index] != 0) {
                    event.onlyDefaultMember = false
                    return@before
                }
            }
        }

        fun rebuild() {
            // Nothing is rewritten when the event is marked isRebuild or the cube has no rows.
            if (event.isRebuild || pool.rowCount == 0L) return
            val dataStorage = pool.dataStorage
            val sr = pool.sharedResource


            val oldList = dataStorage.createUnzipMutableListDimensionKeys(rowCount)
            sr.mainUnzipKeyMetadata.validCount = 0L
            sr.mainUnzipKeyMetadata.start = pool.splitCount / 65536
            // The new key width is the current dimension count minus the dropped one.
            var deleteDimensionCount = pool.cube.dimensions.count - 1
            val factory = CubeBigContainerStorage(sr.bufferProvider)
            val keyContainer = factory.createMainUnzipKeyContainer(deleteDimensionCount)
            val dataContainer = factory.createMainUnzipDataContainer(deleteDimensionCount)
            val newList = MinMutableListDimensionKeys(
                    deleteDimensionCount,
                    MinMutableListLargeByteOffset(sr.mainUnzipKeyMetadata, keyContainer),
                    VirtualListMetadata(splitCount),
                    dataContainer)
            for (index in splitCount until rowCount) {
                // Each unordered row's key is copied with the dropped dimension's position
                // removed.
                newList.add(DeleteOneDimensionKey(oldList[index], event.dimension.position))
            }
            newList.flush()
            pool.dataVersion++
        }


        // The rewrite runs in the core phase, after the before-phase scan.
        event.core {
            rebuild()
        }
    }

    private fun createMemberBind() {

    }

    private fun dropMemberBind(event: DropMemberEvent) {
        val splitCount = pool.splitCount
        val rowCount = pool.rowCount

        fun analysisDataStorage() {
            val dimension = event.dimension
            val members = event.dropMembers
            // queryBitmap marks the rows that hold any of the dropped members, within the
            // splitCount and rowCount bounds.
            val queryBitmap = pool.dataStorage.createQueryBitmap(dimension, members, splitCount, rowCount)
            val rowValidBitmap = pool.dataStorage.rowValidBitmaps.createQueryMutableBitmap(MutableBitmapContainer.ROW_VALID_UUID)

            // If a valid row references a dropped member, the drop fails with
            // memberMetadataCommandException_3 only when allowDropMemberWhenRowReferenced is
            // false. Otherwise the event is only marked as having a reference.
            if (memberHasReference(rowCount, queryBitmap, rowValidBitmap, event)) {
                if (event.allowDropMemberWhenRowReferenced == false) {
                    throw Res.getRuntimeException(Res.memberMetadataCommandException_3,
                            dimension.name,
                            members.joinToString { it.name }
                    )
                } else {
                    event.markHasReference()
                }
            }
        }

        // Partition dimensions get no reference check registered.
        if (event.isPartitionDimension == false) {
            event.before {
                analysisDataStorage()
            }
        }
    }

    companion object {
        /**
         * When queryBitmap has no bit set from 0 on, it returns false and leaves the event
         * unmarked. Otherwise it calls markRequiredDropMemberBitmap even if it later returns
         * false. It then ANDs queryBitmap with an ImmutableRowValidBitmap over rowCount built from
         * the inverse of rowValidBitmap. Next it walks longs 0 to bitCountToLongCount(rowCount) of
         * the query bitmap's index scanner and returns true on the first value the iterator
         * yields.
         */
        fun memberHasReference(rowCount: Long, queryBitmap: IQueryBitmap, rowValidBitmap: IQueryBitmap, event: DropMemberEvent): Boolean {

            if (queryBitmap.afterValueIsZero(0L) == false) {
                event.markRequiredDropMemberBitmap()
                val resultBitmap = ImmutableAndBitmap2(queryBitmap,
                        ImmutableRowValidBitmap(rowCount, rowValidBitmap.inv()))
                val indexScanner =
                        queryBitmap.indexScanner
                val indexRange =
                        IndexIterator(indexScanner, 0L, bitCountToLongCount(rowCount))
                val validValueItr =
                        ValidValueIterator(resultBitmap, indexRange)
                if (validValueItr.next()) {
                    return true
                }
            }
            return false
        }
    }
}
