/*
 * Lays out a tuple of non-negative ints as bit fields in a compact IntArray by producing one
 * ZipIntSerializer per value. Each add call appends a serializer. Variable-width fields are placed
 * at the running bit offset, which then advances by the field's bit count. Fixed fields take no
 * bits. The order of add calls therefore fixes the layout, and encoding and decoding must use the
 * same serializer array; getZipIntArraySize tells how many ints that array needs.
 */
package kd.bos.olapServer2.dataEntities

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

class ZipIntArraySerializerBuilder {

    /**
     * Serializer i handles the i-th value of the tuple, in the order the add calls were made.
     */
    private val _serializers = ArrayList<ZipIntSerializer>()

    /**
     * Index of the next free bit across the whole packed array, counted from bit 0 of data[0].
     */
    private var _offset = 0

    fun addFixedMember(member: Member){
        addFixedValue(member.position)
    }

    /**
     * Does not advance _offset: a fixed field stores nothing, and encoding only checks that the
     * value equals fixedValue.
     */
    fun addFixedValue(fixedValue: Int){
        require(fixedValue>=0)
        _serializers.add(ZipIntSerializer.createByFix(fixedValue))
    }

    /**
     * There are three layouts. Dimensions supporting simple members get a full 31-bit field via
     * Int.MAX_VALUE. A dimension with one real member is fixed to that member's position.
     * Otherwise the width comes from nextUnusedPosition, for example 5 gives 3 bits.
     */
    fun add(dimension: Dimension){
        if(dimension.isSupportSimpleMember)
            add(Int.MAX_VALUE)
        else if(dimension.members.realCount == 1)
            addFixedMember(dimension.members.first())
        else
            add(dimension.members.nextUnusedPosition)
    }

    fun add(maxValues: IntArray){
        for(maxValue in maxValues)
            add(maxValue)
    }

    fun add(maxValue: Int){
        val result = buildZipIntSerializer(maxValue, _offset)
        _serializers.add(result)
        _offset += result.bitCount
    }

    fun build(): Array<ZipIntSerializer>{
        return _serializers.toTypedArray()
    }

    /**
     * maxValue 1 allows only 0, so no bits are needed. Example of spilling: offset 28 and 6 bits
     * give index 0, bit offset 28, and 32-28-6 = -2, so the field spills: second index 1, shift 4,
     * mask ~(-1 shl 2) = 3. Example of fitting: offset 5 and 3 bits give mask ~(-1 shl 3) = 7.
     */
    private fun buildZipIntSerializer(maxValue:Int, offset: Int):ZipIntSerializer{
        require(maxValue > 0)
        require(offset >= 0)
        val bitCount = if(maxValue == 1) 0 else getNeedBitCount(maxValue)
        if(bitCount == 0){
            return ZipIntSerializer.createByFix(0)
        }
        val firstDataIndex = offset / 32
        val firstBitOffset = offset % 32
        var towDataIndex:Int = 0
        var towShrCount:Int = 0
        var firstMark :Int = 0
        var towMark :Int = 0
        // the value does not fit in the remaining bits of the first int and spills into the next one
        return if(32 - firstBitOffset - bitCount < 0){
            towDataIndex = firstDataIndex + 1
            towShrCount = 32 - firstBitOffset
            towMark = (-1 shl (bitCount - towShrCount)).inv()
            ZipIntSerializer.createByTwo(bitCount, firstDataIndex, firstBitOffset, towDataIndex, towShrCount, towMark)
        }else{
            firstMark = (-1 shl bitCount).inv()
            ZipIntSerializer.createByOne(bitCount, firstDataIndex, firstBitOffset, firstMark)
        }
    }

    companion object{

        /**
         * Ceiling division of the total bit count by 32: 40 bits give 39/32+1 = 2 ints. With 0
         * bits, -1/32 truncates to 0, giving 1.
         */
        fun getZipIntArraySize(serializers: Array<ZipIntSerializer>):Int{
            return  run {
                var result = 0
                for(elem in serializers)
                    result += elem.bitCount
                result
            }.let {
                (it - 1) / 32 + 1
            }
        }

        /**
         * One serializer per cube dimension, in dimension order, so key i of a row maps to
         * serializer i.
         */
        fun createSerializer(cube: Cube): Array<ZipIntSerializer> {
            return ZipIntArraySerializerBuilder().run {
                for (dim in cube.dimensions)
                    add(dim)
                build()
            }
        }

        /**
         * Returns the index of the highest set bit plus one: 0 gives 0, 4 and 5 give 3,
         * Int.MAX_VALUE gives 31.
         */
        fun getNeedBitCount(maxValue: Int): Int{
            require(maxValue >= 0)
            var v = maxValue
            var count = 0
            while (v != 0) {
                v = v shr 1
                count++
            }
            return count
        }
    }
}
