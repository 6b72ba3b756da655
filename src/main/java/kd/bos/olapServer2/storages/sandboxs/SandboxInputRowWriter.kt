/*
 * Adapts IInputRowWriter so that writes land in a SandboxInputRowList instead of the real cube.
 * Every supported write runs under the list's write lock and keeps only the first measure value. A
 * real-cube writer is used only to find the row indexes of existing keys. Redo, rollback, add4Calc
 * and getKeyIndex throw not-supported exceptions.
 */
package kd.bos.olapServer2.storages.sandboxs

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.metadata.sandboxs.SandboxUtils
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter
import kotlin.concurrent.write

internal class SandboxInputRowWriter(
    private val sandBoxList: SandboxInputRowList,
    cubeWorkspace: CubeWorkspace,
    private val _strategy: IAddOrUpdateStrategy<IMeasureValues>?) : IInputRowWriter {

    /**
     * Created on first use, so writes that never need a real-cube lookup never open a writer.
     */
    private val _realCubeIndexMap = lazy { cubeWorkspace.createWriter(null) }

    override fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean {
        return sandBoxList.dataLock.write {
            // The lookup runs inside the sandbox write lock, so the row index and the dictionary
            // choice are settled together.
            sandBoxList.addOrUpdate(key, value.getMeasureValue(0)) {
                _realCubeIndexMap.value.getKeyIndex(it)
            }
        }
    }

    override fun addOrUpdate4Calc(key: IDimensionKeys, value: IMeasureValues) {
        sandBoxList.dataLock.write {
            sandBoxList.addOrUpdate4Calc(key, value.getMeasureValue(0))
        }
    }

    override fun add4Calc(key: IDimensionKeys, values: IMeasureValues) {
        throw SandboxUtils.notSupportedException("add4Calc")
    }

    override fun add4Redo(partitionId: Int, key: IDimensionKeys, values: IMeasureValues, expectRowIndex: Long) {
        throw SandboxUtils.notSupportedException("add4Redo")
    }

    override fun update4Calc(rowIndex: Long, values: IMeasureValues) {
        sandBoxList.dataLock.write {
            sandBoxList.update4Calc(rowIndex, values.getMeasureValue(0))
        }
    }

    override fun addOrUpdate4Redo(partitionId: Int, key: IDimensionKeys, values: IMeasureValues) {
        throw SandboxUtils.notSupportedException("addOrUpdate4Redo")
    }

    override fun update4Redo(partitionId: Int, rowIndex: Long, values: IMeasureValues, expectOldValue: IMeasureValues?) {
        throw SandboxUtils.notSupportedException("update4Redo")
    }

    override fun isRowNeedRollback(partitionId: Int, rowIndex: Long, rollbackTid: Long): Boolean {
        throw SandboxUtils.notSupportedException("isRowNeedRollback")
    }

    override fun rollback(partitionId: Int, rowIndex: Long, undoTid: Long, undoValues: IMeasureValues) {
        throw SandboxUtils.notSupportedException("rollback")
    }

    override fun getKeyIndex(key: IDimensionKeys): Long {
        throw SandboxUtils.notSupportedException("getKeyIndex")
    }

    /**
     * Flushing under the write lock keeps concurrent writers from changing the dictionaries
     * mid-flush.
     */
    override fun force() {
        sandBoxList.dataLock.write { sandBoxList.flush() }
    }

    override fun close() {
        // Checking isInitialized avoids creating a writer just to close it.
        if (_realCubeIndexMap.isInitialized()) {
            _realCubeIndexMap.value.close()
        }
    }
}
