/*
 * Packs numbers, strings, booleans, UUIDs, byte arrays, custom streams, null and undefined into
 * one 64-bit token. Payloads that do not fit in the token go into the EncodeContext's buffers,
 * with their byte count kept in ctx.len. Tokens with bit 63 set hold a number directly (bit 62
 * sign, bits 60–61 scale, low 60 bits magnitude) and are read by decode(zipLong). Other tokens
 * keep a type in bits 60–63, a subtype or scale in bits 56–59, a length marker in bits 48–55 and
 * up to six inline bytes below; decode(zipLong, len) rebuilds inline payloads and decode(zipLong,
 * byteArray, len) rebuilds spilled ones. The version decides whether a zero token means null or
 * undefined.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import java.lang.reflect.AccessibleObject
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.util.UUID

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.getBit
import kd.bos.olapServer2.common.setTrue
import kd.bos.olapServer2.common.toLongNoNegative
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.Bits
import kd.bos.olapServer2.tools.Res

import org.decimal4j.immutable.Decimal6f
import sun.misc.Unsafe

/**
 * Mixed array.data Field value encoding conversion manager
 *
 * ## Null
 *
 *  **纯unsafe long值**     | **flag(0000)**
 *  --------------     | -------------------
 *  0000 0000          | 0000
 *
 *  ## 数字
 *
 *  **纯unsafe long值**     | **flag(0|1,scale:2bit)**
 *  --------------     | -------------------
 *  0000 0000          | 0000
 *
 *  ## 字符串
 *
 *  **字符串的UTF-8字节码unsafe long值（最多6个字节）** | **flag(0011,*字节长度,超过252时为255)**
 *  --------------     | -------------------
 *  0000 0000          | 0000
 *
 *  ## Bool
 *
 *  * True: 2305843009213693952L
 *  * False: 2377900603251621888L
 *
 *  ## Stream
 *
 *  **最大6字节值(或者null) | **byte flag(0111,超过252字节时为255)** +  1byte自定义数据类型**
 *  --------------     | -------------------
 *  0000 0000          | 0000
 */
class Encoding(private val version: EncodingVersion) : IEncoding {

