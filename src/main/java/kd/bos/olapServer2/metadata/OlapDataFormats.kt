/*
 * Maps each stored measure format key to an enum entry and builds the lists that read and write a
 * measure's values over the cube's shared containers. Each entry carries its key, an
 * undefined-support flag, a sparse flag, a default value and a data type. The companion resolves
 * keys to entries. Each factory asks CubeBigContainerResource for a container by measure.globalID,
 * wraps its index buffer as a long list, and pairs it with an IEncoding. The result is a standard
 * list, or a sparse list made of a key array plus a value list. The default factories use not-heap
 * containers and createEncoding(), which throws unless an entry overrides it or the factory
 * itself.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.collections.IImmutableSparseList
import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.collections.IMutableSparseList
import kd.bos.olapServer2.collections.ImmutableSparseListAny
import kd.bos.olapServer2.collections.MutableSparseListAny
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.memoryMappedFiles.ImmutableListLong
import kd.bos.olapServer2.memoryMappedFiles.MutableArrayLong
import kd.bos.olapServer2.memoryMappedFiles.MutableCanSetListLong
import kd.bos.olapServer2.memoryMappedFiles.VirtualArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.VirtualListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.EncodeContext
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.Encoding
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.IEncoding
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.IMutableHeapByteContainer
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.ImmutableListAny
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.ImmutableNotHeapListAny
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.MutableCanSetListAny
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.MutableCanSetNotHeapListAny
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFullSegmentContainer
import kd.bos.olapServer2.storages.CubeBigContainerResource
import kd.bos.olapServer2.storages.MeasureSource
import org.decimal4j.immutable.Decimal6f

/**
 * The type value is the lookup key for the companion map and appears in error messages. Entries
 * that override a factory pass isSupportUndefined to Encoding.create. Nothing in this enum reads
 * isSparse, isDefaultValue or dataType.
 */
