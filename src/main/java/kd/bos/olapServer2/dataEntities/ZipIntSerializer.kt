/*
 * Reads and writes one packed field in an IntArray, in one of three shapes chosen by the factory
 * methods. A fixed field has no bits and decodes to its fixed value. A one-int field sits at
 * firstBitOffset within data[firstDataIndex]. A two-int field keeps its low bits at the top of the
 * first int and the rest in the low bits of the second.
 */
package kd.bos.olapServer2.dataEntities

class ZipIntSerializer private constructor(val bitCount: Int,
                                           private val fixedValue:Int,
                                           val firstDataIndex: Int,
                                           private val firstBitOffset: Int,
                                           private val firstMark: Int,
                                           val secondDataIndex: Int,
                                           private val secondShrCount: Int,
                                           private val secondMark: Int){

    /**
     * The field is ORed into the first int and cannot clear bits there, so those bits must already
     * be zero. Bits shifted past bit 31 are written to the second int via value shr
     * secondShrCount. For a fixed field, require throws IllegalArgumentException when value
     * differs.
     */
    fun encode(data: IntArray, value: Int){
        if(bitCount == 0) {
            require(value == fixedValue)
        } else{
            data[firstDataIndex] = (value shl firstBitOffset) or data[firstDataIndex]
            if (secondDataIndex >= 0) {
                data[secondDataIndex] = value shr secondShrCount
            }
        }
    }

    /**
     * Example: offset 28, 6 bits, value 45. Encoding puts 13 into bits 28-31 and 45 shr 4 = 2 into
     * the second int. Decoding gives 45 ushr... specifically first ushr 28 = 13, and (2 and 3) shl
     * 4 = 32, so 32 or 13 = 45.
     */
    fun decode(data: IntArray): Int{
        return if(bitCount == 0){
            fixedValue
        } else if(secondDataIndex < 0) {
            (data[firstDataIndex] shr firstBitOffset) and firstMark
        }else{
            (data[firstDataIndex] ushr firstBitOffset) or
                    ((data[secondDataIndex] and secondMark) shl secondShrCount)
        }
    }

    companion object{
        /**
         * secondDataIndex -1 marks a field within one int; fixedValue -1 is unused because
         * bitCount is non-zero.
         */
        fun createByOne(bitCount:Int, firstDataIndex: Int, firstBitOffset: Int, firstMark: Int):ZipIntSerializer{
            return ZipIntSerializer(bitCount, -1, firstDataIndex, firstBitOffset, firstMark, -1, 0, 0)
        }

        fun createByTwo(bitCount: Int, firstDataIndex: Int, firstBitOffset: Int, twoDataIndex: Int, twoShrCount: Int, twoMark: Int):ZipIntSerializer{
            return ZipIntSerializer(bitCount, -1, firstDataIndex, firstBitOffset, 0, twoDataIndex, twoShrCount, twoMark)
        }

        /**
         * The data indexes are never read because bitCount 0 short-circuits both encode and
         * decode.
         */
        fun createByFix(fixedValue: Int):ZipIntSerializer{
            return ZipIntSerializer(0, fixedValue, -1, 0, 0, -1, 0, 0)
        }
    }
}
