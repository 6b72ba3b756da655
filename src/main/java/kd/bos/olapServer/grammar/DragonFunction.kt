package kd.bos.olapServer.grammar

import kd.bos.olapServer.grammar.expr.IExpr

/**
 * A function that expressions call by [name]. The engine checks the arguments with
 * [checkSubExprsDataType] when it parses a call, and hands them unevaluated to [execute].
 */
abstract class DragonFunction(val name: String) {
    /**
     * Data type of the result: DragonEngine.DATA_TYPE_OBJECT or DragonEngine.DATA_TYPE_BOOLEAN.
     */
    abstract var returnDataType: Int

    abstract fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any?

    abstract fun checkSubExprsDataType(subExprs: Array<out IExpr>)
}
