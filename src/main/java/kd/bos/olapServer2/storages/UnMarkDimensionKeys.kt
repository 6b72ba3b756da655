/*
 * Extends a base key set, which covers the first dimensions, with keys for the remaining
 * dimensions. Those keys come from a partition item's marked dimension members, and both get and
 * array read the base part first and the marked part after it.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.dataEntities.DimensionKeysBase
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.partitions.EmptyPartitionItem
import kd.bos.olapServer2.metadata.partitions.IPartitionItem

/**
 * 表示一个未标记维度的键值集合
 * 当一个关系型的IDimensionKeys依存于一个IPartitionItem的时候，需要创建一个新的UnMarkDimensionKeys
 * @param cube  cube
 * @param partitionItem 分区项
 * @param baseKeys 基础键值集合
 */
class UnMarkDimensionKeys(cube: Cube,
                          partitionItem: IPartitionItem,
                          var baseKeys: IDimensionKeys) : DimensionKeysBase(cube) {
    private val _unMarkKeys:IntArray

    init {
        val dims = cube.dimensions
        val baseSize = baseKeys.count
        val unMarkSize = dims.count - baseSize
        // Slots start at -1 and stay -1 for an EmptyPartitionItem.
        this._unMarkKeys = IntArray(unMarkSize) { -1 }

        //生成未标记的维度键值
        if (partitionItem !is EmptyPartitionItem) {
            val marks = partitionItem.markDimensionsAndMembers
            if (DebugContext.traceEnabled)
                require(marks.size == unMarkSize)
            for (pair in marks) {
                val markDimension = pair.first
                val markMember = pair.second
                // Marked dimensions must come after the base keys. For example, with 3 base keys
                // and a mark on dimension 4 with member 7, slot 1 gets 7.
                require(markDimension.position >= baseSize)
                this._unMarkKeys[markDimension.position - baseSize] = markMember.position
            }
            if(DebugContext.traceEnabled){
                require(this._unMarkKeys.all { p->p>=0 })
            }
        }
    }

    override operator fun get(dimensionIndex:Int):Int{
        val baseSize = baseKeys.count
        return if(dimensionIndex < baseSize) baseKeys[dimensionIndex] else _unMarkKeys[dimensionIndex - baseSize]
    }

    override val array: IntArray
        get() = baseKeys.array + _unMarkKeys
}
