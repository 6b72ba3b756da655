/*
 * Presents a dimension key in which the override data replaces selected coordinates of a base key,
 * and every other coordinate falls back to the base key.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.dataEntities.DimensionKeysBase
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube

internal class OverrideKey(
        cube: Cube,
        private val baseKey: IDimensionKeys,
        private val data: OverrideData) : DimensionKeysBase(cube) {

    private var arrayCache: IntArray = emptyIntArray

    override fun get(dimensionIndex: Int): Int {
        val index = data[dimensionIndex]
        // A negative override entry means the dimension keeps its base value. For example, base
        // [2, 7] with override [-1, 5] reads as [2, 5].
        if (index < 0) {
            return this.baseKey[dimensionIndex]
        } else {
            return index
        }
    }

    override val array: IntArray
        get() {
            // The buffer is reallocated only when the size changes; otherwise it is refilled in
            // place, so an array returned earlier is overwritten on the next access.
            if (arrayCache.size != count) {
                val newCache = IntArray(count)

                for (i in 0 until count) {
                    newCache[i] = get(i)
                }

                arrayCache = newCache
            } else {
                for (i in 0 until count) {
                    arrayCache[i] = get(i)
                }
            }

            return arrayCache
        }
}
