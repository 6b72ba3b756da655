/*
 * A unit declares its target and factors, and execute turns the factor values read from a scope
 * into the target value.
 */
package kd.bos.olapServer2.computingEngine

/**
 * 计算单元：在作用域中由因子的值算出目标的值。
 */
interface IComputingUnit {
    /**
     * 计算结果写入的目标。
     */
    val target: OverrideData

    /**
     * 计算所依赖的因子。
     */
    val factors: IFactorCollection

    val computeMode: ComputeMode

    fun execute(scope: IComputingScope): Any?
}
