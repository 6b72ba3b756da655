/*
 * Override data tied to another cube. It equals only other instances with the same cubeId,
 * measureIndex and override array, and it prints as the cube name followed by the base text.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.metadata.DimensionCollection

open class OverrideOtherCubeData(
        dimensions: DimensionCollection,
        overrideArray: IntArray,
        overrideCount: Int,
        overrideMeasure: Int,
        val cubeId: Int,
        private val cubeName: String,
        val measureIndex: Int) : OverrideMultiData(dimensions, overrideArray, overrideCount, overrideMeasure) {

    override fun equals(other: Any?): Boolean {
        if (other == null) return false

        if (other is OverrideOtherCubeData) {
            return this.cubeId == other.cubeId && this.measureIndex == other.measureIndex && OverrideMultiData.equals(this, other)
        } else return false
    }

    override fun hashCode(): Int {
        // Folds cubeId, and measureIndex shifted left by 8 bits, into the array-based hash.
        return super.hashCode() xor cubeId xor (measureIndex shl 8)
    }

    override fun toString(): String {
        return "$cubeName[ ${super.toString()}]"
    }
}
