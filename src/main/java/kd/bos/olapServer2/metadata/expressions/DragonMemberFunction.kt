/*
 * Wraps a script expression string so it is parsed once on first use and then evaluated against a
 * member binding, with any failure rethrown as a runtime error naming the member and the source
 * text; the companion turns such a string into a plain function value.
 */
package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer2.computingEngine.scriptBindings.DragonScriptBuiltin
import kd.bos.olapServer2.tools.Res

internal class DragonMemberFunction(private val expStr: String) {
    private var _expr: IExpr? = null

    val expression: IExpr
        get() {
            // The parsed tree is cached after the first access, so later executions skip parsing.
            return _expr ?: DragonScriptBuiltin.parse(expStr).also { _expr = it }
        }

    fun execute(ctx: DragonMemberBinding): Any? {
        try {
            return expression.execute(ctx as IExecuteContext)
        } catch (e: java.lang.Exception) {
            throw Res.getRuntimeException(Res.dragonMemberFunction_1, e, ctx.memberName, expStr)
        }
    }

    companion object {
        fun toAggOperatorsFunction(aggOperatorsFunction: String): (DragonMemberBinding) -> Any? {
            val dragonMemberFunction = DragonMemberFunction(aggOperatorsFunction)
            // The bound reference keeps one instance alive, so every call shares its parse cache.
            return dragonMemberFunction::execute
        }
    }
}
