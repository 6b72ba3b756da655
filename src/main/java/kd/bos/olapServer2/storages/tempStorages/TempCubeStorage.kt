/*
 * Builds temporary storage for a cube's computed measure results, with every container created
 * through bufferProvider by folder and file name. Most public factories pair a dimension-keys
 * index map, which gives each key a row index, with lists addressed by that row: the measure's
 * values plus, depending on the result kind, row-index, run-length or factor lists. The comparer
 * decides the key map: a TargetKeyEqualityComparer carrying a converter packs keys into longs, and
 * any other comparer stores keys through zip-int serializers.
 */
package kd.bos.olapServer2.storages.tempStorages

import java.util.ArrayList

import kd.bos.olapServer2.collections.HashMapEntry
import kd.bos.olapServer2.collections.ILongConverter
import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.collections.IMutableCanSetListLong
import kd.bos.olapServer2.collections.IMutableDictionary
import kd.bos.olapServer2.collections.IMutableIndexMap
import kd.bos.olapServer2.collections.IMutableIndexMapLong
import kd.bos.olapServer2.collections.IMutableListHashMapEntry
import kd.bos.olapServer2.collections.MutableDictionary
import kd.bos.olapServer2.collections.MutableIndexMapFixedSizeLong
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.computingEngine.ComputingResult
import kd.bos.olapServer2.computingEngine.TargetKeyEqualityComparer
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.ZipIntArraySerializerBuilder
import kd.bos.olapServer2.dataEntities.ZipIntSerializer
import kd.bos.olapServer2.memoryMappedFiles.MutableArrayLong
import kd.bos.olapServer2.memoryMappedFiles.MutableCanSetListLong
import kd.bos.olapServer2.memoryMappedFiles.MutableConvertibleIndexMapLong
import kd.bos.olapServer2.memoryMappedFiles.MutableListDynamicInt
import kd.bos.olapServer2.memoryMappedFiles.MutableListEntry
import kd.bos.olapServer2.memoryMappedFiles.MutableListInt
import kd.bos.olapServer2.memoryMappedFiles.MutableListSharedLongEntry
import kd.bos.olapServer2.memoryMappedFiles.VirtualArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.VirtualDynamicIntMetadata
import kd.bos.olapServer2.memoryMappedFiles.VirtualListMetadata
import kd.bos.olapServer2.memoryMappedFiles.ZipIntDimensionKeysList
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigFullSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.Encoding
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.MutableBigHeapByteContainer
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.MutableCanSetListAny
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.MutableCanSetListCombination
import kd.bos.olapServer2.memoryMappedFiles.runLengthEncoding.RunLengthMutableListInt
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.DimensionKeysIndexMap
import kd.bos.olapServer2.storages.converters.DimensionKeysLongConverter

/**
 * Holds only the cube, used for partitioning and key conversion, and the provider; nothing is
 * cached between calls, so each factory call asks the provider for its containers again.
 */
internal class TempCubeStorage(private val cube: Cube, private val bufferProvider: IByteBufferProvider) {

    /**
     * Assembles a linked factor-row result from the key map, a run-length int list, the
     * mainCubeRowIndex_List.data row-index list, a long list under the default
     * calcUnitFactorsEntry prefix and a factor-row list for the measure.
     */
    fun createMutableLinkedListFactorRow(measure: Measure, comparer: IEqualityComparer<in IDimensionKeys>): MutableLinkedListFactorRow = MutableListCalcResult.create(getOrCreateDimensionKeysMap(comparer), createRunLengthMutableListInt(), createKeyIndexList("mainCubeRowIndex_List.data"), createMutableListLong(), createMutableListFactorRow(measure))

    /**
     * Values go into the measure's combination list at the row the key map assigns to each key.
     */
    fun createMutableListDynamicCalcResult(measure: Measure, comparer: IEqualityComparer<in IDimensionKeys>): MutableListDynamicCalcResult<kd.bos.olapServer2.computingEngine.KeyValueEntry<IDimensionKeys, Any?>> = MutableListCalcResult.create(getOrCreateDimensionKeysMap(comparer), createMutableCanSetListCombination(measure))

    fun createMutableListDynamicCalcResultLong(measure: Measure, converter: ILongConverter<IntArray>): MutableListDynamicCalcResult<kd.bos.olapServer2.common.LongPair<Any?>> {
        // Wraps the converter with the cube so the result can relate packed longs to the cube's
        // dimension keys; it is passed alongside the long-keyed map built from the same converter.
        val longToKeyConverter = DimensionKeysLongConverter(this.cube, converter)
        val calcResultMutableListLong = MutableListCalcResult.create(getOrCreateDimensionKeysMapLong(converter), longToKeyConverter, createMutableCanSetListCombination(measure))
        return calcResultMutableListLong
    }

