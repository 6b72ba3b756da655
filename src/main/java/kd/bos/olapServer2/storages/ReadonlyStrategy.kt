/*
 * Decides, cell by cell, which measure values in an incoming write are blocked by each measure's
 * read-only expression, which is evaluated against the values already stored. On each
 * modifiedValue call, allowWriteCell lazily builds and caches one executor per measure that has a
 * non-blank readonlyExpression. It evaluates each executor whose new value is not the ignoreValue
 * sentinel, and replaces blocked values with ignoreValue through setMeasureValue. The companion
 * parses each expression once and keeps the result in the measure's cache under
 * "readonlyExpression". A comparison of one loaded measure against a constant gets the shortcut
 * FastReadonlyExecutor; any other expression runs through a ComputingScope.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.IOpExpr
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.ignoreValue
import kd.bos.olapServer2.computingEngine.DragonLambdaExpressionParser
import kd.bos.olapServer2.computingEngine.IComputingUnit
import kd.bos.olapServer2.computingEngine.LambdaExpressionParserContext
import kd.bos.olapServer2.computingEngine.OverrideSingleData
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingScope
import kd.bos.olapServer2.computingEngine.scriptBindings.FactoryExpr
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.tools.Res
import kotlin.math.min

/**
 * Wraps an optional base strategy and delegates to it after read-only filtering; subclasses supply
 * the key and values of the row being written and decide where a blocked value is written.
 */
