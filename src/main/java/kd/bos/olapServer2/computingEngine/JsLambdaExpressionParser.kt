/*
 * Converts a JS lambda expression into a computing unit. The compute mode is taken from the
 * expression text. The left side becomes the target override data, each right-side factor is
 * registered under its own text with its override data, and the unit shares the executor's script
 * engine.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataSources.JsLambdaExpression

class JsLambdaExpressionParser(ctx: LambdaExpressionParserContext): LambdaExpressionParser<JsLambdaExpression, JsExpressionComputingUnit>(ctx){
    override fun parse(item: JsLambdaExpression): JsExpressionComputingUnit{
        val mode = ComputingHelper.getComputeMode(item.expression)
        val target = getOrCreateOverrideData(item.expressLeft)
        val factors = FactorCollection()
        for (factor in item.expressRight) {
            factors.registerAlias(factor, getOrCreateOverrideData(factor))
        }
        return JsExpressionComputingUnit(item.expression, target, factors, ComputingCommandExecutor.jsScriptEngine, mode)
    }
}
