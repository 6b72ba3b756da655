/*
 * Pools copies of a base InputRow so they can be reused: buildInputRow hands them out in order,
 * and reset rewinds the cursor without discarding them.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.InputRow

/**
 * 被暂存的输入数据行
 */
class StashedInputRows(private val baseInputRow: InputRow) {
    private var _count = 0

    private val rowList = ArrayList<InputRow>()


    private fun genRow(): InputRow {
        val row = InputRow.copyFrom(baseInputRow)
        rowList.add(row)
        _count++
        return row
    }

    /**
     * 构建一个被存储的数据行
     */
    fun buildInputRow(): InputRow {
        // After a reset, rows built earlier are returned again with their last contents, not as a
        // fresh copy of the base.
        if (_count < rowList.size)
            return rowList[_count++]
        return genRow()
    }

    fun getInputRow(index: Int): InputRow {
        require(index < rowList.size)
        return rowList[index]
    }

    fun reset() {
        _count = 0
    }

    val count: Int
        get() {
            return _count
        }
}
