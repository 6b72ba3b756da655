/*
 * Base for parsers that turn lambda expressions into computing units. All override-data lookups go
 * through one `OverrideDataParser` built from the same context, and the other-cube variants pass
 * the cube's name. `checkScopeAndExpress` enforces that every dimension the target fixes is also
 * fixed in every factor.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataSources.LambdaExpression
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.tools.Res

abstract class LambdaExpressionParser<TLambdaExpression: LambdaExpression, TComputingUnit: IComputingUnit>(protected val ctx: LambdaExpressionParserContext){
    private val overrideDataParser = OverrideDataParser(ctx);
    abstract fun parse(item: TLambdaExpression): TComputingUnit

    protected fun getOrCreateOverrideData(dimAndMembers: String) = overrideDataParser.getOrCreateOverrideData(dimAndMembers)

    protected fun getOrCreateMoreOverrideData(dimAndMembers: Array<String>) = overrideDataParser.getOrCreateMoreOverrideData(dimAndMembers)

    protected fun getOrCreateOtherCubeOverrideData(cube: Cube, dimAndMembers: String, measureIndex: Int) = overrideDataParser.getOrCreateOtherCubeOverrideData(cube.name, dimAndMembers, measureIndex)

    protected fun getOrCreateMoreOtherCubeOverrideData(cube: Cube, dimAndMembers: Array<String>, measureIndex: Int) = overrideDataParser.getOrCreateMoreOtherCubeOverrideData(cube.name, dimAndMembers, measureIndex)

    /**
     * Example: target [3, -1] with factor [-1, 2] throws on dimension 0, because the target fixes
     * it and the factor does not. A target value of -1 imposes no rule.
     */
    protected fun checkScopeAndExpress(target: OverrideData, factors: IFactorCollection, item: LambdaExpression){
        val dimensions = ctx.cube.dimensions

        for(factor in factors){
            for(i in 0 until target.count){
                if(target[i] > -1 && factor.data[i] < 0){
                    throw Res.getRuntimeException(Res.checkScopeAndExpress_2, item, dimensions[i].name)
                }
            }
        }
    }
}