    companion object {
        private val unsafe: Unsafe

        /**
         * Companion initializers run in source order, so this block must stay above the offset
         * properties, which need unsafe to be set.
         */
        init {
            val field = Unsafe::class.java.getDeclaredField("theUnsafe")
            AccessibleObject.setAccessible(arrayOf(field), true)
            unsafe = field.get(null) as Unsafe
        }

        /**
         * V3 encodes null as 5 shl 60, which frees the zero token to mean undefined; V2 encodes
         * null itself as zero.
         */
        fun create(isSupportUndefined: Boolean) = if (isSupportUndefined) Encoding(EncodingVersion.V3) else Encoding(EncodingVersion.V2)

        /**
         * These offsets let the encoder read BigDecimal's private unscaled value: intCompact holds
         * it when it fits in a long, otherwise intCompact equals INFLATED and intVal holds it.
         */
        private val intValOffset = unsafe.objectFieldOffset(BigDecimal::class.java.getDeclaredField("intVal"))
        private val intCompactOffset = unsafe.objectFieldOffset(BigDecimal::class.java.getDeclaredField("intCompact"))

        /**
         * powerDecimals[i] is 10^(i+1), so a divisor of 10^k is read at index k−1.
         */
        private val powerDecimals = longArrayOf(
            10L,
            100L,
            1000L,
            10000L,
            100000L,
            1000000L,
            10000000L,
            100000000L,
            1000000000L,
            10000000000L,
            100000000000L,
            1000000000000L,
            10000000000000L,
            100000000000000L,
            1000000000000000L
        )

        // 正数的小数位标记(scale: 0~3)
        private val decimalDotMarks = longArrayOf(
            setTrue(0L, 63),
            setTrue(1L shl 60, 63),
            setTrue(2L shl 60, 63),
            setTrue(3L shl 60, 63)
        )

        // 负数的小数位标记(scale: 0~3)
        private val negativeDecimalDotMarks = longArrayOf(
            setTrue(4L shl 60, 63),
            setTrue(5L shl 60, 63),
            setTrue(6L shl 60, 63),
            setTrue(7L shl 60, 63)
        )

        /**
         * Bounds for the slow path: any BigDecimal outside the long range is rejected before
         * rounding or stripping.
         */
        private val LongMaxValue = BigDecimal(Long.MAX_VALUE)
        private val LongMinValue = BigDecimal(Long.MIN_VALUE)

        private const val MAX_DECIMAL_SCALE = 15
        private const val INFLATED = Long.MIN_VALUE

        /**
         * The safe cast yields null when the intVal field is unset; callers only use it once
         * intCompact is INFLATED.
         */
        private fun getIntVal(value: BigDecimal): BigInteger? = unsafe.getObjectVolatile(value, intValOffset) as? BigInteger
        private fun getIntCompact(value: BigDecimal): Long = unsafe.getLongVolatile(value, intCompactOffset)

        /**
         * 数字编码
         *
         * Long：
         * [sign|nScale]+[上6个字节]
         *
         * BigInteger：
         * [sign|nScale]+[实际字节长度]+[unscale数组]
         *
         * @param ctx 需要字节转换时的内存上下文
         */
        private fun encodeBigDecimal(value: BigDecimal, ctx: EncodeContext): Long {
            // Fast path: a compact unscaled value with scale 0–15 skips rounding and stripping
            // entirely.
            val realScale = value.scale()
            val smallValue = getIntCompact(value)
            if (realScale in 0..MAX_DECIMAL_SCALE && smallValue != INFLATED) {
                return encodeSimpleNumber(smallValue, realScale, ctx)
            }
            if (value < LongMinValue || value > LongMaxValue) {
                throw Res.getNotSupportedException(Res.arrayJsonReaderException_8, LongMinValue, LongMaxValue, value)
            }

            // 精度专有字节
            var firstMask = 0L

            // 去除无用的小数位(1.00=>1)
            val value1 = if (realScale > MAX_DECIMAL_SCALE) value.setScale(MAX_DECIMAL_SCALE, RoundingMode.HALF_UP) else value
            // Scales above 15 are first rounded HALF_UP to 15 places, then trailing zeros are
            // dropped, which can shrink both scale and unscaled value.
            var d = value1.stripTrailingZeros()

            var scale = d.scale()

            // 负的scale(如1E+3)转换为普通表示
            if (scale < 0) {
                // A negative scale is rebuilt from the plain string, e.g. 1E+3 becomes 1000 with
                // scale 0 and unscaled 1000, which then takes the compact path.
                d = BigDecimal(d.toPlainString())
                scale = d.scale()
            }

            // After normalisation most in-range values are compact; only unscaled values wider
            // than a long continue past this check.
            val compactValue = getIntCompact(d)
            if (compactValue != INFLATED) {
                require(scale in 0..MAX_DECIMAL_SCALE)
                return encodeSimpleNumber(compactValue, scale, ctx)
            }

            val byteArray = ctx.byteArray

            val bigInteger = getIntVal(d) as BigInteger

            // The mask goes into bits 56–63: the scale fills bits 56–59, and 0x10 sets bit 60 so
            // negatives get type 1 while positives keep type 0.
            val unScalePart = if (bigInteger >= BigInteger.ZERO) {
                // 字节流精度字节
                firstMask = scale.toLong()
                bigInteger

            } else {
                // 标示负数
                firstMask = 0x10L or scale.toLong()
                bigInteger.negate()
            }

            require(scale >= 0)

            // The magnitude bytes sit in ctx.byteArray from offset 0; the token carries only type,
            // scale and the byte count in bits 48–55, and decode(zipLong, byteArray, len) reads
            // them back with readZipBigInteger.
            ctx.len = BytesTransform.writeZipBigInteger(unScalePart, byteArray, 0)
            return firstMask shl 56 or (ctx.len.toLong() shl 48)
        }

        /**
         * 支持CleanDecimal6Type Scale（最多6）的存储
         *
         * * 如果Decimal Scale <= 3 && (-1152921504606846975L <= long && long <= 1152921504606846975L)：直接存储于索引值
         * * 否则：不超过6字节时存储于索引值，超过6字节时写入ctx字节数组
         */
        private fun encodeSimpleNumber(uValue: Long, scale: Int, ctx: EncodeContext): Long {
            var long = uValue
            var finalScale = scale

            var mask = 0L

            // The limit ±(2^60−1) is the largest magnitude the 60 low bits hold, so small-scale
            // values become index numbers with no bytes written.
            if (scale <= 3 && long in -1152921504606846975L..1152921504606846975L) {

                return getNumberIndexValue(long, scale)
            }

            // When getLen differs from the scale, the value is divided by 10^(scale − len) and the
            // scale becomes len; for example, len 2 against scale 4 divides by powerDecimals[1] =
            // 100, turning 1234500 into 12345 at scale 2.
            val cleanDecimalLen = RealScale.getLen(long, finalScale)
            // Decimal值长度压缩
            if (cleanDecimalLen != finalScale) {

                long /= powerDecimals[finalScale - cleanDecimalLen - 1]
                finalScale = cleanDecimalLen

                // 压缩后 Decimal Scale <= 3：直接转换
                if (finalScale <= 3 && long in -1152921504606846975L..1152921504606846975L) {
                    return getNumberIndexValue(long, finalScale)
                }
            }

            // Long.MIN_VALUE has no positive counterpart, so it is stored as magnitude 0 under the
            // negative mask; decodeNumber maps a negative 0 back to MIN_VALUE.
            if (long >= 0) {
                mask = finalScale.toLong()
            } else {
                // 标示负数
                mask = 0x10L or finalScale.toLong()

                // 负63进制的MinValue = 0
                long = if (long == Long.MIN_VALUE) 0L else long.unaryMinus()
            }

            // Magnitudes up to 48 bits stay inline with length 6 and type 0 or 1, read by
            // decode(zipLong, len); larger ones are spilled as 8 bytes with length 8, read by
            // decode(zipLong, byteArray, len).
            return if (long in 0..0xFFFFFFFFFFFF/*6个字节*/) {
                //结果6个字节

                ctx.len = 6

                mask shl 56 or (6L shl 48) or long
            } else {
                ctx.len = Long.SIZE_BYTES

                Bits.putLongL(long, ctx.byteArray, 0)

                mask shl 56 or (8L shl 48)
            }
        }

        /**
         * 带小数位标记的索引值
         */
        private fun getNumberIndexValue(uValue: Long, scale: Int): Long {
            // Example: 125 at scale 1 gives 125 | 1 shl 60 | 1 shl 63; decode(zipLong) sees bit 62
            // clear, scale (0b1001 and 3) = 1, and returns 12.5. For −125 the mask 5 shl 60 also
            // sets bit 62, marking the sign.
            return if (uValue >= 0) {
                uValue or decimalDotMarks[scale]
            } else {
                (-uValue) or negativeDecimalDotMarks[scale]
            }

        }

        /**
         * 字符串编码
         * * 如果Encoding Length <= 6：  直接存储于Long值
         * * 如果Encoding Length > 6：   写入ctx字节数组
         * * 长度标志超过252时为255
         */
        private fun encodeString(value: String, ctx: EncodeContext): Long {
            // Kotlin's toByteArray defaults to UTF-8, matching the UTF-8 charset both decode
            // methods use.
            val byteArray = value.toByteArray()

            //byte数组编码长度
            val len = byteArray.size
            ctx.len = len

            // 3codeBit
            var result = 3L shl 60

            // Byte i lands in bits 8i to 8i+7; for example "ab" puts 0x6261 in the low bits, with
            // length 2 in bits 48–55.
            if (len <= 6) { //使用Long值存储
                for (i in 0 until len) {
                    result = result or (byteArray[i].toLongNoNegative() shl (8 * i))
                }

            } else {
                //用值存储,并指向定位
                val dst = ctx.getByteArray(len)
                // For longer strings the token keeps only the type and length marker; the bytes
                // live in the buffer obtained from ctx.
                byteArray.copyInto(dst)
            }

            // Lengths above 252 all show as 255 in the token, so the real length must come from
            // ctx.len.
            return result or ((if (len <= 252) len else 255).toLong() shl 48)
        }

        /**
         * 直接值，没有数据
         */
        private fun encodeBool(value: Boolean, ctx: EncodeContext): Long {
            ctx.len = 0
            // decode(zipLong, len) returns true only for exactly 2 shl 60; any other type-2 token,
            // including the subtype-1 false value, reads as false.
            return if (value) {
                2L shl 60
            } else {
                (2L shl 60) or (1L shl 56)
            }
        }

        /**
         * 值长度为0
         */
        private fun encodeNull(ctx: EncodeContext, encodingVersion: EncodingVersion): Long {
            ctx.len = 0

            // V2 null and undefined both encode as zero; only V3 gives null its own type 5.
            return when (encodingVersion) {
                EncodingVersion.V2 -> {
                    // Null值
                    0L
                }
                EncodingVersion.V3 -> {
                    5L shl 60
                }
            }
        }


        private fun encodeUndefined(ctx: EncodeContext): Long {
            ctx.len = 0

            // Undefined值
            return 0L
        }

        private fun encodeDecimal(value: Decimal6f, ctx: EncodeContext): Long {
            // Decimal6f always carries six decimal places, so its unscaled long is at scale 6.
            val long = value.unscaledValue()

            val len = RealScale.getLenAs6Scale(long)

            // A shorter len divides by 10^(6−len) via powerDecimals[5 − len]; for len 2 that is
            // powerDecimals[3] = 10000, so unscaled 1230000 becomes 123 at scale 2.
            return encodeSimpleNumber(if (len == 6) long else long / powerDecimals[5 - len], len, ctx)
        }

        private fun encodeUUID(value: UUID, ctx: EncodeContext): Long {
            // Needs at least 16 bytes in ctx.byteArray; the most significant half goes at offset 0
            // and the least at offset 8, the order decodeUUID reads back.
            val byteArray = ctx.byteArray
            Bits.putLongL(value.mostSignificantBits, byteArray, 0)
            Bits.putLongL(value.leastSignificantBits, byteArray, 8)
            ctx.len = 16

            // Type 4 carries no inline payload and is decoded only by decode(zipLong, byteArray,
            // len).
            return (4L shl 60) or (16L shl 48)
        }

        private fun encodeByteArray(value: ByteArray, ctx: EncodeContext): Long {
            // 最大6字节值(或者null) | byte flag(0111) + 第二标志1
            if (value.isEmpty()) {
                return (7L shl 60) or (1L shl 56)
            }

            val stream = ctx.createStream(value.size)
            stream.write(value)
            stream.flush()

            // The code reads ctx.len after the flush as the number of bytes written to the stream.
            val ctxLen = ctx.len
            // Subtype 1 marks a raw byte array for decodeByteArray; up to six bytes are copied
            // inline from value, and longer arrays keep only the length marker.
            return when (ctxLen) {
                0 -> (7L shl 60) or (1L shl 56)
                in 1..6 -> {
                    return (7L shl 60) or (1L shl 56) or (ctxLen.toLong() shl 48) or (Bits.getLongLL(value, 0, ctxLen))
                }
                else -> (7L shl 60) or (1L shl 56) or ((if (ctxLen <= 252) ctxLen else 255).toLong() shl 48)
            }
        }


        /**
         * 数据结构：
         * 最大6字节值(或者null) | byte flag(0111,超过252字节时为255) + 1byte自定义数据类型
         * @param value 数据对象
         */
        private fun encodeStream(value: IBoxedOutputStream, ctx: EncodeContext): Long {
            val dataTypeFlag = value.dataTypeFlag.toLong()
            // The flag lands in bits 56–59; decodeByteArray only handles subtypes 1 and 2 and
            // throws for any other.
            require(dataTypeFlag in 0..14)

            val stream = ctx.createStream(value.minCapacity)
            value.write(stream)
            stream.flush()

            // 第二标志 0~14为自定义存储
            // 第一标志为0111 = 7
            val ctxLen = ctx.len
            // Inline payloads here are read from ctx.current, the bytes the stream wrote, rather
            // than from the boxed value.
            return when (ctxLen) {
                0 -> {
                    (7L shl 60) or (dataTypeFlag shl 56)
                }
                in 1..6 -> {
                    (7L shl 60) or (dataTypeFlag shl 56) or (ctxLen.toLong() shl 48) or (Bits.getLongLL(ctx.current, 0, ctxLen))
                }
                else -> (7L shl 60) or (dataTypeFlag shl 56) or ((if (ctxLen <= 252) ctxLen else 255).toLong() shl 48)
            }
        }

        private fun encodeLong(value: Long, ctx: EncodeContext): Long {
            // Inside ±(2^60−1) a long becomes a scale-0 index number; outside it, 8 bytes are
            // spilled. Long.MIN_VALUE is written as 0 with mask 16, and decode with len 8 reads it
            // as a negative 0, giving MIN_VALUE.
            return if (value in -1152921504606846975L..1152921504606846975L) {
                getNumberIndexValue(value, 0)
            } else {
                // 标示负符号
                val mask = if (value >= 0) 0L else 16L

                val long = if (value >= 0) {
                    value
                } else {
                    // 负63进制的MinValue = 0
                    if (value == Long.MIN_VALUE) 0 else -value
                }

                ctx.len = Long.SIZE_BYTES

                Bits.putLongL(long, ctx.byteArray, 0)

                (mask shl 56) or (8L shl 48)
            }
        }

        /**
         * Every Int fits the 60-bit index form, so no bytes are written and ctx is left untouched.
         */
        private fun encodeInt(value: Int) = getNumberIndexValue(value.toLong(), 0)

        /**
         * 数字编码
         * @param pValue 无（符号)字节值
         * @param scale 0～15
         * @param sign 正负
         */
        private fun decodeNumber(pValue: Long, scale: Int, sign: Boolean): Any? {
            // sign true means non-negative; a negative zero magnitude stands for Long.MIN_VALUE.
            val uValue = if (sign) pValue
            else {
                // 负63进制的0值表示MinValue
                if (pValue == 0L) Long.MIN_VALUE else pValue.unaryMinus()
            }

            // Each bound is Long.MAX_VALUE / 10^(6−scale), so widening to six places cannot
            // overflow; for scale 1, 9223372036854775807 / 100000 gives 92233720368547. Values
            // past the bound become BigDecimal.
            return when (scale) {
                0 -> tryToInt(uValue)
                1 -> if (uValue in -92233720368547L..92233720368547L) Decimal6f.valueOfUnscaled(uValue, 1) else BigDecimal.valueOf(uValue, 1)
                2 -> if (uValue in -922337203685477L..922337203685477L) Decimal6f.valueOfUnscaled(uValue, 2) else BigDecimal.valueOf(uValue, 2)
                3 -> if (uValue in -9223372036854775L..9223372036854775L) Decimal6f.valueOfUnscaled(uValue, 3) else BigDecimal.valueOf(uValue, 3)
                4 -> if (uValue in -92233720368547758L..92233720368547758L) Decimal6f.valueOfUnscaled(uValue, 4) else BigDecimal.valueOf(uValue, 4)
                5 -> if (uValue in -922337203685477580L..922337203685477580L) Decimal6f.valueOfUnscaled(uValue, 5) else BigDecimal.valueOf(uValue, 5)
                6 -> Decimal6f.valueOfUnscaled(uValue, 6)
                else -> BigDecimal.valueOf(uValue, scale)
            }
        }

        /**
         * Scale-0 numbers come back as Int when they fit, otherwise as Long.
         */
        private fun tryToInt(value: Long): Any = if (value in Int.MIN_VALUE..Int.MAX_VALUE) {
            // Int 数字
            value.toInt()

        } else {
            // Long 数字
            value
        }

        /**
         * 数字编码
         * @param pValue 无（符号)字节值
         * @param scale 0～15
         * @param sign 正负
         */
        private fun decodeNumber(pValue: BigInteger, scale: Int, sign: Boolean) = if (sign) BigDecimal(pValue, scale) else BigDecimal(pValue.negate(), scale)

        private fun decodeUUID(ba: ByteArray): UUID {
            val most = Bits.getLongL(ba, 0)
            val least = Bits.getLongL(ba, Long.SIZE_BYTES)

            return UUID(most, least)
        }

        /**
         * copyOf(len) both copies and trims the caller's buffer to the payload length; subtype 2
         * reinterprets the bytes as an IntArray.
         */
        private fun decodeByteArray(byteArray: ByteArray, len: Int, secondDataType: Int, requireCopyByteArray: Boolean): Any = when (secondDataType) {
            1 -> if (requireCopyByteArray) byteArray.copyOf(len) else byteArray
            2 -> IntArrayByteBuffer(byteArray, 0, len).toIntArray()
            else -> {
                throw NotSupportedException("decode in heap error,not supported flag: $secondDataType")
            }
        }

        /**
         * shr is arithmetic, so index-number tokens (bit 63 set) give a negative dataType;
         * secondDataType isolates bits 56–59.
         */
        private val Long.dataType: Int get() = (this shr 60).toInt()
        private val Long.secondDataType: Int get() = ((this and (15L shl 56)) shr 56).toInt()
    }

