/*
 * Builds the storage objects of one cube over the memory-mapped containers held by the shared
 * resource: the hash map and lists of dimension keys per row, measure value lists, member bitmaps
 * and query bitmaps. Rows are split at splitCount: when it is positive, rows before it sit in
 * per-dimension run-length ("zip") lists and the rest in a row-wise "unzip" list, and most
 * factories build a split view over both parts. Query bitmaps join stored per-member bitmaps with
 * virtual bitmaps that scan the zipped key lists. Sparse measure lists are created lazily on first
 * use and cached in an array shared with the values list.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.collections.CombinedImmutableListDimensionKeys
import kd.bos.olapServer2.collections.EmptyImmutableSparseList
import kd.bos.olapServer2.collections.HashMapEntry
import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.collections.IImmutableListBoolean
import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.collections.IImmutableSparseList
import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.collections.IMutableCanSetListLong
import kd.bos.olapServer2.collections.IMutableIndexMap
import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.collections.IMutableListBoolean
import kd.bos.olapServer2.collections.IMutableListHashMapEntry
import kd.bos.olapServer2.collections.IMutableSparseList
import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.collections.ImmutableDifferenceListAny
import kd.bos.olapServer2.collections.ImmutableListFromDense
import kd.bos.olapServer2.collections.ImmutableListFromSparse
import kd.bos.olapServer2.collections.ImmutableSparseListFromDense
import kd.bos.olapServer2.collections.MeasureValuesList
import kd.bos.olapServer2.collections.MutableDifferenceSparseList
import kd.bos.olapServer2.collections.MutableSparseListFromDense
import kd.bos.olapServer2.collections.NumberSetFilter
import kd.bos.olapServer2.collections.SplitImmutableListInt
import kd.bos.olapServer2.collections.SplitIndexScanner
import kd.bos.olapServer2.collections.SplitMutableList
import kd.bos.olapServer2.collections.SplitQueryBitmap
import kd.bos.olapServer2.common.DefaultEqualityComparer
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.ListMetadata
import kd.bos.olapServer2.memoryMappedFiles.MutableArrayLong
import kd.bos.olapServer2.memoryMappedFiles.MutableCanSetListLong
import kd.bos.olapServer2.memoryMappedFiles.MutableListEntry
import kd.bos.olapServer2.memoryMappedFiles.VirtualListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ContainerByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.CubeMainMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.DataVersionMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.ICubeMainMetadata
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.IMinMutableBitmap
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.MinMutableBitmap
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.MinQueryBitmap
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.MutableListUnBitmapSegmentInfo
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.UnBitmapIndexScanner
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.VirtualQueryBitmap
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap.MutableBitmapContainer
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.EmptyImmutableListMainDataSegmentInfoV2
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.IImmutableListMainDataSegmentInfoV2
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.ImmutableListMainDataSegmentInfoV2
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.ImmutableStandardListInt
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.IndexScannerByMainDataSegmentInfoV2
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MainDataSegmentInfoV2
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinImmutableListLargeByteOffset
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinMutableListDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinMutableListLargeByteOffset
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MutableListMainDataSegmentInfoV2
import kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3.ImmutableRunLengthListInt
import kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3.MutableRunLengthListInt
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.OlapDataFormats
import kd.bos.olapServer2.query.AndIndexScanner
import kd.bos.olapServer2.query.EmptyQueryBitmap
import kd.bos.olapServer2.query.FixedImmutableList
import kd.bos.olapServer2.query.OrQueryBitmap

class CubeDataStorage(
    private val cube: Cube,
    private val sharedRes: CubeBigContainerResource
) {
    companion object {
        const val outerMeasureSegmentSize: Long = 4L * 1024
    }

    /**
     * Built on first access and then reused. It combines the row-valid metadata with its key and
     * data containers from the shared resource.
     */
    val rowValidBitmaps: MutableBitmapContainer by lazy {
        return@lazy MutableBitmapContainer(
            this.sharedRes.rowValidBitmapMetadata,
            this.sharedRes.rowValidKeyContainer,
            this.sharedRes.rowValidDataContainer
        )
    }

    /**
     * Reads splitCount and rowCount once from the main metadata, so the key map and the values
     * list are sized from the same row count.
     */
    fun createInputRowList(
        changeVersionManager: ChangeVersionManager,
        cubeMainMetadata: ICubeMainMetadata,
        dataVersionMetadata: DataVersionMetadata
    ): InputRowList {
        val splitCount = cubeMainMetadata.splitCount
        val rowCount = cubeMainMetadata.rowCount
        return InputRowList(
            createDimensionKeysMap(splitCount, rowCount),
            createValuesList(rowCount),
            changeVersionManager,
            splitCount,
            cubeMainMetadata,
            dataVersionMetadata
        )
    }

    /**
     * Hash index from a row's dimension keys to its row number. Buckets and entries keep their
     * metadata in the control head buffer and their data in the shared containers. Keys are the
     * split or unzip key list from createKeys.
     */
    fun createDimensionKeysMap(splitCount: Long, rowCount: Long): IMutableIndexMap<IDimensionKeys> {
        return DimensionKeysIndexMap(
            buckets = this.createBuckets(),
            entries = this.createEntries(),
            keys = this.createKeys(splitCount, rowCount),
            equalityComparer = DefaultEqualityComparer
        )
    }

    /**
     * The bucket array's length and layout come from the dataBucketFields area of the control head
     * buffer, not from a value passed in here.
     */
    private fun createBuckets(): IMutableArrayLong {
        val metadata = ArrayMetadata(
            this.sharedRes.controlHeadBuffer,
            CubeMainMetadata.cubeControlItems.dataBucketFields
        )
        return MutableArrayLong(metadata, this.sharedRes.bucketsContainer)
    }


    /**
     * The entry list keeps its count in the dataEntryFields area of the same control head buffer
     * that holds the bucket fields.
     */
    private fun createEntries(): IMutableListHashMapEntry<HashMapEntry> {
        val metadata = ListMetadata(
            this.sharedRes.controlHeadBuffer,
            CubeMainMetadata.cubeControlItems.dataEntryFields
        )
        return MutableListEntry(metadata, this.sharedRes.entitiesContainer)
    }

    /**
     * With splitCount 0 the unzip list holds every row. With a positive splitCount, a read-only
     * combined view of one run-length list per dimension covers the zipped rows, and
     * SplitMutableList puts the mutable unzip list after it.
     */
    private fun createKeys(splitCount: Long, rowCount: Long): IMutableList<IDimensionKeys> {
        val unzipListIntArray = this.createUnzipMutableListDimensionKeys(rowCount)
        if (splitCount > 0) {
            // Every dimension must already have zipped segment metadata, because
            // createZipImmutableListInt fails its require checks otherwise.
            val zipListIntArray = CombinedImmutableListDimensionKeys(
                Array(this.cube.dimensions.count) { this.createZipImmutableListInt(this.cube.dimensions[it], splitCount) }
            )
            return SplitMutableList(zipListIntArray, unzipListIntArray)
        } else {
            return unzipListIntArray
        }
    }

    /**
     * Holds every dimension's key for each row. Its count is fixed by
     * VirtualListMetadata(rowCount) rather than stored in the container, and segmentIndexes hold
     * byte offsets into the unzip data container.
     */
    fun createUnzipMutableListDimensionKeys(rowCount: Long): MinMutableListDimensionKeys {
        return MinMutableListDimensionKeys(
            dimensionCount = this.cube.dimensions.count,
            segmentIndexes = MinMutableListLargeByteOffset(
                this.sharedRes.mainUnzipKeyMetadata,
                this.sharedRes.mainUnzipKeyContainer
            ),
            metadata = VirtualListMetadata(rowCount),
            container = this.sharedRes.mainUnzipDataContainer
        )
    }

    /**
     * Read-only view of a single dimension's column in the unzip data. It is selected by
     * dimension.position out of sharedRes.dimensionCount keys per row, over rowCount rows.
     */
    private fun createUnzipImmutableListInt(dimension: Dimension, rowCount: Long): IImmutableListInt {
        return ImmutableStandardListInt(
            MinImmutableListLargeByteOffset(
                this.sharedRes.mainUnzipKeyMetadata,
                this.sharedRes.mainUnzipKeyContainer
            ),
            this.sharedRes.mainUnzipDataContainer.immutableObject,
            dimension.position,
            this.sharedRes.dimensionCount,
            rowCount
        )
    }

    /**
     * Precondition: splitCount must be positive and the dimension must have stored segment infos.
     * Either violation throws IllegalArgumentException instead of returning an empty list.
     */
    private fun createZipImmutableListInt(dimension: Dimension, splitCount: Long): IImmutableListInt {
        require(splitCount > 0)
        val segmentInfos = this.createZipImmutableMainDataSegmentInfo(dimension)
        require(segmentInfos != EmptyImmutableListMainDataSegmentInfoV2)
        return ImmutableRunLengthListInt(
            segmentInfos,
            this.sharedRes.mainZipDataContainer.immutableObject,
            splitCount
        )
    }

    /**
     * Returns the EmptyImmutableListMainDataSegmentInfoV2 sentinel when the long map has no entry
     * for the dimension's mainKeyId. Callers detect a missing entry by comparing against that
     * object.
     */
    fun createZipImmutableMainDataSegmentInfo(dimension: Dimension): IImmutableListMainDataSegmentInfoV2 {
        val pair = this.sharedRes.longMap.tryGetMetadata(with(Dimension) { dimension.mainKeyId })
            ?: return EmptyImmutableListMainDataSegmentInfoV2
        return ImmutableListMainDataSegmentInfoV2(
            pair.first,
            ContainerByteBufferResource(this.sharedRes.mainZipKeyContainer, pair.second)
        )
    }

    /**
     * getOrAddMetadata creates the mainKeyId entry if it is absent, so this writable path never
     * hits the empty sentinel. The lambda builds one segment-info record from a segment's max
     * value, min value and data offset.
     */
    fun createZipMutableListInt(dimension: Dimension): MutableRunLengthListInt<MainDataSegmentInfoV2> {
        val pair = this.sharedRes.longMap.getOrAddMetadata(with(Dimension) { dimension.mainKeyId })
        val segmentInfoList = MutableListMainDataSegmentInfoV2(
            pair.first,
            ContainerByteBufferResource(this.sharedRes.mainZipKeyContainer, pair.second)
        )
        return MutableRunLengthListInt(segmentInfoList, this.sharedRes.mainZipDataContainer, { maxValue, minValue, offset -> MainDataSegmentInfoV2(maxValue, minValue, offset) })
    }

    /**
     * One dimension's keys for all rows. The zipped part is placed before the unzip part when
     * splitCount is positive; otherwise only the unzip column is used.
     */
    fun createImmutableListInt(dimension: Dimension, splitCount: Long, rowCount: Long): IImmutableListInt {
        if (splitCount > 0) {
            val firstList = this.createZipImmutableListInt(dimension, splitCount)
            val secondList = this.createUnzipImmutableListInt(dimension, rowCount)
            return SplitImmutableListInt(firstList, secondList)
        } else {
            return this.createUnzipImmutableListInt(dimension, rowCount)
        }
    }

    fun createMutableBitmap(memberId: Long): IMinMutableBitmap {
        return MinMutableBitmap.create(this.sharedRes, memberId)
    }

    /**
     * Writable un-bitmap segment list stored under the dimension's indexKeyId. The entry is
     * created when missing.
     */
    fun createMutableUnBitmapList(dimension: Dimension): IMutableListBoolean {
        val pair = this.sharedRes.longMap.getOrAddMetadata(with(Dimension) { dimension.indexKeyId })
        return MutableListUnBitmapSegmentInfo(
            pair.first,
            ContainerByteBufferResource(this.sharedRes.mainZipKeyContainer, pair.second)
        )
    }

    /**
     * Read-only counterpart of createMutableUnBitmapList. Returns null instead of creating the
     * entry when indexKeyId has no metadata.
     */
    fun createImmutableUnBitmapList(dimension: Dimension): IImmutableListBoolean? {
        val pair = this.sharedRes.longMap.tryGetMetadata(with(Dimension) { dimension.indexKeyId })
            ?: return null
        return MutableListUnBitmapSegmentInfo(
            pair.first,
            ContainerByteBufferResource(this.sharedRes.mainZipKeyContainer, pair.second)
        )
    }

    /**
     * Returns the shared EmptyIndexScanner both when there is no metadata and when the stored
     * count is 0. The createQueryBitmap methods test for it by identity to drop the virtual bitmap
     * branch.
     */
    fun createUnBitmapIndexScanner(dimension: Dimension): IIndexScanner {
        val pair = this.sharedRes.longMap.tryGetMetadata(with(Dimension) { dimension.indexKeyId })
            ?: return EmptyQueryBitmap.EmptyIndexScanner
        return if (pair.first.count == 0L) EmptyQueryBitmap.EmptyIndexScanner else
            UnBitmapIndexScanner(
                pair.first,
                ContainerByteBufferResource(this.sharedRes.mainZipKeyContainer, pair.second)
            )
    }

    /**
     * Scanner over the dimension's zipped segment infos, bounded by the given max and min member
     * positions. It requires that the segment infos exist.
     */
    private fun createZipMainDataSegmentInfoScanner(dimension: Dimension, maxPos: Int, minPos: Int): IIndexScanner {
        val list = this.createZipImmutableMainDataSegmentInfo(dimension)
        require(list != EmptyImmutableListMainDataSegmentInfoV2)
        return IndexScannerByMainDataSegmentInfoV2(maxPos, minPos, list)
    }

    fun createPureQueryBitmap(member: Member): IQueryBitmap {
        return MinQueryBitmap.create(this.sharedRes, member)
    }

    /**
     * Single-member query. A non-positive splitCount returns EmptyQueryBitmap. Otherwise the
     * member's stored bitmap is used, and when an un-bitmap scanner exists it is ORed with a
     * virtual bitmap over the zipped run-length list. That virtual bitmap keeps rows whose key
     * equals member.position, visiting only rows accepted by both the un-bitmap scanner and the
     * segment scanner.
     */
    fun createQueryBitmap(
        dimension: Dimension,
        member: Member,
        splitCount: Long
    ): IQueryBitmap {
        if (splitCount > 0) {
            val unBitmapIndexScanner = this.createUnBitmapIndexScanner(dimension)
            val queryBitmap = MinQueryBitmap.create(this.sharedRes, member)
            if (unBitmapIndexScanner == EmptyQueryBitmap.EmptyIndexScanner)
                return queryBitmap
            // A whitelist holding just this member's position, used as the value filter of the
            // virtual bitmap.
            val positions = NumberSetFilter(64)
            positions.add(member.position)
            @Suppress("UnnecessaryVariable")
            val zipMainDataScanner = this.createZipMainDataSegmentInfoScanner(dimension, member.position, member.position)
            val iiList = this.createZipImmutableListInt(dimension, splitCount.toLong())
            return OrQueryBitmap(
                arrayOf(
                    queryBitmap,
                    VirtualQueryBitmap(
                        iiList,
                        positions.whiteListFilter,
                        AndIndexScanner(arrayOf(unBitmapIndexScanner, zipMainDataScanner))
                    )
                )
            )
        } else {
            return EmptyQueryBitmap
        }
    }

    /**
     * Multi-member query. Example: positions 5, 2 and 9 give minPos 2 and maxPos 9, which bound
     * the zipped segment scanner, while the whitelist keeps only rows whose key is 2, 5 or 9. An
     * empty members array returns EmptyQueryBitmap before any list is created.
     */
    fun createQueryBitmap(dimension: Dimension, members: Array<Member>, splitCount: Long, rowCount: Long): IQueryBitmap {
        if (members.isEmpty()) {
            return EmptyQueryBitmap
        }
        val set = NumberSetFilter(64)
        // Starts at Int.MAX_VALUE and maxPos at Int.MIN_VALUE, so the first member sets both
        // bounds.
        var minPos = 2147483647
        var maxPos = Int.MIN_VALUE
        for (member in members) {
            val pos = member.position.toInt()
            set.add(pos)
            if (pos < minPos) {
                minPos = pos
            }
            if (pos > maxPos) {
                maxPos = pos
            }
        }
        val dataList = this.createImmutableListInt(dimension, splitCount, rowCount)
        // Without a split there are no zipped segments or stored bitmaps to combine, so the
        // whitelist filter alone is applied to the unzip column.
        if (splitCount <= 0L) {
            return VirtualQueryBitmap(dataList, set.whiteListFilter)
        }
        val zipMainDataScanner = this.createZipMainDataSegmentInfoScanner(dimension, maxPos, minPos)
        // The unzip part has no segment infos to prune with, so every row there is offered to the
        // whitelist filter. SplitIndexScanner uses the zip scanner and this one on either side of
        // splitCount.
        val unzipScanner = VirtualQueryBitmap.AlwaysValidIndexScanner
        val secondBitmap = VirtualQueryBitmap(
            dataList,
            set.whiteListFilter,
            SplitIndexScanner(zipMainDataScanner, unzipScanner, splitCount)
        )
        // With 7 or more members only the scanning bitmap is returned. With 1 to 6 members a
        // bitmap built from stored member bitmaps is joined with it at splitCount by
        // SplitQueryBitmap.
        if (members.size >= 7) {
            return secondBitmap
        }
        // One member reuses the single-member overload. Two to six members each contribute a
        // stored bitmap and are ORed together.
        val firstBitmap = if (members.size == 1)
            this.createQueryBitmap(dimension, members[0], splitCount)
        else
            run {
                val unBitmapIndexScanner = this.createUnBitmapIndexScanner(dimension)
                val queryBitmaps = Array(
                    members.size
                ) { i -> MinQueryBitmap.create(this.sharedRes, members[i]) }
                // takeIf on this serves only as the condition. When the un-bitmap scanner is the
                // empty instance, allBitmaps is just the member bitmaps. Otherwise one virtual
                // bitmap over dataList is appended, restricted by the un-bitmap scanner ANDed with
                // the segment scanner.
                val allBitmaps = this.takeIf { unBitmapIndexScanner != EmptyQueryBitmap.EmptyIndexScanner }?.let {
                    queryBitmaps +
                            VirtualQueryBitmap(
                                dataList,
                                set.whiteListFilter,
                                AndIndexScanner(arrayOf(unBitmapIndexScanner, zipMainDataScanner))
                            )
                } ?: queryBitmaps
                return@run OrQueryBitmap(allBitmaps)
            }
        return SplitQueryBitmap(firstBitmap, secondBitmap, splitCount)
    }

    /**
     * Dense measures get their list now, wrapped as sparse with the format's isDefaultValue test.
     * Sparse slots stay null until LazyMeasuresCreator fills them. The same lists array is handed
     * to both MeasureValuesList and the creator, so slots the creator writes are seen through the
     * values list.
     */
    fun createValuesList(rowCount: Long): IMutableCanSetList<IMeasureValues> {
        val measures = this.cube.measures
        val mSize = measures.count

        val lists = Array<IMutableSparseList<Any?>?>(mSize) {
            val measure = measures[it]
            if (measure.dataFormat.isSparse) {
                return@Array null
            } else {
                MutableSparseListFromDense(createMutableStandardListMeasure(measure), measure.dataFormat.isDefaultValue)
            }
        }

        return MeasureValuesList(
            VirtualListMetadata(rowCount),
            lists,
            LazyMeasuresCreator(lists)::create
        )
    }

    /**
     * Creates the list of a sparse measure on demand. A difference measure (MeasureFormat_Dif)
     * needs left and right operand measures, which the require check enforces. Each operand is
     * taken from the shared array, or created recursively and stored there, so an operand list is
     * created once and then shared. A non-sparse format throws NotSupportedException, because
     * createValuesList already fills dense slots eagerly.
     */
    private inner class LazyMeasuresCreator(private val sparseMeasureList: Array<IMutableSparseList<Any?>?>) {
        fun create(index: Int): IMutableSparseList<Any?> {
            val currentMeasure = cube.measures.get(index)
            if (currentMeasure.dataFormat.isSparse) {
                if (currentMeasure.dataFormat === OlapDataFormats.MeasureFormat_Dif) {
                    val leftMeasure = currentMeasure.leftMeasure
                    val rightMeasure = currentMeasure.rightMeasure
                    require(leftMeasure != null && rightMeasure != null)
                    val leftMeasureIndex = leftMeasure.position
                    val leftMeasureList = sparseMeasureList[leftMeasureIndex]
                        ?: this.create(leftMeasureIndex).also { sparseMeasureList[leftMeasureIndex] = it }
                    val rightMeasureIndex = rightMeasure.position
                    val rightMeasureList = sparseMeasureList[rightMeasureIndex]
                        ?: this.create(rightMeasureIndex).also { sparseMeasureList[rightMeasureIndex] = it }
                    return MutableDifferenceSparseList(
                        leftMeasureList,
                        rightMeasureList
                    )
                } else {
                    @Suppress("UNCHECKED_CAST")
                    return currentMeasure.dataFormat.createMutableSparseListMeasure(currentMeasure, sharedRes) as IMutableSparseList<Any?>
                }
            } else {
                throw NotSupportedException("no support lazy create measure DataFormat: " + currentMeasure.dataFormat)
            }
        }
    }

    /**
     * The data format builds the writable dense list from the shared resource. The result is cast
     * so all measures share one element type.
     */
    fun createMutableStandardListMeasure(measure: Measure): IMutableCanSetList<Any?> {
        @Suppress("UNCHECKED_CAST")
        return measure.dataFormat.createMutableStandardListMeasure(measure, this.sharedRes) as IMutableCanSetList<Any?>
    }

    /**
     * Full-length read-only view of one measure's values. Sparse formats are wrapped to rowCount.
     * A dense measure with stored data is wrapped with the format's default-value test. A dense
     * measure with no stored container yields rowCount undefined values.
     */
    fun createImmutableListMeasure(measure: Measure, rowCount: Long): IImmutableList<Any> {
        if (measure.dataFormat.isSparse) {
            return ImmutableListFromSparse(
                this.createImmutableSparseListMeasure(measure, rowCount),
                rowCount
            )
        } else if (this.existMeasureDirectory(measure)) {
            @Suppress("UNCHECKED_CAST")
            return ImmutableListFromDense(
                this.createImmutableStandardListMeasure(measure),
                rowCount,
                measure.dataFormat.isDefaultValue
            ) as IImmutableList<Any>
        } else {
            return FixedImmutableList(rowCount, undefined)
        }
    }

    /**
     * A measure has stored data if its globalID is in the container cache, or if the buffer
     * provider has a resource named by the globalID's string form.
     */
    private fun existMeasureDirectory(measure: Measure): Boolean {
        return this.sharedRes.isExistMeasureContainerCache(measure.globalID) ||
                this.sharedRes.bufferProvider.exist(measure.globalID.toString())
    }

    private fun createImmutableStandardListMeasure(measure: Measure): IImmutableList<Any> {
        return measure.dataFormat.createImmutableStandardListMeasure(measure, this.sharedRes)
    }

    private fun createImmutableSparseListMeasure(measure: Measure): IImmutableSparseList<Any> {
        return measure.dataFormat.createImmutableSparseListMeasure(measure, this.sharedRes)
    }

    /**
     * Sparse view used by createImmutableListMeasure. A difference measure recurses into its left
     * and right operands with the same rowCount, so nested differences resolve down to stored
     * lists. A sparse measure with no stored data becomes the shared empty sparse list. A dense
     * measure becomes a sparse view with undefined as its default, and it falls back to rowCount
     * undefined values when nothing is stored.
     */
    private fun createImmutableSparseListMeasure(measure: Measure, rowCount: Long): IImmutableSparseList<Any> {
        if (measure.dataFormat === OlapDataFormats.MeasureFormat_Dif) {
            val leftMeasure = measure.leftMeasure
            val rightMeasure = measure.rightMeasure
            require(leftMeasure != null && rightMeasure != null)
            return ImmutableDifferenceListAny(
                this.createImmutableSparseListMeasure(leftMeasure, rowCount),
                this.createImmutableSparseListMeasure(rightMeasure, rowCount)
            )
        } else if (measure.dataFormat.isSparse) {
            return if (this.existMeasureDirectory(measure))
                this.createImmutableSparseListMeasure(measure)
            else
                EmptyImmutableSparseList.default
        } else {
            return if (this.existMeasureDirectory(measure))
                ImmutableSparseListFromDense(
                    this.createImmutableStandardListMeasure(measure),
                    undefined
                )
            else
                ImmutableSparseListFromDense(
                    FixedImmutableList(rowCount, undefined),
                    undefined
                )
        }
    }

    /**
     * Writable list of Long indexes over the measure's index container, at 8 bytes per entry.
     * Example: a content capacity of 8000 bytes gives 1000 entries, and with rowCount 600 the
     * length is capped at 600. With rowCount 1500 the length stays 1000.
     */
    fun createMutableMeasureIndex(measure: Measure, rowCount: Long): IMutableCanSetListLong {
        val indexContainer = this.sharedRes.getStandardMeasureContainer(measure.globalID).indexContainer
        var realLength = indexContainer.contentBuffer.capacity / 8L
        if (realLength > rowCount) {
            realLength = rowCount
        }
        val listMetadata = VirtualListMetadata(realLength)
        return MutableCanSetListLong(
            listMetadata,
            indexContainer
        )
    }
}
