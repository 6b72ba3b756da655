/*
 * Immutable pairing of a factor, the unit that reads it and that unit's sequence; toString shows
 * all three.
 */
package kd.bos.olapServer2.computingEngine

/**
 * 因子与依赖它的计算单元，unitSequence 为计算单元在依赖容器中的序号。
 */
class FactorUnit(val factor: Factor, val unit: IComputingUnit, val unitSequence: Int) {
    override fun toString(): String = "$unitSequence: $factor -> $unit"
}