    /**
     * 通过编码值转换为对象
     *
     * @param zipLong 编码令牌Long值
     * @return 自身值,用户需要区分、解析
     */
    override fun decode(zipLong: Long): Any? = if (zipLong == 0L)

        //指针值为0时，存在特殊情况下的对象
        when (version) {
            // Zero means null under V2 and undefined under V3, matching encodeNull and
            // encodeUndefined.
            EncodingVersion.V2 -> null
            EncodingVersion.V3 -> undefined
        }

    else {
        // 符号位
        val sign = !zipLong.getBit(62)

        // Bit 63 is not checked; any non-zero token is read in the index-number layout.
        val nScale = (zipLong.ushr(60) and 3L).toInt()

        // Keeps the 60-bit magnitude, dropping the flag, sign and scale bits.
        val pValue = zipLong and 0xFFF_FFFF_FFFF_FFFFL

        val uValue = if (sign) pValue
        else {
            // 负63进制的0值表示MinValue
            if (pValue == 0L) Long.MIN_VALUE else pValue.unaryMinus()
        }

        // Scale 0 yields Int or Long; scales 1–3 yield BigDecimal, never Decimal6f.
        if (nScale == 0) tryToInt(uValue) else BigDecimal.valueOf(uValue, nScale)
    }

    /**
     * 直接解析序列化的long数据进行快速解码；具体对象需要进一步解析的
     *
     * @param zipLong 编码Long
     * @param len zipLong存储字节长度
     * @return 自身转换对象
     */
    override fun decode(zipLong: Long, len: Int): Any? {
        // Handles only tokens whose payload is inline; index numbers (negative dataType), UUIDs
        // and unknown types reach the exception branch.
        return when (zipLong.dataType) {
            // Inline numbers keep their magnitude in the low 48 bits and their scale in bits
            // 56–59.
            0 -> decodeNumber(zipLong and 0xFFFFFFFFFFFF/*6个字节*/, zipLong.secondDataType, true)

            1 -> decodeNumber(zipLong and 0xFFFFFFFFFFFF/*6个字节*/, zipLong.secondDataType, false)

            2 -> //bool类型
                zipLong == (2L shl 60)
            3 -> { //小于6字节长度字符串

                // Reverses encodeString's packing, taking byte i from bits 8i to 8i+7.
                val byte = ByteArray(len)

                for (i: Int in 0 until len) {
                    byte[i] = ((zipLong shr (8 * i)) and 0xFF).toByte()
                }

                String(byte, 0, len, Charsets.UTF_8)
            }
            // Type 5 is the V3 null token.
            5 -> null
            7 -> {
                // Inline stream and byte-array payloads are unpacked into a fresh array, so no
                // copy is requested.
                val bytes = ByteArray(len)
                if (len != 0) {
                    Bits.putLongLL(zipLong, bytes, 0, len)
                }
                decodeByteArray(bytes, len, zipLong.secondDataType, false)
            }
            else -> {
                throw NotSupportedException("Could not decode the zipLong: $zipLong")
            }
        }
    }

