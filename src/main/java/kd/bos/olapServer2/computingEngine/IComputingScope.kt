/*
 * Read side of a computation, through which a unit asks for the current row's values by factor,
 * override data, main-dimension member or alias text.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.metadata.Member

/**
 * 计算作用域：向计算单元提供当前逻辑行上各因子的值。
 */
interface IComputingScope {
    fun getValue(factor: Factor): Any?

    fun getValue(data: OverrideData): Any?

    /**
     * 主维度上某成员的值。
     */
    fun getValue(member: Member): Any?

    /**
     * 按因子的别名（维度及成员代码）取值。
     */
    fun getValue(dimAndMembers: String): Any?

    /**
     * 表达式引擎使用的内部变量，例如脚本上下文。
     */
    fun getInternalVariable(varIndex: Int): Any
}
