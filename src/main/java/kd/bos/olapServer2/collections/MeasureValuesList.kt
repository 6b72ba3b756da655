/*
 * Stores rows of measure values column-wise, with one sparse list per measure indexed by row. The
 * lists are created lazily through measureCreator and cached in loadedMeasures, while the row
 * count lives in listMetadata. Writes spread each non-ignored value of an IMeasureValues into its
 * measure's list at the row index. Reads return a view that fetches each measure's value only when
 * asked, and flush forwards to the loaded lists.
 */
package kd.bos.olapServer2.collections

import java.io.Flushable
import kd.bos.olapServer2.common.ignoreValue
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata

class MeasureValuesList(
    private val listMetadata: IListMetadata,
    private val loadedMeasures: Array<IMutableSparseList<Any?>?>,
    private val measureCreator: (Int) -> IMutableSparseList<Any?>) :
    IMutableCanSetList<IMeasureValues>,
    Flushable {
    
    /**
     * On first use the list is created and stored in the shared array, so later reads, writes and
     * flush all see the same instance.
     */
    private fun getMeasure(index: Int): IMutableSparseList<Any?> {
        var list = loadedMeasures[index]
        if (list == null) {
            list = measureCreator(index)
            loadedMeasures[index] = list
        }
        return list!!
    }
    
    override val count: Long get() = listMetadata.count
    
    /**
     * The row is written before count is raised, so if set throws, count stays where it was.
     */
    override fun add(value: IMeasureValues): Long {
        val index = listMetadata.count
        set(index, value)
        listMetadata.count += 1
        return index
    }
    
    /**
     * One-entry cache for single-value writes; consecutive rows that target the same measure, say
     * index 3 twice, skip getMeasure on the second write.
     */
    private var _lastMeasureIndex = -1
    private var _lastMeasure: IMutableSparseList<Any?>? = null
    
    override operator fun set(index: Long, value: IMeasureValues) {
        if (value.count == 1) {
            val mi = value.firstMeasureIndex
            val measure = if (mi == _lastMeasureIndex && _lastMeasure != null)
                _lastMeasure!!
            else {
                val m = getMeasure(mi)
                _lastMeasure = m
                _lastMeasureIndex = mi
                m
            }
            val item = value.firstMeasureValue
            // ignoreValue means leave the existing cell untouched rather than store anything.
            if (item !== ignoreValue)
                measure[index] = item
        } else setMore(index, value)
    }
    
    private fun setMore(index: Long, value: IMeasureValues) {
        for (i in 0 until value.count) {
            val item = value.getMeasureValue(i)
            if (item !== ignoreValue) {
                val mi = value.getMeasureIndex(i)
                val measure = getMeasure(mi)
                measure[index] = item
            }
        }
    }
    
    /**
     * Exposes every measure slot, with the effective index equal to the measure index; each read
     * can create that measure's list through getMeasure.
     */
    private inner class LazyMeasureValues(val index: Long) : IMeasureValues {
        override val count: Int get() = loadedMeasures.size
        
        override fun getMeasureValue(effectiveMeasureIndex: Int): Any? {
            require(effectiveMeasureIndex in 0 until count)
            return getMeasure(effectiveMeasureIndex)[index]
        }
        
        override fun getMeasureIndex(effectiveMeasureIndex: Int): Int {
            require(effectiveMeasureIndex in 0 until count)
            return effectiveMeasureIndex
        }
    }
    
    override fun get(index: Long): IMeasureValues = LazyMeasureValues(index)
    
    /**
     * Reads a single cell without allocating a view object.
     */
    operator fun get(index: Long, measureIndex: Int): Any? = getMeasure(measureIndex)[index]
    
    override fun flush() {
        // Slots never loaded are null and are skipped, as are lists that do not implement
        // Flushable.
        loadedMeasures.forEach { (it as? Flushable)?.flush() }
    }
    
}
