/*
 * Base for formula units that keeps the source formula text for toString while subclasses decide
 * how execute evaluates it.
 */
package kd.bos.olapServer2.computingEngine

/**
 * 表达式计算单元。
 */
abstract class ExpressionComputingUnit (
        protected val lambda: String,
        override val target: OverrideData,
        override val factors: IFactorCollection,
        override val computeMode: ComputeMode)  : IComputingUnit {
    abstract override fun execute(scope: IComputingScope): Any?

    /**
     * 输出原始表达式。
     */
    override fun  toString(): String  {
        return lambda
    }
}
