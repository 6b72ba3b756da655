/*
 * Builds one computing level from a command's expressions and runs it. Aggregate expressions that
 * can become multi-dimension aggregates are pooled on a shared axis and merged into a single
 * multi-dimension unit when run starts. Other expressions become units as soon as they are added,
 * and lambda expressions are parsed by the context's JavaScript or Dragon parser. Plain aggregate
 * and lambda expressions are rejected when a dimension they target is also in the level's filter.
 * run computes into a workspace, then copies the workspace's temporary data into the main cube.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.computingEngine.AggComputingUnit
import kd.bos.olapServer2.computingEngine.ComputeMode
import kd.bos.olapServer2.computingEngine.ComputingLevel
import kd.bos.olapServer2.computingEngine.DimensionFilterCollection
import kd.bos.olapServer2.computingEngine.ExpressionComputingUnit
import kd.bos.olapServer2.computingEngine.OverrideData
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.dataSources.AggAxis
import kd.bos.olapServer2.dataSources.AggExpression
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.DragonLambdaExpression
import kd.bos.olapServer2.dataSources.IExpressionItem
import kd.bos.olapServer2.dataSources.JsLambdaExpression
import kd.bos.olapServer2.dataSources.LambdaExpression
import kd.bos.olapServer2.dataSources.MultiDimensionAggExpression
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.transactions.WriteTransaction

class ComputingTaskBuilder(private val command:ComputingCommandInfo, private val ctx:ComputingContext, private val transaction: WriteTransaction?=null,
                           val computingLevel: ComputingLevel = ComputingLevel(ctx.cubeWorkspace.metadata, command, ctx.linkedCubes)) {
    /**
     * Progress marker: 0 before run, 1 while computing, 2 while copying to the main cube, 3 when
     * done; run proceeds only from 0.
     */
    private var _state = 0;

    /**
     * Collects aggregate expressions that can change to multi-dimension aggregates until
     * initTaskBuilder turns them into one unit.
     */
    private val axis = AggAxis()

    /**
     * Returns Any because the unit type depends on the expression: a multi-dimension unit, an
     * AggComputingUnit or an ExpressionComputingUnit; any other expression type throws.
     */
    fun convert(expressItem: IExpressionItem):Any{

        val cube = ctx.cubeWorkspace.metadata
        return if (expressItem is MultiDimensionAggExpression) {
            MultiDimensionAggComputingUnit.getMultiAggComputingUnit(cube, expressItem,ctx.mainDimension,this.computingLevel.filter)
        }else if (expressItem is AggExpression) {
            val aggMainDimension = checkAggExpressionCommand(ctx.mainDimension,expressItem)
            AggComputingUnit(cube.dimensions, expressItem, aggMainDimension, ComputeMode.Default)
        }
        else if (expressItem is LambdaExpression) {
            getComputingUnit(expressItem)
        }
        else {
            throw Res.getNotSupportedException(Res.computingCommandExecutorException_1,expressItem.javaClass)
        }
    }

    /**
     * Mergeable aggregates are only pooled here, while all others are converted and added to the
     * level at once.
     */
    fun add(aggExpression: AggExpression){
        if(aggExpression.canChangeToMultiAgg())
        {
            this.axis.expressionItems.add(aggExpression)
        }
        else {
            this.computingLevel.addAnyUnit(convert(aggExpression))
        }
    }
    /**
     * Wraps every pooled expression in one MultiDimensionAggExpression with a single axis; adds
     * nothing when none were pooled.
     */
    fun initTaskBuilder(){

        if(axis.expressionItems.isNotEmpty()){
            val newExpression:MultiDimensionAggExpression = MultiDimensionAggExpression();
            newExpression.addAxis(axis);
            this.computingLevel.addAnyUnit(convert(newExpression));
        }
    }

    /**
     * Requires a main dimension and rejects it when the level filter already contains it, because
     * the aggregate would write to a filtered dimension.
     */
    private fun checkAggExpressionCommand(mainDimension: Dimension?, expressItem: AggExpression): Dimension {
        if (mainDimension == null)
            throw Res.getNotSupportedException(Res.computingTaskBuilderException_2)

        if (this.computingLevel.filter.contains(mainDimension)) {
            throw Res.getRuntimeException(Res.checkScopeAndExpress_1,expressItem.toString(),mainDimension.name)
        }
        return mainDimension
    }
    private fun getComputingUnit(item: LambdaExpression): ExpressionComputingUnit {
        val result: ExpressionComputingUnit = when (item) {
            is JsLambdaExpression -> {
                ctx.jsParser.parse(item)
            }
            is DragonLambdaExpression -> {
                ctx.dragonParser.parse(item)
            }
            else -> {
                throw Res.getNotSupportedException(Res.computingCommandExecutorException_2,item.javaClass.simpleName)
            }
        }
        // The parsed unit's target tells which dimensions the lambda writes, so the scope check
        // can only run after parsing.
        checkScopeAndExpress(result.target, item)
        return result
    }

    private fun checkScopeAndExpress(target: OverrideData, item: LambdaExpression) {
        val dims = ctx.cubeWorkspace.metadata.dimensions
        val filters = this.computingLevel.filter
        // An entry above -1 counts as a dimension the expression writes. For example, if target[2]
        // is 5 and dims[2] is in the filter, this throws with that dimension's name.
        for (i in 0 until target.count) {
            if (target[i] > -1) {
                if (filters.contains(dims[i])) {
                    throw Res.getRuntimeException(Res.checkScopeAndExpress_1,item.expressLeft + " = " + item.expression,dims[i].name)
                }
            }
        }
    }
    fun run() {
        // Runs first so pooled aggregates are already in multiAggUnits when the emptiness check
        // below looks at them.
        this.initTaskBuilder()
         if(this._state != 0){
             throw IllegalArgumentException("Failed requirement.");
         }
        // With no units at all the call returns without creating a workspace and leaves the state
        // at 0.
        if (this.computingLevel.count == 0 && this.computingLevel.multiAggUnits.isEmpty()) {
            return
        }
        this.computingLevel.check()
        // use closes the workspace even when compute or the copy throws, leaving the state at 1 or
        // 2.
        ComputingWorkspace(ctx,computingLevel,ctx.tempPool,transaction).use {  workspace->
            this._state = 1
            StandardCommandStatistics.reportTimeState(CommandStatisticsItem.calculating)
            workspace.compute();
            this._state = 2;
            StandardCommandStatistics.reportTimeState(CommandStatisticsItem.writing)
            workspace.copyTempCubeDataToMainCube();
            StandardCommandStatistics.reportTimeState(CommandStatisticsItem.finishing)
        }
        this._state = 3;
    }
}
