/*
 * Declares the single operation that builds a bitmap marking workspace rows rejected by a filter
 * cube, given partitions to skip.
 */
package kd.bos.olapServer2.storages.invalidData

import java.util.BitSet

import kd.bos.olapServer2.metadata.Cube

interface IInvalidDataBitmapWriter {
    /**
     * 系统根据用户条件tmpCube和skipPartitions生成对应的bitmap(记录tmpCube和skipPartitions中不存在的工作空间(CubeWorkspace)数据)
     * 该方法调用时会额外往MutableBitmap中添加相关的数据
     * 		1、tmpCube满足要求的数据丢弃掉
     * 		2、skipPartitions对应的分区数据丢弃掉
     */
    fun setBitMap(tmpCube: Cube, skipPartitions: BitSet)
}
