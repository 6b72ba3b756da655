/*
 * Wraps VirtualImmutableListLong so that words the scanner reports as empty return 0 without
 * reading or filtering the underlying list.
 */
package kd.bos.olapServer2.collections

class VirtualImmutableListLongWithIndexScanner(
    dataList: IImmutableListInt,
    numberSetFilter: INumberSetFilter,
    private val scanner: IIndexScanner
) : IImmutableBitmap {
    private val realBitmap = VirtualImmutableListLong(dataList, numberSetFilter)

    override fun get(index: Long): Long {
        return if (scanner.isEmptyValue(index)) 0 else realBitmap[index]
    }
}
