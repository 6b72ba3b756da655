/*
 * Shared sentinels, size limits, config-backed switches and low-level helpers: bit tests on Int
 * and Long, unsigned widening, 64-bit word counts, full stream reads and a max/min scan. The var
 * properties keep no state of their own. Each get and set goes straight to an OlapConfigItems
 * entry, so changes made through either side are seen by both.
 */
package kd.bos.olapServer2.common

import java.io.InputStream

internal const val INVALID_LSN = -1L
internal const val INVALID_CUBE_ID = -1
internal const val INVALID_TID = -1L
internal const val INVALID_ROWID = -1L
internal const val INVALID_PARTITION_ID = -1

internal const val MAX_MEASURE_BYTE_SIZE = 8000
internal const val MEASURE_CUT_BYTE_SIZE = 7960

internal var dynamicCalcEnabled:Boolean
get() = OlapConfigItems.dynamicCalc.value
set(v) {OlapConfigItems.dynamicCalc.value = v}

internal var dynamicCalcAndStored:Boolean
    get() = OlapConfigItems.dynamicCalcAndStored.value
    set(v) {OlapConfigItems.dynamicCalcAndStored.value = v}

/**
 * bitCount is a bit position, 0 for the lowest; for example, 5L.getBit(2) is true and
 * 5L.setFalse(2) is 1.
 */
internal fun Long.getBit(bitCount: Int) : Boolean = (this and (1L shl bitCount)) != 0L

internal fun Long.setTrue(bitCount: Int): Long = (this or (1L shl bitCount))

internal fun Long.setFalse(bitCount: Int): Long = (this and (1L shl bitCount).inv())

internal fun Int.getBit(bitCount: Int) : Boolean = (this and (1 shl bitCount)) != 0

internal fun Int.setTrue(bitCount: Int): Int = (this or (1 shl bitCount))

internal fun Int.setFalse(bitCount: Int): Int = (this and (1 shl bitCount).inv())

/**
 * Widens without sign extension, so (-1).toByte().toIntNoNegative() gives 255 and
 * (-1).toLongNoNegative() gives 4294967295L.
 */
internal fun Byte.toIntNoNegative() = toInt() and 0xFF
internal fun Byte.toLongNoNegative() = toLong() and 0xFF

internal fun Short.toIntNoNegative() = toInt() and 0xFFFF
internal fun Short.toLongNoNegative() = toLong() and 0xFFFF
internal fun Int.toLongNoNegative() = toLong() and 0xFFFFFFFF
/**
 * Requires 0 to 2147483647 inclusive, so -1L or 2147483648L throws IllegalArgumentException
 * instead of wrapping.
 */
internal fun Long.toIntNoNegative(): Int {
    require(this and 0x7FFFFFFF == this)
    return this.toInt()
}

/**
 * The same helpers in plain-function form, e.g. setTrue(0L, 63) for 0L.setTrue(63).
 */
@JvmName("toIntNoNegativeOf")
internal fun toIntNoNegative(value: Long): Int = value.toIntNoNegative()
@JvmName("toIntNoNegativeOf")
internal fun toIntNoNegative(value: Short): Int = value.toIntNoNegative()
@JvmName("toIntNoNegativeOf")
internal fun toIntNoNegative(value: Byte): Int = value.toIntNoNegative()
@JvmName("toLongNoNegativeOf")
internal fun toLongNoNegative(value: Int): Long = value.toLongNoNegative()
@JvmName("toLongNoNegativeOf")
internal fun toLongNoNegative(value: Short): Long = value.toLongNoNegative()
@JvmName("setTrueOf")
internal fun setTrue(value: Long, bitCount: Int): Long = value.setTrue(bitCount)
@JvmName("setFalseOf")
internal fun setFalse(value: Long, bitCount: Int): Long = value.setFalse(bitCount)
@JvmName("getBitOf")
internal fun getBit(value: Long, bitCount: Int): Boolean = value.getBit(bitCount)

/**
 * Counts the 64-bit words needed for bitCount bits, rounding up: 64 gives 1, 65 gives 2 and 0
 * gives 0.
 */
internal fun bitCountToLongCount(bitCount: Int) = if (bitCount and 0x3F == 0) bitCount shr 6 else (bitCount shr 6) + 1

internal fun bitCountToLongCount(bitCount: Long) = if (bitCount and 0x3F == 0L) bitCount shr 6 else (bitCount shr 6) + 1

@JvmName("bitCountToLongCountOf")
internal fun Int.bitCountToLongCount() = bitCountToLongCount(this)

@JvmName("bitCountToLongCountOf")
internal fun Long.bitCountToLongCount() = bitCountToLongCount(this)

/**
 * Returns the index of the lowest set bit at or above i, or -1 if there is none; i must be 0..63.
 * For example, 0b1010L.nextSetBit(2) is 3.
 */
internal fun Long.nextSetBit(i: Int): Int {
    require(i and 0x3F == i )
    return (this and (-1L shl i)).takeIf { it != 0L }?.countTrailingZeroBits() ?: -1
}

/**
 * Runs the same search over the inverted word, so 0b0111L.nextClearBit(0) is 3 and -1L gives -1.
 */
internal fun Long.nextClearBit(i: Int): Int {
    require(i and 0x3F == i)
    return this.inv().let{it and (-1L shl i)}.takeIf { it != 0L }?.countTrailingZeroBits() ?: -1
}


/**
 * Sentinel objects that equal only themselves, with readable toString output.
 */
val undefined: Any = object : Any() {
    override fun toString() = "Undefined"
}
val ignoreValue: Any = object : Any() {
    override fun toString() = "IgnoreValue"
}

val availableProcessors = Runtime.getRuntime().availableProcessors()

var computingTimeOut: Long
    get() = OlapConfigItems.computingTimeOutConfigItem.value
    set(value) { OlapConfigItems.computingTimeOutConfigItem.value = value }

var defaultWorkerCount: Int
    get() = OlapConfigItems.DefaultWorkerCountConfigItem.defaultWorkerCount
    set(value) {OlapConfigItems.DefaultWorkerCountConfigItem.defaultWorkerCount = value}

fun InputStream.readByteArray(bytes: ByteArray) = readByteArray(bytes, 0, bytes.size)

/**
 * Repeats read until len bytes land at offset or the stream ends. Returns the count read, which is
 * less than len only at end of stream.
 */
fun InputStream.readByteArray(bytes: ByteArray, offset: Int, len: Int): Int {
    var result = 0
    while (result < len){
        val l = this.read(bytes, offset + result, len - result)
        if(l < 0){
            return result
        }
        result += l
    }
    return len
}

val emptyIntArray = IntArray(0)
/**
 * Returns (max, min) of block over the items, so [3, 7, 5] gives (7, 3). An empty iterable gives
 * (Int.MAX_VALUE, Int.MIN_VALUE), so max < min signals no items.
 */
fun <T> Iterable<T>.maxAndMinOf(block: Function1<T>): Pair<Int, Int>{
    var max = Int.MIN_VALUE
    var min = Int.MAX_VALUE

    forEach {
        val e =block.invoke(it)
        if(max < e){
            max = e
        }

        if(min > e){
            min = e
        }
    }

    require(max >= min || (max == Int.MIN_VALUE && min == Int.MAX_VALUE))

    if(max < min) return Pair(Int.MAX_VALUE, Int.MIN_VALUE)

    return Pair(max, min)
}
