/*
 * Stores values in a dense in-memory array addressed by a multi-dimensional position.
 * IntArrayEncoder turns the position into a flat index derived from the per-dimension member
 * arrays. get reads through that index, and writers write through the same converter into the same
 * array.
 */
package kd.bos.olapServer2.storages.tempStorages

import kd.bos.olapServer2.common.OlapConfigItems
import kd.bos.olapServer2.memoryMappedFiles.IntArrayEncoder
import kd.bos.olapServer2.tools.Res

class MemorySubCube(dimAndMembers: Array<IntArray>) {
    private val converter: IntArrayEncoder
    private val values: Array<Any?>

    init {
        this.converter = IntArrayEncoder(dimAndMembers)
        // The size check runs before allocation, so a cube whose encoding exceeds the configured
        // hash-join maximum never allocates its array.
        if (this.converter.max > this.hashJoinMaxSize) {
            throw Res.getIllegalArgumentException(Res.memorySubCubeException_1, this.hashJoinMaxSize)
        }
        this.values = arrayOfNulls(this.converter.max)
    }

    private var hashJoinMaxSize: Int
        get() = OlapConfigItems.hashJoinMaxSizeConfigItem.value
        set(value) {
            OlapConfigItems.hashJoinMaxSizeConfigItem.value = value
        }

    operator fun get(pos: IntArray): Any? {
        val idx = this.converter.toX(pos)
        return this.values[idx]
    }

    /**
     * The writer shares this cube's values array, so its writes are visible to get.
     */
    fun createWriter(): MemorySubCubeWriter {
        return MemorySubCubeWriter(this.converter, this.values)
    }

    class MemorySubCubeWriter(private val converter: IntArrayEncoder, private val values: Array<Any?>) {
        operator fun set(pos: IntArray, v: Any?) {
            val idx = this.converter.toX(pos)
            this.values[idx] = v
        }
    }
}
