/*
 * Gives the generic range collection a factory that builds a plain range from start, length,
 * element byte size and position.
 */
package kd.bos.olapServer2.dataEntities

/**
 * Ranges of plain DynamicSizeRange items.
 */
class DynamicSizeRangeCollection : DynamicSizeRangeCollectionT<DynamicSizeRange>() {
    override fun createRange(start: Long, length: Long, elementByteSize: Int, position: Long): DynamicSizeRange {
        return DynamicSizeRange(start, length, elementByteSize, position)
    }
}