    /**
     * Uses the same mainCubeRowIndex_List.data name as the linked factor-row result; whether its
     * rows are long or int depends on partitioning.
     */
    fun createMutableListAggResult(measure: Measure, comparer: IEqualityComparer<in IDimensionKeys>): MutableListAggResult = MutableListAggResult(getOrCreateDimensionKeysMap(comparer), createKeyIndexList("mainCubeRowIndex_List.data"), createMutableCanSetListCombination(measure))
    fun createMutableListFactorResult(measure: Measure, comparer: IEqualityComparer<in IDimensionKeys>): MutableListFactorResult =
        MutableListFactorResult(getOrCreateDimensionKeysMap(comparer), createMutableCanSetListCombination(measure))
    /**
     * Needs no key map: a long list under the prefix's next name, a dynamic int list under its ID
     * name, and the measure values. A different prefix gives each set of lists distinct container
     * names.
     */
    fun createMutableListFactorRow(measure: Measure, fileNamePrefix: String = "calcFactor"): MutableListFactorRow = MutableListFactorRow(createMutableListLong(fileNamePrefix + "_next_List.data"), createMutableListDynamicInt(fileNamePrefix + "_ID_List.data"), createMutableCanSetListCombination(measure))
    /**
     * The measure's globalID names the folder holding its value containers, and isSupportUndefined
     * selects the value encoding.
     */
    private fun createMutableCanSetListCombination(measure: Measure): IMutableCanSetList<Any?> = this.createMutableCanSetListCombination(uuid = measure.globalID.toString(), isSupportUndefined = measure.isSupportUndefined)

    private fun createMutableCanSetListCombination(uuid: String, isSupportUndefined: Boolean): IMutableCanSetList<Any?> {
        // Keeps an ArrayList presized to 4096 and a lambda that creates the uuid folder, a key
        // container and a heap byte container, both under measure, then wraps them in
        // MutableCanSetListAny; this storage is built only when the combination invokes the
        // lambda.
        return MutableCanSetListCombination<Any?>(ArrayList<Any?>(4096), {
            this.bufferProvider.createFolder(uuid)
            val metadata = MutableBigFullSegmentContainer.createContainer(this.bufferProvider, uuid, "measure", "key")
            val metadata2 = MutableBigHeapByteContainer.createContainer(this.bufferProvider, uuid, "measure", "dat", true, true)
            MutableCanSetListAny(MutableCanSetListLong(VirtualListMetadata(0L), metadata), metadata2, Encoding.create(isSupportUndefined) as kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.IEncoding)
        }, 4096)
    }

    private fun createMutableListLong(fileNamePrefix: String = "calcUnitFactorsEntry"): IMutableCanSetListLong {
        // Both names are the prefix plus _List.data in the root folder, so the default prefix
        // gives calcUnitFactorsEntry_List.data.
        val dataContainer = MutableBigFullSegmentContainer.createContainer(this.bufferProvider, "", fileNamePrefix + "_List.data", fileNamePrefix + "_List.data")
        return MutableCanSetListLong(VirtualListMetadata(0L), dataContainer)
    }

    private fun createKeyIndexList(fileName: String = "key_index.dat"): IMutableCanSetListLong {
        // The default name key_index.dat is the one createCube relies on; both branches below wrap
        // this same container.
        val dataContainer = MutableBigFullSegmentContainer.createContainer(this.bufferProvider, "", fileName, "listLong")
        // Partitioned cubes keep long row indexes; otherwise int indexes are enough.
        return if (this.cube.enabledPartition) {
            KeyIndexList(MutableCanSetListLong(VirtualListMetadata(0L), dataContainer))
        } else {
            KeyIndexList4Int(MutableListInt(VirtualListMetadata(0L), dataContainer))
        }
    }

    private fun createRunLengthMutableListInt(fileNamePrefix: String = "calcUnitId_List.data"): RunLengthMutableListInt {
        // Two containers are named from the prefix: one with _List appended backs a long list, the
        // other with _RunLength.data appended is handed to RunLengthMutableListInt with that list.
        val metadata2 = MutableBigFullSegmentContainer.createContainer(this.bufferProvider, "", fileNamePrefix + "_List", fileNamePrefix + "_List")
        val list = MutableCanSetListLong(VirtualListMetadata(0L), metadata2)
        val metadata = MutableBigFullSegmentContainer.createContainer(this.bufferProvider, "", fileNamePrefix + "_RunLength.data", fileNamePrefix + "_RunLength.data")
        return RunLengthMutableListInt(list, VirtualDynamicIntMetadata(-1L, -1L, -1L, 0L), metadata)
    }