    /**
     * 仅单纯反解析
     *
     * @param zipLong 编码Long
     * @param byteArray 字节值缓存空间
     * @param len zipLong存储字节长度
     *
     * @return entity数据
     */
    override fun decode(zipLong: Long, byteArray: ByteArray, len: Int): Any? {
        return when (zipLong.dataType) {
            // A length of 8 marks a long spilled by encodeSimpleNumber or encodeLong; other
            // lengths hold the zipped BigInteger from encodeBigDecimal.
            0 -> if (len == Long.SIZE_BYTES) decodeNumber(Bits.getLongL(byteArray, 0), zipLong.secondDataType, true) else decodeNumber(BytesTransform.readZipBigInteger(byteArray, 0, len), zipLong.secondDataType, true)

            1 -> if (len == Long.SIZE_BYTES) decodeNumber(Bits.getLongL(byteArray, 0), zipLong.secondDataType, false) else decodeNumber(BytesTransform.readZipBigInteger(byteArray, 0, len), zipLong.secondDataType, false)

            3 -> String(byteArray, 0, len, Charsets.UTF_8)
            4 -> decodeUUID(byteArray)
            5 -> null
            // The caller's buffer may be reused, so raw byte arrays are copied out.
            7 -> decodeByteArray(byteArray, len, zipLong.secondDataType, true)
            else -> {
                throw NotSupportedException("decode in heap error, zipLong = $zipLong")
            }
        }
    }


    /**
     * 进行MemoryMappedFile动态编码
     *
     * @param value 值对象,并且一直进行LinkArraySpec类型的值
     * @param ctx ctx动态上下文
     *
     * @return 值Long令牌
     */
    override fun encode(value: Any?, ctx: EncodeContext): Long {
        // Every branch except Int sets ctx.len (or writes a buffer) for the caller to store
        // alongside the token.
        return when (value) {
            is BigDecimal -> encodeBigDecimal(value, ctx)

            is Decimal6f -> encodeDecimal(value, ctx)


            is String -> encodeString(value, ctx)

            is Boolean -> // bool类型：一个指针存在两种类型（true、false）

                encodeBool(value, ctx)

            is Int -> encodeInt(value)

            is Long -> encodeLong(value, ctx)

            is UUID -> encodeUUID(value, ctx)

            is ByteArray -> encodeByteArray(value, ctx)

            is IBoxedOutputStream -> encodeStream(value, ctx)

            null -> encodeNull(ctx, version)

            else -> {
                // undefined is matched by identity, and any other unlisted type is rejected.
                if (value !== undefined) {
                    throw NotSupportedException("encode in heap error,notSupported")
                }
                encodeUndefined(ctx)    // 特殊标志
            }
        }
    }
}
