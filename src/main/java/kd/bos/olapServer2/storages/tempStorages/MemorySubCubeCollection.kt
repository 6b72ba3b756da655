/*
 * Gathers member IDs per dimension for each cube id and turns them into a MemorySubCube the first
 * time one is requested. merge adds members only until that first build; after it, merge throws
 * NotSupportedException. For a cube id that was never merged, getOrNull returns null and get
 * throws.
 */
package kd.bos.olapServer2.storages.tempStorages

import java.util.HashMap

import kd.bos.olapServer2.collections.IntHashSet
import kd.bos.olapServer2.common.NotSupportedException

class MemorySubCubeCollection {
    private val joinedCubeMap = HashMap<Int, MemorySubCubeBuilder>()

    fun merge(cubeId: Int, dimSize: Int, dimensionIndex: Int, value: IntArray) {
        val builder = this.joinedCubeMap.getOrPut(cubeId) { MemorySubCubeBuilder(dimSize) }
        // A built cube is frozen because its encoder was derived from the member sets at build
        // time.
        if (!builder.isBuild()) {
            builder.set(dimensionIndex, value)
        } else {
            throw NotSupportedException()
        }
    }

    fun getOrNull(cubeId: Int): MemorySubCube? {
        return this.joinedCubeMap[cubeId]?.build()
    }

    operator fun get(cubeId: Int): MemorySubCube {
        return this.joinedCubeMap[cubeId]?.build() ?: throw RuntimeException("get cubeId[$cubeId] joinedCube data error")
    }

    private inner class MemorySubCubeBuilder(private val dimSize: Int) {
        private val _dimArray: Array<IntHashSet?>
        @Volatile
        private var _lastValue: MemorySubCube? = null

        init {
            this._dimArray = arrayOfNulls(this.dimSize)
        }

        fun isBuild(): Boolean {
            return this._lastValue != null
        }

        operator fun set(dimensionIndex: Int, value: IntArray) {
            // The set for a dimension is created on its first merge and stored, so later merges
            // for that dimension add to the same set.
            val oldValues = this._dimArray[dimensionIndex] ?: IntHashSet()
                .apply { this@MemorySubCubeBuilder._dimArray[dimensionIndex] = this }
            oldValues.addRange(*value)
        }

        /**
         * Every dimension from 0 to dimSize-1 must have been merged at least once, or build throws
         * naming the first missing index. For example, dimSize 3 with dimensions 0 and 2 merged
         * fails with dimIndex 1. The volatile _lastValue lets the fast path skip the lock.
         */
        fun build(): MemorySubCube {
            val lastValue = this._lastValue
            // double-checked: the cube is built once, under the lock
            return if (lastValue != null) lastValue else synchronized(this) {
                this._lastValue
                    ?: MemorySubCube(
                        Array(this.dimSize) { i ->
                            this._dimArray[i]?.toArray()
                                ?: throw NotSupportedException("build joinedCube failed,dimIndex $i")
                        }
                    ).also { this._lastValue = it }
            }
        }
    }
}
