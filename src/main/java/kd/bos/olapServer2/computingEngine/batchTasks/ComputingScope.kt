/*
 * Serves as the per-row scope that expressions read values from. A caller first switches it to a
 * computing unit, a row key and an array of factor values. Expressions then look up values by
 * Factor, OverrideData, a main dimension Member or a dimension/member string; the last three are
 * resolved through the current unit's factor collection to a Factor whose id indexes the values
 * array. getInternalVariable hands out a lazily created JS script context or Dragon bindings, both
 * bound back to this scope. Asking for the JS context switches value conversion to JS rules for
 * the rest of this scope's life.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import javax.script.ScriptContext

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.computingEngine.ComputeMode
import kd.bos.olapServer2.computingEngine.Factor
import kd.bos.olapServer2.computingEngine.IComputingScope
import kd.bos.olapServer2.computingEngine.IComputingUnit
import kd.bos.olapServer2.computingEngine.IFactorCollection
import kd.bos.olapServer2.computingEngine.OverrideData
import kd.bos.olapServer2.computingEngine.OverrideSingleData
import kd.bos.olapServer2.computingEngine.scriptBindings.DragonObjectBinding
import kd.bos.olapServer2.computingEngine.scriptBindings.JavaScriptBuiltin
import kd.bos.olapServer2.computingEngine.scriptBindings.JavaScriptObjectBindings
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.tools.Res

import org.decimal4j.immutable.Decimal6f

/**
 * 计算作用域。
 * 本类通过切换设置了当前行的基础目标和因子值，并向表达式提供计算函数.
 * @see Factor
 */
class ComputingScope(private val cube: Cube, //计算单元所属的立方体
                     private val mainDimension: Dimension?  //计算单元的关联维度
) : IComputingScope {

    /**
     * Set to true by the first request for the JS context and never reset, so from then on
     * convertValue maps undefined and null to zero.
     */
    private var isJsEngine: Boolean = false
    //用于通过JS进行指标计算的脚本上下文
    private val jsContext: ScriptContext by lazy {
        // Created on first request and bound to the main dimension's members (null when there is
        // no main dimension) and to this scope.
        JavaScriptBuiltin.createJsContext(JavaScriptObjectBindings(mainDimension?.members, this))
    }
    //用于通过龙脉进行指标计算的脚本绑定
    private val dragonBindings: DragonObjectBinding by lazy {
        DragonObjectBinding(mainDimension?.members, this);
    }
    /**
     * Holds a SimpleRowKey of the cube until the first full switch.
     */
    private var _baseRowKey: IDimensionKeys = SimpleRowKey(cube) //当前行的标识属性
    private val targetKey: IDimensionKeys get() = _baseRowKey //当前行的标识属性
    /**
     * Empty until switched, so every factor lookup before then yields the converted form of null.
     */
    private var _values: Array<Any?> = arrayOf() //当前行的因子数值
    /**
     * Until the first full switch this is EmptyUnit, and lookups that go through the unit's
     * factors throw NotSupportedException.
     */
    private var _unit: IComputingUnit = EmptyUnit //当前正在处理的计算单元

    companion object {
        /**
         * Only index 0 and index 2 have branches in getInternalVariable; index 1 reaches the else
         * branch and throws.
         */
        const val JsComputingContext_Index = 0
        const val FelComputingContext_Index = 1
        const val DragonComputingContext_Index = 2
    }

    /**
     * 切换一个新的逻辑行上下文
     * @param unit              当前正在使用的计算单元
     * @param baseRowKey        当前逻辑行的标识属性
     * @param values            当前正在使用的因子数值
     */
    fun switch(unit: IComputingUnit,
        baseRowKey: IDimensionKeys,
        values: Array<Any?>) {
        // All three are replaced together so that unit lookups and the values array refer to the
        // same row.
        this._unit = unit
        this._baseRowKey = baseRowKey
        this._values = values
    }
    /**
     * 在不改变逻辑行的情况下，切换目标单元上下文
     * @param values            当前正在使用的因子数值
     */
    fun switch(values: Array<Any?>) {
        // Keeps the unit and row key, so the new array must be laid out by the same factor ids.
        this._values = values
    }
    /**
     * 获取当前行的因子数值
     * @param factor            要获取值的因子
     */
    override fun getValue(factor: Factor): Any? {
        // An id outside the array, for example id 5 with three values or a negative id, yields
        // null instead of an index error.
        val value = if (factor.id in 0.._values.size -1) _values[factor.id] else null
        return this.convertValue(value)
    }

    /**
     * 获取当前行的因子数值
     * @param data              要获取值的Data
     */
    override fun getValue(data: OverrideData): Any? {
        // Resolves the data to a Factor through the current unit and then reads it by id.
        return this.getValue(_unit.factors.getFactor(data))
    }

    /**
     * 获取当前行的因子数值
     *
     * @param member 成员
     * @return Object
     */
    override fun getValue(member: Member): Any? {
        //检测上下文是否正确
        if (mainDimension == null)
            // Member lookup needs a main dimension to place the member in.
            throw Res.getNullPointerException(Res.computingScopeException_1, member.name);
        // Builds a single-member override that puts the member's position at the main dimension's
        // position among the cube dimensions.
        val data = OverrideSingleData(cube.dimensions, mainDimension.position, member.position)
        return getValue(data)
    }

    private fun convertValue(value: Any?) : Any? {
        // In JS mode, undefined and null both become Decimal6f.ZERO, so scripts can do arithmetic
        // on missing factors. Otherwise undefined becomes null, and every other value is returned
        // unchanged.
        return if (isJsEngine)
            when (value) {
                undefined, null -> Decimal6f.ZERO
                else -> value
            }
        else if (value != undefined)
            value
        else
            null
    }

    /**
     * 获取当前行的因子数值
     * @param dimAndMembers     要获取值的数据维度及成员代码对列表 例如：Material:001;Matierl:002;Contract:c1001;Version:V002;
     */
    override fun getValue(dimAndMembers: String): Any? {
        // The string is parsed into a factor by the current unit's factor collection, using the
        // format shown above.
        return this.getValue(_unit.factors.getFactor(dimAndMembers))
    }

    override fun getInternalVariable(varIndex: Int): Any {
        return when (varIndex) {
            JsComputingContext_Index -> {
                // The flag is set before the context is returned, so values read by that script
                // are already converted by JS rules.
                isJsEngine = true
                this.jsContext
            }
            // Returning the Dragon bindings leaves the JS flag unchanged.
            DragonComputingContext_Index -> this.dragonBindings
            else -> throw NotSupportedException("the varIndex($varIndex) has no associated computingContext")
        }
    }

    /**
     * Placeholder unit used before the first switch: computeMode reports Default, and every other
     * member throws NotSupportedException.
     */
    private object EmptyUnit : IComputingUnit {
        override val target: OverrideData
            get() = throw NotSupportedException()

        override val factors: IFactorCollection
            get() = throw NotSupportedException()

        override val computeMode: ComputeMode
            get() = ComputeMode.Default

        override fun execute(scope: IComputingScope): Any? {
            throw NotSupportedException()
        }
    }
}
