/*
 * Computes a formula by running a parsed Dragon expression tree against the execution context
 * stored in the scope. The original formula text and the target, factors and mode stay with the
 * base class.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer2.server.OlapSession

/**
 * 基于龙表达式的公式计算单元。
 */
class DragonExpressionComputingUnit(
        lambda: String,
        target: OverrideData,
        factors: IFactorCollection,
        computeMode: ComputeMode,
        val dragonNode: IExpr  // 即驱动表达式的语义树。
) : ExpressionComputingUnit(lambda, target, factors, computeMode) {
    /**
     * Sets the Dragon engine locale from the current session before running, so locale-dependent
     * evaluation follows that session.
     */
    override fun execute(scope: IComputingScope): Any? {
        DragonEngine.currentLocale = OlapSession.currentLocale
        // 内部变量2为表达式执行上下文
        var bindings = scope.getInternalVariable(2) as IExecuteContext
        return dragonNode.execute(bindings)
    }
}
