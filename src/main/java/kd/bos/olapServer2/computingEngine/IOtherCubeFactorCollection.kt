/*
 * Gives factor collections for other cubes, keyed by cube and measure index.
 */
package kd.bos.olapServer2.computingEngine

interface IOtherCubeFactorCollection {
    val others: Map<CubeMeasureKey, IFactorCollection>
    fun getOtherFactors(cubeId: Int, measureIndex: Int): IFactorCollection
}
