/*
 * Holds a fixed table of native functions that wrap ScriptBuiltin calls as Nashorn function
 * objects. Bindings look names up through getBuiltin, and scripts run in a context that
 * createJsContext builds around those bindings.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

import javax.script.Bindings
import javax.script.ScriptContext
import javax.script.SimpleScriptContext

import org.openjdk.nashorn.api.scripting.AbstractJSObject

/**
 * JavaScript 计算表达式的内置函数与脚本上下文。
 * 表达式中可以调用 v(name)/value(name) 取因子值，以及 ScriptBuiltin 中的 decimal、tryToDecimal、abs、
 * isEmpty、isNull、round、div、property；ScriptBuiltin 本身以 __builtin__ 的名字提供。
 */
object JavaScriptBuiltin {
    /**
     * 以 bindings 为引擎作用域创建脚本上下文。
     */
    fun createJsContext(bindings: Bindings): ScriptContext {
        val context = SimpleScriptContext()
        // Setting the bindings as the engine scope is what lets JavaScriptObjectBindings answer
        // the script's name lookups.
        context.setBindings(bindings, ScriptContext.ENGINE_SCOPE)
        return context
    }

    /**
     * Missing optional arguments are read with getOrNull and arrive as null. round needs a number
     * as its second argument, and property needs a non-null object and a string name, or the call
     * throws.
     */
    private val functions: Map<String, JsFunction> = hashMapOf(
        "decimal" to JsFunction("decimal") { args -> ScriptBuiltin.decimal(args.getOrNull(0)) },
        "tryToDecimal" to JsFunction("tryToDecimal") { args -> ScriptBuiltin.tryToDecimalOrDefault(args.getOrNull(0), args.getOrNull(1)) },
        "abs" to JsFunction("abs") { args -> ScriptBuiltin.abs(args.getOrNull(0)) },
        "isEmpty" to JsFunction("isEmpty") { args -> ScriptBuiltin.isEmpty(args.getOrNull(0)) },
        "isNull" to JsFunction("isNull") { args -> ScriptBuiltin.isNull(args.getOrNull(0)) },
        "round" to JsFunction("round") { args -> ScriptBuiltin.round(args.getOrNull(0), (args[1] as Number).toInt()) },
        "div" to JsFunction("div") { args ->
            if (args.size > 3 && args[3] != null)
                // For example, div(a, b, c, 2) calls the four-argument form with 2, while div(a,
                // b, c) and div(a, b, c, null) both call the three-argument form.
                ScriptBuiltin.div(args[0], args[1], args[2], (args[3] as Number).toInt())
            else
                ScriptBuiltin.div(args.getOrNull(0), args.getOrNull(1), args.getOrNull(2))
        },
        "property" to JsFunction("property") { args -> ScriptBuiltin.property(args[0]!!, args[1] as String) }
    )

    /**
     * 内置的名称（__builtin__ 与内置函数），不是内置名称时返回 null。
     */
    fun getBuiltin(name: String): Any? {
        if (name == ScriptBuiltin.builtin) return ScriptBuiltin
        return functions[name]
    }

    /**
     * 可以在脚本中调用的函数。
     */
    class JsFunction(private val name: String, private val body: (Array<out Any?>) -> Any?) : AbstractJSObject() {
        override fun isFunction(): Boolean = true

        /**
         * thiz is ignored, and the arguments go to body as given.
         */
        override fun call(thiz: Any?, vararg args: Any?): Any? = body(args)

        override fun getClassName(): String = "Function"

        override fun toString(): String = "function $name() { [native code] }"
    }
}