abstract class ReadonlyStrategy(private val baseStrategy: IAddOrUpdateStrategy<IMeasureValues>?, private val cube: Cube, private val measureSize: Int) :
    IAddOrUpdateStrategy<IMeasureValues> {
    final override fun allowAdd(): Boolean {
        // With no base strategy, adding new cells is always allowed.
        return baseStrategy?.allowAdd() ?: true
    }

    /**
     * Value set being written; allowWriteCell reads it for positions whose expression may need
     * filtering.
     */
    protected abstract val newValue: IMeasureValues

    protected abstract val currentKey: IDimensionKeys

    /**
     * Receives ignoreValue for each position whose read-only expression evaluates to true.
     */
    protected abstract fun setMeasureValue(effectiveMeasureIndex: Int, value: Any?)

    /**
     * @return True if at least one value can be written.
     */
    private fun allowWriteCell(
        originalValues: IMeasureValues,
        newValue: IMeasureValues
    ): Boolean {
        // The executor array is built from the first value set seen and then reused, so later
        // calls must use the same measure layout.
        val envCache = _envCache ?: initEnv(newValue)
        var hasAnyValue = false
        val key = this.currentKey
        for (env in envCache) {
            // Values already marked with the ignoreValue sentinel are not written anyway, so their
            // expression is skipped.
            if (ignoreValue !== newValue.getMeasureValue(env.i)) {
                // A true result means the measure is read-only for this key and its stored values.
                val invoke = env.invoke(key, originalValues)
                if (invoke) {
                    setMeasureValue(env.i, ignoreValue)
                    continue
                }
                if (!invoke) {
                    hasAnyValue = true
                }
            }
        }
        // Example: measureSize 3 with executors for two measures, both blocked, gives false || 3
        // != 2, so true, because the third measure has no expression and stays writable.
        return hasAnyValue || measureSize != envCache.size
    }

    /**
     * Holds only the measures that have an expression, each tagged with its position i in the
     * value set.
     */
    private var _envCache: Array<IReadonlyExpressionExecutor>? = null
    private fun initEnv(values: IMeasureValues): Array<IReadonlyExpressionExecutor> {
        return _envCache ?: run {
            // Capacity is capped at 1024 so a very wide measure list does not pre-allocate a large
            // array.
            val result = ArrayList<IReadonlyExpressionExecutor>(
                min(
                    measureSize,
                    1024
                )
            )
            for (i in 0..<measureSize) {
                // Position i in the value set maps to a cube measure through getMeasureIndex.
                val measure = cube.measures[values.getMeasureIndex(i)]
                measure.tryGetOrCreateReadonlyExpressionExecutor(i,cube)?.let{
                    result.add(it)
                }
            }
            result.toTypedArray<IReadonlyExpressionExecutor>().also { _envCache = it }
        }
    }

    /**
     * Filtering runs first, so the base strategy sees newValue after blocked positions were set
     * through setMeasureValue.
     */
    final override fun modifiedValue(index: Long, originalValue: IMeasureValues, newValue: IMeasureValues): IMeasureValues {
        allowWriteCell(originalValue, newValue)
        return baseStrategy?.modifiedValue(index, originalValue, newValue) ?: newValue
    }

    companion object {
        /**
         * Returns null for a blank expression. Otherwise it returns an executor bound to position
         * i, reusing the compiled form cached on the measure when there is one.
         */
        fun Measure.tryGetOrCreateReadonlyExpressionExecutor(i:Int,cube: Cube):IReadonlyExpressionExecutor?{
            val expression = this.readonlyExpression
            if(expression.isNullOrBlank()){
                return null
            }

            // A cached fast executor is shared between positions. Only the i wrapper is rebuilt
            // when the position differs.
            val executor = this.cache.tryGetCache("readonlyExpression")
            if (executor is FastReadonlyExpressionEnv) {
                return if (executor.i == i) {
                    executor
                }
                else{
                    FastReadonlyExpressionEnv(i,executor.fastExecutor)
                }
            }
            if(executor is IComputingUnit){
                return ReadonlyExpressionEnv(i,this,executor,cube)
            }

            val parser = DragonLambdaExpressionParser(
                LambdaExpressionParserContext(cube, null)
            )

            // The expression is parsed as a lambda with a placeholder target. Its factors must be
            // plain measure loads, which the checks below enforce.
            val readonlyUnit = parser.parse(
                expression,
                target = OverrideSingleData(cube.dimensions, 0, 0),
                expressRight = emptyList()
            )

            //先编译,再执行器校验.
            val loadMeasureFactors = IntArray(1+readonlyUnit.factors.count())

            // Factor ids index the array directly, so it holds one more slot than there are
            // factors. Any target reference, dimension override or missing measure override throws
            // NotSupportedException.
            readonlyUnit.factors
                .forEach {
                    if(it.isTarget){
                        throw Res.getNotSupportedException(Res.readonlyStrategyException_1, arrayOf(readonlyUnit))
                    }

                    if(it.data.overrideCount>0 ){
                        //TODO:OverrideDimension
                        throw Res.getNotSupportedException(Res.readonlyStrategyException_2, arrayOf(readonlyUnit))
                    }

                    if(it.data.overrideMeasure<0){
                        //TODO:OverrideMeasure
                        throw Res.getNotSupportedException(Res.readonlyStrategyException_3, arrayOf(readonlyUnit))
                    }

                    // Records which stored measure each factor id loads.
                    loadMeasureFactors[it.id] = it.data.overrideMeasure
                }

            val felNode = readonlyUnit.dragonNode

            //检查表达式是否简单
            //TODO:可以更高级的优化,例如使用模板,或者使用dragon-node的组合判断,或者识别出不用判断上个值的模式.

            val (fastFlag,constValue) = isFastMode(felNode)

            //fast模式
            if(fastFlag){
                // The fast path reads the measure loaded by factor id 1. For example, with a map
                // of {1→3} and a constant of 0, invoke compares stored measure 3 with 0.
                val fastExe = FastReadonlyExecutor(loadMeasureFactors[1],constValue)
                // The cached wrapper is created with position 0 and is rewrapped below for any
                // other position.
                val executor2 = FastReadonlyExpressionEnv(0,fastExe)
                this.cache.putCache("readonlyExpression", executor2)

                return if(executor2.i == i){
                    executor2
                }else{
                    FastReadonlyExpressionEnv(i,executor2.fastExecutor)
                }
            }else{
                // For the slow path the parsed unit is cached, and later calls build a new
                // ReadonlyExpressionEnv from it.
                this.cache.putCache("readonlyExpression", readonlyUnit)

                return ReadonlyExpressionEnv(i,this,readonlyUnit,cube)
            }
        }

        /**
         * Fast mode requires an equality with exactly two operands, a FactoryExpr on the left and
         * a constant on the right. Anything else returns (false, null).
         */
        private fun isFastMode(dragonNode:IExpr):Pair<Boolean,Any?>{
            if(DragonEngine.isOpEqual(dragonNode) && dragonNode is IOpExpr){
                if(dragonNode.subExprs.size == 2 && dragonNode.subExprs[0] is FactoryExpr){
                    if(DragonEngine.isConstant(dragonNode.subExprs[1])){
                        // The constant is evaluated once here; the context throws if evaluation
                        // tries to read any variable.
                        val constValue = dragonNode.subExprs[1].execute(object : IExecuteContext {
                            override fun getValue(expr: IExpr?): Any? {
                                throw NotSupportedException()
                            }
                        })
                        return Pair(true,constValue)
                    }
                }
            }

            return Pair(false,null)
        }

        fun withReadonlyStrategy(
            strategy: IAddOrUpdateStrategy<IMeasureValues>?,
            row: InputRow,
            cube: Cube,
            measures: Array<Measure>,
            measureSize: Int
        ): IAddOrUpdateStrategy<IMeasureValues>? {
            // Only the first measureSize measures count. If none of them has an expression, the
            // strategy is returned unwrapped and no filtering cost is added.
            val hasAnyReadonlyExpression = measures.filterIndexed{ i,_ ->
                i<measureSize
            }.any{
                measure-> !measure.readonlyExpression.isNullOrBlank()
            }

            return if (hasAnyReadonlyExpression) SaveReadonlyStrategy(
                row,
                strategy,
                cube,
                measureSize
            ) else strategy
        }

        /**
         * Overload for one computed measure: only mainMeasureMeta is checked, and the wrapper
         * filters a single position.
         */
        fun withReadonlyStrategy(
            strategy: IAddOrUpdateStrategy<IMeasureValues>?,
            measureValues: ComputingWorkspace.FixedMeasureValues,
            cube: Cube,
            mainMeasureMeta: Measure
        ): IAddOrUpdateStrategy<IMeasureValues>? {
            val hasAnyReadonlyExpression = !mainMeasureMeta.readonlyExpression.isNullOrBlank()

            return if (hasAnyReadonlyExpression) CalcReadonlyStrategy(
                measureValues,
                strategy,
                cube,
                measureSize = 1
            )
            else strategy
        }
    }

    /**
     * Common shape of the fast and general executors. i is the position in the value set, and
     * invoke returns true when that position is read-only.
     */
    interface IReadonlyExpressionExecutor{
        val i:Int

        fun invoke(key: IDimensionKeys, originalValues: IMeasureValues?):Boolean
    }

    private class FastReadonlyExecutor(private val factorLoadMeasureIndex:Int,private val constValue:Any?){
        fun invoke(key: IDimensionKeys, originalValues: IMeasureValues?):Boolean{
            // Null stored values give a null operand, which is then compared with the constant by
            // DragonEngine.valueEquals.
            val value = originalValues?.getMeasureValue(factorLoadMeasureIndex)
            return DragonEngine.valueEquals(value,constValue)
        }
    }

    /**
     * Binds a shared FastReadonlyExecutor to one value-set position.
     */
    private class FastReadonlyExpressionEnv(override val i:Int,val fastExecutor:FastReadonlyExecutor):IReadonlyExpressionExecutor{
        override fun invoke(key: IDimensionKeys, originalValues: IMeasureValues?):Boolean{
            return fastExecutor.invoke(key,originalValues)
        }
    }

    /**
     * General executor for an expression outside the fast pattern. It validates the factors again
     * on construction and keeps a value buffer and a ComputingScope that every invoke reuses.
     */
    private class ReadonlyExpressionEnv(override val i:Int,val measure: Measure,val readonlyExpression:IComputingUnit,cube: Cube):IReadonlyExpressionExecutor{
        private val _factorLoadMeasureIndex:IntArray
        private val _values:Array<Any?>
        private val _computingScope:ComputingScope
        init {
            val loadMeasureFactors = IntArray(1+readonlyExpression.factors.count())

            readonlyExpression.factors
                .forEach {
                    if(it.isTarget){
                        throw Res.getNotSupportedException(Res.readonlyStrategyException_1, arrayOf(readonlyExpression))
                    }

                    if(it.data.overrideCount>0 ){
                        //TODO:OverrideDimension
                        throw Res.getNotSupportedException(Res.readonlyStrategyException_2, arrayOf(readonlyExpression))
                    }

                    if(it.data.overrideMeasure<0){
                        //TODO:OverrideMeasure
                        throw Res.getNotSupportedException(Res.readonlyStrategyException_3, arrayOf(readonlyExpression))
                    }

                    loadMeasureFactors[it.id] = it.data.overrideMeasure
                }
            _factorLoadMeasureIndex = loadMeasureFactors

            // Slot 0 of the buffer is never filled, matching the factor-id indexing above.
            _values = arrayOfNulls<Any>(_factorLoadMeasureIndex.size)
            _computingScope = ComputingScope(cube, mainDimension = null)
        }

        override fun invoke(key: IDimensionKeys, originalValues: IMeasureValues?):Boolean{
            val length = _factorLoadMeasureIndex.size
            // Each factor slot is reloaded on every call. The slots are null when there are no
            // stored values.
            for(i in 1..<length){
                _values[i] = originalValues?.getMeasureValue(_factorLoadMeasureIndex[i])
            }

            _computingScope.switch(readonlyExpression,key,_values)

            val result = readonlyExpression.execute(_computingScope)

            // The expression must yield a Boolean. Any other result, null included, throws
            // NotSupportedException.
            if (result is Boolean) {
                return result
            }

            throw Res.getNotSupportedException(Res.readonlyStrategyException_4, arrayOf(readonlyExpression))
        }
    }
}