    private fun createMutableListDynamicInt(fileNamePrefix: String, seqNumber: Int = 1): MutableListDynamicInt {
        // The name is prefix, then seqNumber, then _List.data; for example prefix x with the
        // default 1 gives x1_List.data.
        val metadata = MutableBigFullSegmentContainer.createContainer(this.bufferProvider, "", fileNamePrefix + seqNumber + "_List.data", fileNamePrefix + seqNumber + "_List.data")
        return MutableListDynamicInt(VirtualDynamicIntMetadata(-1L, -1L, -1L, 0L), metadata)
    }

    fun getOrCreateDimensionKeysMap(comparer: IEqualityComparer<in IDimensionKeys>): IMutableIndexMap<IDimensionKeys> {
        // A converter on a TargetKeyEqualityComparer means keys fit in longs, so the map stores
        // longs and MutableConvertibleIndexMapLong pairs that map with a
        // DimensionKeysLongConverter for the cube.
        val comparer2 = comparer as? TargetKeyEqualityComparer
        val converter = comparer2?.converter
        if (converter != null) {
            return MutableConvertibleIndexMapLong(DimensionKeysLongConverter(this.cube, converter) as ILongConverter<*>, getOrCreateDimensionKeysMapLong(converter)) as IMutableIndexMap<IDimensionKeys>
        }
        // Reached for any comparer without a converter, including one that is not a
        // TargetKeyEqualityComparer; its serializers are used if present, otherwise serializers
        // are built from the cube.
        val comparer4 = comparer as? TargetKeyEqualityComparer
        return getOrCreateDimensionKeysMap(comparer, comparer4?.serializers ?: ZipIntArraySerializerBuilder.createSerializer(this.cube))
    }

    private fun getOrCreateDimensionKeysMapLong(converter: ILongConverter<IntArray>): IMutableIndexMapLong {
        // For example max 1000 gives MutableIndexMapFixedSizeLong(1000), while max 70000 falls
        // through to MutableSetLong over bucket and long-entry containers; toInt cannot overflow
        // in the first branch because max is below 65535.
        if (converter.max < 65535) {
            return MutableIndexMapFixedSizeLong(converter.max.toInt())
        }
        return kd.bos.olapServer2.memoryMappedFiles.MutableSetLong(createBuckets(), createLongEntries())
    }

    private fun getOrCreateDimensionKeysMap(comparer: IEqualityComparer<in IDimensionKeys>, serializers: Array<ZipIntSerializer>): IMutableIndexMap<IDimensionKeys> {
        // Stores each key through the serializers in a ZipIntDimensionKeysList in the keys
        // container; DimensionKeysIndexMap locates rows through buckets and entries and compares
        // keys with comparer.
        val keys = ZipIntDimensionKeysList(this.cube, serializers, VirtualListMetadata(0L), MutableBigFullSegmentContainer.createContainer(this.bufferProvider, "", "keys", "dat"))
        return DimensionKeysIndexMap(createBuckets(), createEntries(), keys, comparer)
    }

    private fun createBuckets(): IMutableArrayLong {
        return MutableArrayLong(VirtualArrayMetadata(0L), MutableBigFullSegmentContainer.createContainer(this.bufferProvider, "", "buckets", "dat"))
    }

    /**
     * Uses the same entities and dat names as createEntries; a single key map uses only one of the
     * two.
     */
    private fun createLongEntries(): MutableListSharedLongEntry =
        MutableListSharedLongEntry(VirtualListMetadata(0L), MutableBigFullSegmentContainer.createContainer(this.bufferProvider, "", "entities", "dat"))

    private fun createEntries(): IMutableListHashMapEntry<HashMapEntry> =
        MutableListEntry(VirtualListMetadata(0L), MutableBigFullSegmentContainer.createContainer(this.bufferProvider, "", "entities", "dat"))

    /**
     * Maps each key to a ComputingResult that MutableCanSetListComputingResult builds from the
     * measure values and the key_index.dat row-index list; the casts give the dictionary its
     * declared types.
     */
    fun createCube(measure: Measure, comparer: IEqualityComparer<in IDimensionKeys>) =
        MutableDictionary(getOrCreateDimensionKeysMap(comparer), MutableCanSetListComputingResult(createMutableCanSetListCombination(measure), createKeyIndexList()) as IMutableCanSetList<ComputingResult>) as IMutableDictionary<IDimensionKeys, ComputingResult>

    /**
     * Like createCube, but each key maps straight to the raw measure value, with no row-index
     * list.
     */
    fun createDynamicCalcCube(measure: Measure, comparer: IEqualityComparer<in IDimensionKeys>) =
        MutableDictionary(getOrCreateDimensionKeysMap(comparer), createMutableCanSetListCombination(measure)) as IMutableDictionary<IDimensionKeys, Any?>
}