enum class OlapDataFormats(val type: String
    , val isSupportUndefined: Boolean
    , val isSparse: Boolean
    , val isDefaultValue: Any?
    , val dataType: OlapDataTypes
) {
    /**
     * Standard lists use the heap-backed standard container and Encoding.create(false). The sparse
     * factories are not overridden, so they reach createEncoding and throw NotSupportedException.
     */
    MeasureFormat_Decimal("decimal", false, false, Decimal6f.ZERO, OlapDataTypes.decimal) {
        override fun createMutableStandardListMeasure(measure: Measure, sharedRes: CubeBigContainerResource): IMutableCanSetList<Any> {
            // The super call reaches the enum's protected helper from inside the entry body.
            return super.createMutableStandardListMeasureCore(measure, sharedRes, Encoding.create(isSupportUndefined))
        }

        override fun createImmutableStandardListMeasure(measure: Measure, sharedRes: CubeBigContainerResource): IImmutableList<Any> {
            return super.createImmutableStandardListMeasureCore(measure, sharedRes, Encoding.create(isSupportUndefined))
        }
    },
    /**
     * Same wiring as the decimal entry. This is also the entry that tryGet returns for an empty
     * key.
     */
    MeasureFormat_Object("object", false, false, null, OlapDataTypes.`object`) {
        override fun createMutableStandardListMeasure(measure: Measure, sharedRes: CubeBigContainerResource): IMutableCanSetList<Any> {
            return super.createMutableStandardListMeasureCore(measure, sharedRes, Encoding.create(isSupportUndefined))
        }

        override fun createImmutableStandardListMeasure(measure: Measure, sharedRes: CubeBigContainerResource): IImmutableList<Any> {
            return super.createImmutableStandardListMeasureCore(measure, sharedRes, Encoding.create(isSupportUndefined))
        }
    },
    /**
     * Differs from MeasureFormat_Object only in passing true to Encoding.create, because
     * isSupportUndefined is true here.
     */
    MeasureFormat_ObjectV3("object.v3", true, false, undefined, OlapDataTypes.`object`) {
        override fun createMutableStandardListMeasure(measure: Measure, sharedRes: CubeBigContainerResource): IMutableCanSetList<Any> {
            return super.createMutableStandardListMeasureCore(measure, sharedRes, Encoding.create(isSupportUndefined))
        }

        override fun createImmutableStandardListMeasure(measure: Measure, sharedRes: CubeBigContainerResource): IImmutableList<Any> {
            return super.createImmutableStandardListMeasureCore(measure, sharedRes, Encoding.create(isSupportUndefined))
        }
    },
    /**
     * Has no body, so every factory ends in the default createEncoding and throws
     * NotSupportedException naming "dif.v1".
     */
    MeasureFormat_Dif("dif.v1", true, true, undefined, OlapDataTypes.`object`),
    /**
     * Overrides only the sparse factories, using the heap-backed sparse container with a key
     * container and Encoding.create(true). Its standard factories fall to createEncoding and
     * throw.
     */
    MeasureFormat_SparseObject("sparseObject.v1", true, true, undefined, OlapDataTypes.`object`) {
        override fun createMutableSparseListMeasure(measure: Measure, sharedRes: CubeBigContainerResource): IMutableSparseList<Any> {
            return super.createMutableSparseListMeasureCore(measure, sharedRes, Encoding.create(isSupportUndefined))
        }

        override fun createImmutableSparseListMeasure(measure: Measure, sharedRes: CubeBigContainerResource): IImmutableSparseList<Any> {
            return super.createImmutableSparseListMeasureCore(measure, sharedRes, Encoding.create(isSupportUndefined))
        }
    },
    /**
     * This entry and the body-less entries below it inherit every default factory, so each call
     * throws from createEncoding.
     */
    MeasureFormat_SparseDecimal("sparseDecimal.v1", true, true, undefined, OlapDataTypes.decimal),
    MeasureFormat_SparseString("sparseString.v1", true, true, undefined, OlapDataTypes.string),

    MeasureFormat_SparseByte("sparseByte.v1", true, true, undefined, OlapDataTypes.byte),
    MeasureFormat_SparseUByte("sparseUByte.v1", true, true, undefined, OlapDataTypes.ubyte),
    MeasureFormat_SparseShort("sparseShort.v1", true, true, undefined, OlapDataTypes.short),
    MeasureFormat_SparseUShort("sparseUShort.v1", true, true, undefined, OlapDataTypes.ushort),
    MeasureFormat_SparseInt32("sparseInt32.v1", true, true, undefined, OlapDataTypes.int32),
    MeasureFormat_SparseUInt32("sparseUInt32.v1", true, true, undefined, OlapDataTypes.uint32),
    MeasureFormat_SparseInt64("sparseInt64.v1", true, true, undefined, OlapDataTypes.int64),
    MeasureFormat_SparseUInt64("sparseUInt64.v1", true, true, undefined, OlapDataTypes.uint64),
    MeasureFormat_SparseEnum("sparseEnum.v1", true, true, undefined, OlapDataTypes.enum),
    MeasureFormat_SparseDate("sparseDate.v1", true, true, undefined, OlapDataTypes.date),
    MeasureFormat_SparseTime("sparseTime.v1", true, true, undefined, OlapDataTypes.time),
    MeasureFormat_SparseBoolean("sparseBoolean.v1", true, true, undefined, OlapDataTypes.boolean),

    MeasureFormat_String("string.v1", true, false, undefined, OlapDataTypes.string),
    MeasureFormat_Byte("byte.v1", true, false, undefined, OlapDataTypes.byte),
    MeasureFormat_UByte("uByte.v1", true, false, undefined, OlapDataTypes.ubyte),
    MeasureFormat_Short("short.v1", true, false, undefined, OlapDataTypes.short),
    MeasureFormat_UShort("uShort.v1", true, false, undefined, OlapDataTypes.ushort),
    MeasureFormat_Int32("int32.v1", true, false, undefined, OlapDataTypes.int32),
    MeasureFormat_UInt32("uInt32.v1", true, false, undefined, OlapDataTypes.uint32),

    /**
     * Overrides only createEncoding, so all four default factories work for this entry, always
     * over not-heap containers.
     */
    MeasureFormat_Int64("int64.v1", true, false, undefined, OlapDataTypes.int64) {
        // 0L stands for undefined, Long.MIN_VALUE stands for the value zero
        override fun createEncoding(): IEncoding {
            // Extending SimpleEncoding means only the single-long decode and encode are supplied.
            // The length-based and byte-array decodes stay sealed to throw.
            return object : SimpleEncoding() {
                /**
                 * Zero and every other stored value come back as a Long, so an Int written through
                 * encode reads back as a Long.
                 */
                override fun decode(zipLong: Long): Any {
                    // Worked values: decode(0L) gives undefined, decode(Long.MIN_VALUE) gives 0L,
                    // and decode(42L) gives 42L.
                    when (zipLong) {
                        0L ->
                            return undefined
                        Long.MIN_VALUE ->
                            return 0L
                        else -> {
                            return zipLong
                        }
                    }
                }
                /**
                 * Worked values: encode(null) and encode(undefined) give 0L. encode(0) and
                 * encode(0L) give Long.MIN_VALUE. encode(7) gives 7L. encode(Long.MIN_VALUE)
                 * throws.
                 */
                override fun encode(value: Any?, ctx: EncodeContext): Long {
                    // ctx.len is set before any branch, so it is zero on every return and also
                    // when a branch throws.
                    ctx.len = 0
                    val v: Long = when (value) {
                        // Null is stored in the same slot value as undefined, so it reads back as
                        // undefined, not null.
                        null ->
                            0L
                        is Int -> {
                            // An Int zero is moved to Long.MIN_VALUE so it stays distinct from the
                            // 0L undefined marker. Other Ints widen unchanged, so 7 becomes 7L.
                            val i32Value = value.toInt()
                            when (i32Value) {
                                0 ->
                                    Long.MIN_VALUE
                                else -> {
                                    i32Value.toLong()
                                }
                            }
                        }
                        is Long -> {
                            val i64Value = value.toLong()
                            // Compares the constant against the value. Long.MIN_VALUE is rejected
                            // because that pattern already encodes zero and would read back as 0L.
                            when (Long.MIN_VALUE) {
                                i64Value ->
                                    throw NotSupportedException("dataFormat int64.v1 not support value： $i64Value")
                                else -> {
                                    // A Long zero takes the Long.MIN_VALUE pattern, matching the
                                    // Int branch.
                                    when (0L) {
                                        i64Value ->
                                            Long.MIN_VALUE
                                        else -> {
                                            i64Value
                                        }
                                    }
                                }
                            }
                        }
                        else -> {
                            // Undefined is stored as 0L. Any other type throws, including a boxed
                            // Short or Byte, since only Int and Long are matched.
                            if (value !== undefined)
                                throw NotSupportedException("dataFormat int64.v1 not support value： $value")
                            0L
                        }
                    }
                    return v
                }
            }
        }
    },
    MeasureFormat_UInt64("uInt64.v1", true, false, undefined, OlapDataTypes.uint64),
    MeasureFormat_Enum("enum.v1", true, false, undefined, OlapDataTypes.enum),
    MeasureFormat_Date("date.v1", true, false, undefined, OlapDataTypes.date),
    MeasureFormat_Time("time.v1", true, false, undefined, OlapDataTypes.time),
    MeasureFormat_Boolean("boolean.v1", true, false, undefined, OlapDataTypes.boolean);

    companion object {
        /**
         * Filled once in declaration order with the type string as key. Keys are case-sensitive.
         * All keys shown are distinct, so every entry is reachable; a duplicate key would
         * overwrite the earlier entry.
         */
        private val dataFormatMap: MutableMap<String, OlapDataFormats> = LinkedHashMap()

        init {
            OlapDataFormats.entries.forEach {
                dataFormatMap[it.type] = it
            }
        }

        /**
         * Declared as an operator, so it can be called as OlapDataFormats["int64.v1"]. An unknown
         * key becomes a RuntimeException instead of a null.
         */
        operator fun get(dataFormat: String): OlapDataFormats {
            val formats = tryGet(dataFormat)
            if (formats == null) {
                throw RuntimeException("dataFormat: $dataFormat is not exists!")
            }

            return formats
        }

        fun tryGet(dataFormat: String): OlapDataFormats? {
            // An empty key maps to MeasureFormat_Object, and an unknown key gives null. Because
            // lookup is case-sensitive, "Int64.v1" gives null while "int64.v1" finds the entry.
            return if (dataFormat.length == 0)
                MeasureFormat_Object
            else
                dataFormatMap[dataFormat]
        }
    }

    /**
     * createEncoding() is evaluated as an argument before the helper runs. A format without an
     * encoding therefore throws before any container is requested from sharedRes.
     */
    open fun createMutableStandardListMeasure(measure: Measure, sharedRes: CubeBigContainerResource): IMutableCanSetList<Any> {
        return createMutableNotHeapListMeasureCore(measure, sharedRes, createEncoding())
    }

    /**
     * Heap-backed variant: takes the standard container for the measure's globalID and supplies
     * the encoding from the caller.
     */
    protected fun createMutableStandardListMeasureCore(measure: Measure, sharedRes: CubeBigContainerResource, encoding: IEncoding): IMutableCanSetList<Any> {
        return createMutableCanSetListAny(sharedRes.getStandardMeasureContainer(measure.globalID), encoding)
    }

    protected fun createMutableNotHeapListMeasureCore(measure: Measure, sharedRes: CubeBigContainerResource, encoding: IEncoding): IMutableCanSetList<Any> {
        return createMutableCanSetNotHeapListAny(sharedRes.getNotHeapMeasureContainer(measure.globalID), encoding)
    }

    @Suppress("UNCHECKED_CAST")
    private fun createMutableCanSetListAny(source: MeasureSource, encoding: IEncoding): IMutableCanSetList<Any> {
        val index: MutableCanSetListLong
        // Destructures the MeasureSource: the first component is the long index container and the
        // second is the heap byte container.
        val (indexContainer: IMutableFullSegmentContainer, nullHeapByteContainer: IMutableHeapByteContainer) = source
        // Each slot is an 8-byte long, so the list length is the buffer capacity in bytes divided
        // by 8. For example, an 8192-byte buffer gives 1024 slots.
        val listMetadata = VirtualListMetadata(indexContainer.contentBuffer.capacity / 8)
        index = MutableCanSetListLong(listMetadata, indexContainer)
        // The cast to IMutableCanSetList<Any> is unchecked, which the suppression on this method
        // allows.
        return MutableCanSetListAny(index, nullHeapByteContainer, encoding) as IMutableCanSetList<Any>
    }

    @Suppress("UNCHECKED_CAST")
    private fun createMutableCanSetNotHeapListAny(source: MeasureSource, encoding: IEncoding): IMutableCanSetList<Any> {
        val index: MutableCanSetListLong
        // Takes only the index container; a not-heap list keeps nothing in a heap byte container.
        val (indexContainer: IMutableFullSegmentContainer) = source
        val listMetadata = VirtualListMetadata(indexContainer.contentBuffer.capacity / 8)
        index = MutableCanSetListLong(listMetadata, indexContainer)
        return MutableCanSetNotHeapListAny(index, encoding) as IMutableCanSetList<Any>
    }

    /**
     * Same pattern as the standard default: the encoding is built first, then the sparse not-heap
     * container is looked up.
     */
    open fun createMutableSparseListMeasure(measure: Measure, sharedRes: CubeBigContainerResource): IMutableSparseList<Any> {
        return createMutableSparseNotHeapListMeasureCore(measure, sharedRes, createEncoding())
    }

    protected fun createMutableSparseNotHeapListMeasureCore(measure: Measure, sharedRes: CubeBigContainerResource, encoding: IEncoding): IMutableSparseList<Any> {
        return createMutableSparseNotHeapListAny(sharedRes.getSparseNotHeapMeasureContainer(measure.globalID), encoding)
    }

    /**
     * Heap-backed sparse variant, used only by MeasureFormat_SparseObject in this enum.
     */
    protected fun createMutableSparseListMeasureCore(measure: Measure, sharedRes: CubeBigContainerResource, encoding: IEncoding): IMutableSparseList<Any> {
        return createMutableSparseListAny(sharedRes.getSparseMeasureContainer(measure.globalID), encoding)
    }

    @Suppress("UNCHECKED_CAST")
    private fun createMutableSparseListAny(source: MeasureSource, encoding: IEncoding): IMutableSparseList<Any> {
        var left: MutableArrayLong
        val index: MutableCanSetListLong
        // A sparse source needs a third component, the key container, which is nullable on
        // MeasureSource.
        val (indexContainer: IMutableFullSegmentContainer, nullHeapByteContainer: IMutableHeapByteContainer, keyContainer: IMutableFullSegmentContainer?) = source
        // Throws IllegalArgumentException if the source carries no key container, before any list
        // is built.
        require(keyContainer != null)
        // The key array is sized the same way as the index, one long per 8 bytes of capacity.
        left = MutableArrayLong(VirtualArrayMetadata(keyContainer.contentBuffer.capacity / 8), keyContainer)
        val listMetadata = VirtualListMetadata(indexContainer.contentBuffer.capacity / 8)
        index = MutableCanSetListLong(listMetadata, indexContainer)
        // Pairs the key array with the value list. All four sparse builders pass the same 4096 and
        // undefined unchanged.
        return MutableSparseListAny(left, MutableCanSetListAny(index, nullHeapByteContainer, encoding), 4096, undefined) as IMutableSparseList<Any>
    }

    @Suppress("UNCHECKED_CAST")
    private fun createMutableSparseNotHeapListAny(source: MeasureSource, encoding: IEncoding): IMutableSparseList<Any> {
        var left: MutableArrayLong
        val index: MutableCanSetListLong
        // The underscore skips the heap byte container, and only the index and key containers are
        // used.
        val (indexContainer: IMutableFullSegmentContainer, _, keyContainer: IMutableFullSegmentContainer?) = source
        require(keyContainer != null)
        left = MutableArrayLong(VirtualArrayMetadata(keyContainer.contentBuffer.capacity / 8), keyContainer)
        val listMetadata = VirtualListMetadata(indexContainer.contentBuffer.capacity / 8)
        index = MutableCanSetListLong(listMetadata, indexContainer)
        return MutableSparseListAny(left, MutableCanSetNotHeapListAny(index, encoding), 4096, undefined) as IMutableSparseList<Any>
    }

    /**
     * Immutable counterpart of the standard default. It also builds the encoding before touching
     * any container.
     */
    open fun createImmutableStandardListMeasure(measure: Measure, sharedRes: CubeBigContainerResource): IImmutableList<Any> {
        return createImmutableNotHeapListMeasure(measure, sharedRes, createEncoding())
    }

    protected fun createImmutableStandardListMeasureCore(measure: Measure, sharedRes: CubeBigContainerResource, encoding: IEncoding): IImmutableList<Any> {
        return createImmutableListAny(sharedRes.getStandardMeasureContainer(measure.globalID), encoding)
    }

    protected fun createImmutableNotHeapListMeasure(measure: Measure, sharedRes: CubeBigContainerResource, encoding: IEncoding): IImmutableList<Any> {
        return createImmutableNotHeapListAny(sharedRes.getNotHeapMeasureContainer(measure.globalID), encoding)
    }

    @Suppress("UNCHECKED_CAST")
    private fun createImmutableListAny(source: MeasureSource, encoding: IEncoding): IImmutableList<Any> {
        val index: ImmutableListLong
        val (indexContainer: IMutableFullSegmentContainer, heapContainer: IMutableHeapByteContainer) = source
        // Immutable lists read from the container's immutableObject buffer rather than its
        // contentBuffer. Their length comes from that buffer's capacity.
        val indexSnapshot: IByteBuffer = indexContainer.immutableObject
        // ImmutableListLong takes the slot count directly; no VirtualListMetadata is built on this
        // path.
        index = ImmutableListLong(indexSnapshot.capacity / 8, indexSnapshot)
        return ImmutableListAny(index, heapContainer, encoding) as IImmutableList<Any>
    }

    @Suppress("UNCHECKED_CAST")
    private fun createImmutableNotHeapListAny(source: MeasureSource, encoding: IEncoding): IImmutableList<Any> {
        val index: ImmutableListLong
        val (indexContainer: IMutableFullSegmentContainer) = source
        val indexSnapshot: IByteBuffer = indexContainer.immutableObject
        index = ImmutableListLong(indexSnapshot.capacity / 8, indexSnapshot)
        return ImmutableNotHeapListAny(index, encoding) as IImmutableList<Any>
    }

    /**
     * Immutable counterpart of the sparse default, over the sparse not-heap container.
     */
    open fun createImmutableSparseListMeasure(measure: Measure, sharedRes: CubeBigContainerResource): IImmutableSparseList<Any> {
        return createImmutableSparseNotHeapListMeasure(measure, sharedRes, createEncoding())
    }

    protected fun createImmutableSparseNotHeapListMeasure(measure: Measure, sharedRes: CubeBigContainerResource, encoding: IEncoding): IImmutableSparseList<Any> {
        return createImmutableSparseNotHeapListAny(sharedRes.getSparseNotHeapMeasureContainer(measure.globalID), encoding)
    }

    /**
     * Heap-backed immutable sparse variant, used only by MeasureFormat_SparseObject in this enum.
     */
    protected fun createImmutableSparseListMeasureCore(measure: Measure, sharedRes: CubeBigContainerResource, encoding: IEncoding): IImmutableSparseList<Any> {
        return createImmutableSparseListAny(sharedRes.getSparseMeasureContainer(measure.globalID), encoding)
    }

    @Suppress("UNCHECKED_CAST")
    private fun createImmutableSparseListAny(source: MeasureSource, encoding: IEncoding): IImmutableSparseList<Any> {
        var left: ImmutableListLong
        val right: ImmutableListAny
        val index: ImmutableListLong
        val (indexContainer: IMutableFullSegmentContainer, heapContainer: IMutableHeapByteContainer, keyContainer: IMutableFullSegmentContainer?) = source
        // Same key-container precondition as the mutable sparse builders.
        require(keyContainer != null)
        // Keys come from the key container's immutableObject buffer, sized as capacity / 8 longs.
        val keySnapshot: IByteBuffer = keyContainer.immutableObject
        left = ImmutableListLong(keySnapshot.capacity / 8, keySnapshot)
        val indexSnapshot: IByteBuffer = indexContainer.immutableObject
        index = ImmutableListLong(indexSnapshot.capacity / 8, indexSnapshot)
        // The value side combines the immutable index with the heap container and the encoding.
        right = ImmutableListAny(index, heapContainer, encoding)
        return ImmutableSparseListAny(left, right, 4096, undefined) as IImmutableSparseList<Any>
    }

    @Suppress("UNCHECKED_CAST")
    private fun createImmutableSparseNotHeapListAny(source: MeasureSource, encoding: IEncoding): IImmutableSparseList<Any> {
        val left: ImmutableListLong
        val right: ImmutableNotHeapListAny
        val index: ImmutableListLong
        // The heap byte container is skipped, as in the mutable not-heap sparse builder.
        val (indexContainer: IMutableFullSegmentContainer, _, keyContainer: IMutableFullSegmentContainer?) = source
        require(keyContainer != null)
        val keySnapshot: IByteBuffer = keyContainer.immutableObject
        left = ImmutableListLong(keySnapshot.capacity / 8, keySnapshot)
        val indexSnapshot: IByteBuffer = indexContainer.immutableObject
        index = ImmutableListLong(indexSnapshot.capacity / 8, indexSnapshot)
        right = ImmutableNotHeapListAny(index, encoding)
        return ImmutableSparseListAny(left, right, 4096, undefined) as IImmutableSparseList<Any>
    }

    /**
     * The base version throws with the format's type. In this enum only MeasureFormat_Int64
     * overrides it, so it is the only entry whose default factories return a list.
     */
    protected open fun createEncoding(): IEncoding {
        throw NotSupportedException("the dataFormat $type not support")
    }

    /**
     * Base for encodings whose whole value fits in the long. Both decode overloads that take a
     * length or a byte array are final and always throw NotSupportedException.
     */
    abstract class SimpleEncoding : IEncoding {
        override final fun decode(zipLong: Long, len: Int): Any? {
            throw NotSupportedException("not support decode zipLong: $zipLong")
        }

        override final fun decode(zipLong: Long, byteArray: ByteArray, len: Int): Any? {
            throw NotSupportedException("not support decode zipLong: $zipLong")
        }
    }
}
