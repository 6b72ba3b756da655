/*
 * Compacts one 65536-row segment of unzipped dimension keys at a time into per-dimension storage.
 * The constructor builds, for each dimension position, a run-length key list and a bitmap index
 * writer, and keeps both for the object's lifetime. zip(arrayPool, splitCount) transposes the
 * segment into one column per dimension. It passes each column to the four-argument overload,
 * which appends it to that dimension's list and bitmap writer. Successive calls therefore extend
 * the same lists and writers, one segment after another.
 */
package kd.bos.olapServer2.storages.gc

import kd.bos.olapServer2.collections.IntMaps
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.IMinMutableBitmap
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MainDataSegmentInfoV2
import kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3.MutableRunLengthListInt
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.LongMapKeyConverter
import kd.bos.olapServer2.metadata.dependencies.DirectedAcyclicDiagram
import kd.bos.olapServer2.storages.CubeDataStorage
import kd.bos.olapServer2.storages.bitmapIndexes.DimensionBitmapIndexesWriter
import kd.bos.olapServer2.storages.bitmapIndexes.DynamicIntRange
import kd.bos.olapServer2.storages.bitmapIndexes.FixedIntRange
import kd.bos.olapServer2.storages.bitmapIndexes.IntRangeFoldIn
import kd.bos.olapServer2.storages.bitmapIndexes.WriterArrayPool

class ZipInputRowList(
        private val cube: Cube,
        private val dataStorage: CubeDataStorage
) {
    private val rkLists: Array<MutableRunLengthListInt<MainDataSegmentInfoV2>>
    private val bitmapWriters: Array<DimensionBitmapIndexesWriter>

    init {
        val dimensions = cube.dimensions
        rkLists = Array(
                dimensions.count,
                { dataStorage.createZipMutableListInt(dimensions.get(it)) })
        bitmapWriters = Array(
                dimensions.count,
                {
                    val dimension = dimensions.get(it)
                    val members = dimension.members
                    val dimensionPosition = dimension.position
                    // The dependency graph starts with no edges and is sized by the highest member
                    // position in use.
                    var dag = DirectedAcyclicDiagram(
                            emptyList<Pair<Member, Iterable<Member>>>(), members.nextUnusedPosition - 1) {
                        it.position
                    }
                    // The factory below captures this per-dimension cache of bitmaps by member
                    // position. Each member's bitmap is therefore created once and reused for
                    // every later segment.
                    val bitmaps = IntMaps.create<IMinMutableBitmap>(65536)
                    val memberRanges: IntRangeFoldIn
                    // Positions 0 up to nextUnusedPosition always form a fixed range. Dimensions
                    // with simple members add a range from START_SIMPLE_MEMBER_POSITION, and a
                    // lambda reads its end from the dimension's current
                    // simpleMemberNextUnusedPosition.
                    if (!dimension.isSupportSimpleMember) {
                        memberRanges = IntRangeFoldIn(
                                FixedIntRange(0, dimension.members.nextUnusedPosition)
                        )
                    } else {
                        memberRanges = IntRangeFoldIn(
                                FixedIntRange(0, dimension.members.nextUnusedPosition),
                                DynamicIntRange(
                                        MemberCollection.START_SIMPLE_MEMBER_POSITION,
                                        { dimension.members.simpleMemberNextUnusedPosition }
                                )
                        )
                    }
                    DimensionBitmapIndexesWriter(memberRanges, dag,
                            { dataStorage.createMutableUnBitmapList(dimension) },
                            {
                                var bitmap = bitmaps[it]
                                if (bitmap === null) {
                                    // The storage key combines the dimension position with the
                                    // member position.
                                    bitmap = dataStorage.createMutableBitmap(
                                            LongMapKeyConverter.indexKeyToLong(dimensionPosition, it))
                                    bitmaps.addOrUpdate(it, bitmap)
                                }
                                bitmap
                            }
                    )
                }
        )
    }

    fun zip(arrayPool: WriterArrayPool, splitCount: Long) {
        var dimensionCount = cube.dimensions.count
        // Receives splitCount + 65536, the end of the segment being zipped.
        var unzipList = dataStorage.createUnzipMutableListDimensionKeys(
                splitCount + 65536)
        var segmentCellSet = arrayPool.createSegmentCellSetCache(dimensionCount)
        segmentCellSet.fill(unzipList, splitCount)

        for (i in 0 until dimensionCount) {
            var dimensionIntArray = segmentCellSet.getIntArray(i)
            zip(arrayPool, i, dimensionIntArray, splitCount)
        }
        // The argument is the zipped segment's index; for example, splitCount 131072 gives 2.
        unzipList.release(splitCount / 65536)
    }

    fun zip(arrayPool: WriterArrayPool, dimensionPosition: Int, dimensionIntArray: IntArray, startIndex: Long) {
        //rk
        var rkList = rkLists[dimensionPosition]
        rkList.add(dimensionIntArray)
        rkList.flush()

        //bitmap
        var bitmapWriter = bitmapWriters[dimensionPosition]
        bitmapWriter.add(startIndex, dimensionIntArray, arrayPool)
    }
}
