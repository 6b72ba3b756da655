/*
 * Variables set by the script are kept in the backing map and always take precedence. Every other
 * name is resolved afresh on each lookup, and a name that no source knows reads as absent.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

import javax.script.SimpleBindings

import kd.bos.olapServer2.computingEngine.IComputingScope
import kd.bos.olapServer2.metadata.MemberCollection

/**
 * JavaScript 计算表达式的引擎作用域：脚本放入的变量照常保存；其他名称依次解析为
 * v/value 函数、内置函数、主维度上同名成员的值、同名因子（别名）的值。
 */
class JavaScriptObjectBindings(private val members: MemberCollection?, private val scope: IComputingScope) : SimpleBindings() {
    private val valueFunction = JavaScriptBuiltin.JsFunction("value") { args -> scope.getValue(args[0].toString()) }

    override fun containsKey(key: String): Boolean {
        // containsKey must agree with get, so a name counts as present exactly when resolve finds
        // it.
        return super.containsKey(key) || resolve(key) !== NotFound
    }

    override fun get(key: String): Any? {
        if (super.containsKey(key)) return super.get(key)
        val value = resolve(key)
        return if (value === NotFound) null else value
    }

    private fun resolve(name: String): Any? {
        if (name == "v" || name == "value") return valueFunction
        JavaScriptBuiltin.getBuiltin(name)?.let { return it }
        members?.tryGet(name)?.let { return scope.getValue(it) }
        // A RuntimeException from the scope means the name is unknown, and NotFound keeps that
        // case apart from a real null value.
        return try {
            scope.getValue(name)
        } catch (ex: RuntimeException) {
            NotFound
        }
    }

    private object NotFound
}
