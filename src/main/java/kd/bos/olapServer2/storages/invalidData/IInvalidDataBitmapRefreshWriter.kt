/*
 * Declares a writer that can redo the validity bitmap for rows added while setBitMap ran, and that
 * can be flushed and closed.
 */
package kd.bos.olapServer2.storages.invalidData

import java.io.Closeable
import java.io.Flushable

import kd.bos.olapServer2.metadata.Cube

interface IInvalidDataBitmapRefreshWriter : IInvalidDataBitmapWriter, Flushable, Closeable {
    /**
     * 调用setBitMap设置了有效性bitmap后，提交时系统发现有新分区数据(在生成setBitMap过程，分区有新数据添加),系统提交时又要调用该函数
     */
    fun refreshSetBitMap(tmpCube: Cube)
}
