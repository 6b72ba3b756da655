/*
 * Walks source rows and maps each one through the mapper operator into a target iterator, writing
 * the source row's key to the temp cube writer. Targets that are not stored points are written at
 * once. The first stored target found makes next() return true, and its iterator is parked in
 * lastItr. The following next() call resumes that iterator before reading more rows. Work stops
 * when rows run out or the continue token is cancelled.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.computingEngine.MutableKeyValueEntryWithRowIndex
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggMapper
import kd.bos.olapServer2.storages.SimpleRowKey

class VirtualMeasureDatabaseIterator(
    private val rowsItr: IReferenceIterator<MutableKeyValueEntryWithRowIndex<SimpleRowKey, Any?>>,
    private val _tempCubeWriter: DynamicCalcWorkspace.ITempCubeWriter,
    private val mapperOperator: DSCacheQuerySession.IMapperOperator,
    private val continueToken: IContinueToken
) : IIterator {

    // 找到存储点的迭代器，留到下一次next时继续处理
    private var lastItr: MultiDimensionAggMapper.IMapRowIterator? = null

    override operator fun next(): Boolean {
        lastItr?.run {
            // The iterator is still positioned on the stored target already reported. This next()
            // moves past it, and any targets left are written.
            if (this.next()) {
                putToTempCube(this)
            }

            // Cleared whether or not targets remained, so a parked iterator is resumed only once.
            lastItr = null
        }

        while (rowsItr.next() && continueToken.canContinue()) {// 如果是取消了，就不能继续了
            mapperOperator.mapperCore(rowsItr.current)?.run {
                if (this.next()) {
                    if (this.isStored) {
                        lastItr = this // 留作之后再用
                        return true
                    } else { // 非存储点，找到了就要立马存储，之后继续
                        putToTempCube(this)
                    }
                }
            }
        }

        return false
    }

    private fun putToTempCube(itr: MultiDimensionAggMapper.IMapRowIterator) {
        // The key written is the current source row's key. It is set once per remaining target.
        val targetKey = rowsItr.current.key

        // A do-while is used because the caller has already moved itr onto a target, so at least
        // one write is due.
        do {
            _tempCubeWriter.setKey(targetKey)
        } while (itr.next() && continueToken.canContinue())
    }
}
