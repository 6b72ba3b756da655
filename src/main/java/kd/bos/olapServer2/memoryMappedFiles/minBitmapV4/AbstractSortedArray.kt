package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

/**
 * A stored array of count entries whose keys (getIndex) ascend. Short arrays are scanned, longer
 * ones searched by halves.
 */
abstract class AbstractSortedArray(val count: Long) {

    /**
     * The key of entry i.
     */
    protected abstract fun getIndex(i: Long): Long

    /**
     * Up to this many entries are scanned one by one.
     */
    protected abstract val binarySearchThreshold: Long

    /**
     * The entry whose key is index, or -(insertion point) - 1 when there is none.
     */
    protected fun getRealIndex(index: Long): Long {
        if (count <= binarySearchThreshold) {
            var i = 0L
            while (i < count) {
                val key = getIndex(i)
                if (key == index) return i
                if (key > index) return -i - 1
                i++
            }
            return -count - 1
        }
        var low = 0L
        var high = count - 1
        while (low <= high) {
            val mid = (low + high) ushr 1
            val key = getIndex(mid)
            if (key < index) low = mid + 1
            else if (key > index) high = mid - 1
            else return mid
        }
        return -low - 1
    }
}
