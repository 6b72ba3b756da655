/*
 * Splits cursor movement from data access. next advances only rowItr, while key and value are read
 * from rows.current, so the two must share one position for the pair to describe the same stored
 * row.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * 读出存储的行：rowItr 每前进一次停在一个存储行上，该行就是 rows 的当前条目。
 */
internal class StoredReader(
    private val rowItr: IIterator,
    private val rows: IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>
) : IDynamicCalcReader {
    override fun next(): Boolean = rowItr.next()

    override val currentDimensionKey: IDimensionKeys
        get() = rows.current.key

    override val currentValue: Any?
        get() = rows.current.value
}
