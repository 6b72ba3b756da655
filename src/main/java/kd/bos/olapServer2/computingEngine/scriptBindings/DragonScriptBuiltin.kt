/*
 * Parses expression text into executable expression trees and supplies the built-in functions
 * those expressions can call. One idle engine is kept in an atomic slot: getDragonEngine takes it
 * out or builds and configures a new one, and parse hands it back through releaseDragonEngine in a
 * finally block. Each nested function class reads its arguments by evaluating sub-expressions
 * against the execute context, then passes the values to ScriptBuiltin, the computing scope or
 * plain string logic. Most classes also reject a wrong argument count in checkSubExprsDataType by
 * throwing a resource-based exception that carries the expected signature.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.DragonFunction
import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.exception.AbstractDragonException
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer2.computingEngine.IComputingScope
import kd.bos.olapServer2.server.OlapSession
import kd.bos.olapServer2.tools.Res

object DragonScriptBuiltin {

    // Holds one idle engine; a caller takes it out and puts it back when done.
    private val cachedDragonEngine = AtomicReference<DragonEngine>()

    /**
     * Emptying the slot with getAndSet(null) means two threads never hold the same engine. A
     * caller that finds the slot empty builds a new engine and registers every built-in on it.
     * DragonEngine.currentLocale is assigned from the session locale only on this build path; a
     * reused engine does not refresh it.
     */
    fun getDragonEngine() : DragonEngine {
        var cache = cachedDragonEngine.getAndSet(null)

        return if (cache == null) {
            cache = DragonEngine();
            DragonEngine.currentLocale = OlapSession.currentLocale
            registerFunctions(cache)
            cache
        } else cache
    }

    /**
     * Plain set overwrites the slot, so if two engines are released one after another, only the
     * last is kept and the other is left for garbage collection.
     */
    fun releaseDragonEngine(engine: DragonEngine) {
        cachedDragonEngine.set(engine)
    }

    /**
     * The finally block returns the engine to the cache on both success and failure. Grammar
     * errors get their message from getDragonEngineExceptionMsg, while any other exception uses
     * e.message, which may be null. Both kinds are rethrown as one runtime exception that includes
     * the original expression text.
     */
    fun parse(expression: String) : IExpr {
        val engine = getDragonEngine()

        try {
            return engine.parse(expression)
        } catch (e : AbstractDragonException) {
            val realExceptionMsg = DragonEngine.getDragonEngineExceptionMsg(e)
            throw Res.getRuntimeException(Res.expressionParserException_3, expression, realExceptionMsg)
        } catch (e : Exception) {
            throw Res.getRuntimeException(Res.expressionParserException_3, expression, e.message)
        } finally {
            releaseDragonEngine(engine)
        }
    }

    /**
     * Each function is registered under the name passed to its DragonFunction constructor, and
     * that name is how scripts call it.
     */
    private fun registerFunctions(engine: DragonEngine) {
        engine.register(ValueFun())
        engine.register(VFun())
        engine.register(DecimalFun())
        engine.register(AbsFun())
        engine.register(IsEmptyFun())
        engine.register(IsNullFun())
        engine.register(RoundFun())
        engine.register(DivFun())
        engine.register(TryToDecimalFun())
        engine.register(CubeFun())
        engine.register(PropertyFun())
        engine.register(StartsWithFun())
        engine.register(MFun())
    }


    /**
     * abs evaluates its single argument and leaves all numeric handling, including null, to
     * ScriptBuiltin.abs.
     */
    internal class AbsFun() : DragonFunction("abs") {
        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any? {
            val value = subExprs[0].execute(ctx)
            return ScriptBuiltin.abs(value)
        }

        override var returnDataType: Int = 0

        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
            // Arity is the only check here; the type of the value is left to ScriptBuiltin.
            if(subExprs.size != 1) {
                throw  Res.getNullPointerException(Res.scriptBuiltinException_1, "abs(value: object): object")
            }
        }
    }

    /**
     * decimal converts one evaluated argument through ScriptBuiltin.decimal and returns a non-null
     * result type.
     */
    internal class DecimalFun() : DragonFunction("decimal") {
        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any {
            val value = subExprs[0].execute(ctx)
            return ScriptBuiltin.decimal(value)
        }

        override var returnDataType: Int = 0

        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
            if(subExprs.size != 1) {
                throw  Res.getNullPointerException(Res.scriptBuiltinException_1, "decimal(value: object): object")
            }
        }
    }

    /**
     * The second argument is optional: tryToDecimal(x) passes a null default, while
     * tryToDecimal(x, 0) passes the evaluated 0 as the fallback.
     */
    internal class TryToDecimalFun() : DragonFunction("tryToDecimal") {
        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any? {
            val value = subExprs[0].execute(ctx)
            val default = if(subExprs.size == 2) {
                subExprs[1].execute(ctx)
            } else null

            return ScriptBuiltin.tryToDecimalOrDefault(value, default)
        }

        override var returnDataType: Int = 0

        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
            // Accepts one or two arguments, matching the optional default read in execute.
            if(subExprs.size != 1 && subExprs.size != 2) {
                throw  Res.getNullPointerException(Res.scriptBuiltinException_1, "tryToDecimal(value: object [, default: object]): object")
            }
        }
    }

    /**
     * isEmpty and isNull each evaluate one argument and return the Boolean computed by
     * ScriptBuiltin.
     */
    internal class IsEmptyFun : DragonFunction("isEmpty") {
        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any {
            val value = subExprs[0].execute(ctx)
            return ScriptBuiltin.isEmpty(value)
        }

        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
            if(subExprs.size != 1) {
                throw Res.getNullPointerException(Res.scriptBuiltinException_1, "isEmpty(value : object) : bool")
            }
        }

        override var returnDataType: Int = 6
    }

    internal class IsNullFun : DragonFunction("isNull") {
        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any {
            val value = subExprs[0].execute(ctx)
            return ScriptBuiltin.isNull(value)
        }

        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
            if(subExprs.size != 1) {
                throw Res.getNullPointerException(Res.scriptBuiltinException_1, "isNull(value : object) : bool")
            }
        }

        override var returnDataType: Int = 6
    }

    internal class RoundFun : DragonFunction("round") {
        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any? {
            val value = subExprs[0].execute(ctx)
            // A null digits value returns the input unrounded, so round(x, null) yields x. A
            // non-Int Number is truncated by toInt, so a digits value of 2.7 rounds to 2 places.
            // Any other type throws.
            val digits0 = subExprs[1].execute(ctx) ?: return value
            val digits : Int = when(digits0) {
                is Int -> digits0
                is Number -> digits0.toInt()
                else -> throw Res.getRuntimeException(Res.scriptBuiltException_3, "round", 2, "int")
            }

            return ScriptBuiltin.round(value, digits)
        }

        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
            if(subExprs.size != 2) {
                throw Res.getNullPointerException(Res.scriptBuiltinException_1, "round(value : object, digits : int) : object")
            }
        }

        override var returnDataType: Int = 0
    }

    /**
     * div always takes three arguments and optionally a fourth for digits. If the fourth is
     * present but null, the call behaves like the three-argument form.
     */
    internal class DivFun : DragonFunction("div") {
        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any? {
            val left = subExprs[0].execute(ctx)
            val right = subExprs[1].execute(ctx)
            // All three leading arguments are evaluated before the division, whatever the
            // right-hand value turns out to be.
            val valueOnRightIsZero = subExprs[2].execute(ctx)

            if(subExprs.size == 4) {
                val digits0 : Any? = subExprs[3].execute(ctx)

                return if(digits0 == null) {
                    ScriptBuiltin.div(left, right, valueOnRightIsZero)
                } else {
                    // digits is converted the same way as in round, so a value of 3.9 becomes 3.
                    val digits = when(digits0) {
                        is Int -> digits0
                        is Number -> digits0.toInt()
                        else -> throw Res.getRuntimeException(Res.scriptBuiltException_3, "round", 4, "int")
                    }

                    ScriptBuiltin.div(left, right, valueOnRightIsZero, digits)
                }
            } else {
                return ScriptBuiltin.div(left, right, valueOnRightIsZero)
            }
        }

        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
            if(subExprs.size != 3 && subExprs.size != 4) {
                throw Res.getNullPointerException(Res.scriptBuiltinException_1, "div(left : object, right : object, valueOnRightIsZero : object [, digits : int]) : object")
            }
        }

        override var returnDataType: Int = 0
    }

    /**
     * cube has no arity check, so any argument count gets past checkSubExprsDataType, but
     * execution always throws a not-supported exception.
     */
    internal class CubeFun : DragonFunction("cube") {
        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any? {
            throw Res.getNotSupportedException(Res.scriptBuiltinException_2)
        }

        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
        }

        override var returnDataType: Int = 0
    }

    /**
     * This helper is shared by value and v, whose check methods are empty, so arity is enforced
     * here at execution time. The argument must be a string expression node (isStringExpr checks
     * the node, not the runtime value). Its evaluated text is then looked up through
     * scope.getValue.
     */
    private fun valueDragon(scope: IComputingScope,subExprs: Array<out IExpr>, ctx: IExecuteContext) : Any? {
        if(subExprs.size == 0) throw Res.getNullPointerException(Res.scriptBuiltinException_1, "value(v : object) : object")
        if(subExprs.size > 1) throw Res.getRuntimeException(Res.scriptBuiltException_2, "value")
        if(!DragonEngine.isStringExpr(subExprs[0])) throw Res.getRuntimeException(Res.scriptBuiltException_3, "value", 1, "string")
        val str = subExprs[0].execute(ctx) as String
        return scope.getValue(str)
    }

    internal class ValueFun : DragonFunction("value") {
        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any? {
            // The context must be a DragonObjectBinding to reach the computing scope; any other
            // context type makes this cast throw ClassCastException.
            val scope = (ctx as DragonObjectBinding).scope
            return valueDragon(scope, subExprs, ctx)
        }

        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
        }

        override var returnDataType: Int = 0
    }

    internal class VFun : DragonFunction("v") {
        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any? {
            val scope = (ctx as DragonObjectBinding).scope
            return valueDragon(scope, subExprs, ctx)
        }

        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
        }

        override var returnDataType: Int = 0
    }

    internal class PropertyFun : DragonFunction("property") {
        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any? {
            // A null object throws, and a name that is not a String also throws. The two checks
            // report argument positions 1 and 2.
            val obj = subExprs[0].execute(ctx) ?: throw  Res.getRuntimeException(Res.scriptBuiltException_3, "obj", 1, "object")
            val name0 = subExprs[1].execute(ctx)
            val name = if(name0 is String) name0 else {
                throw Res.getRuntimeException(Res.scriptBuiltException_3, "name", 2, "String")
            }

            return ScriptBuiltin.property(obj, name)
        }

        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
            if(subExprs.size != 2) {
                throw Res.getNullPointerException(Res.scriptBuiltinException_1, "property(obj : object, name : String) : object")
            }
        }

        override var returnDataType: Int = 0
    }

    /**
     * m returns an Array of strings built without executing the arguments. Each argument must be a
     * string or ref node, and its encode() text loses the first and last characters; for example,
     * an encoded text of length 5 keeps the three characters at indices 1 to 3.
     */
    internal class MFun : DragonFunction("m") {
        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Any {
            return subExprs.mapIndexed { index, it ->
                if(DragonEngine.isStringExpr(it) || DragonEngine.isRefExpr(it)) {
                    // Drop the enclosing delimiters of the encoded expression
                    val str = it.encode()
                    str.substring(1, str.length - 1)
                } else {
                    // The reported position is index + 1, so the first argument is reported as
                    // position 1.
                    throw Res.getRuntimeException(Res.scriptBuiltException_3, "value", index + 1, "string or ref")
                }
            }.toTypedArray()
        }

        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
            // Any number of arguments from one upward is accepted.
            if (subExprs.size == 0) {
                throw Res.getNullPointerException(
                    Res.scriptBuiltinException_1,
                    "m(vararg str: String or Ref): Array<String>"
                )
            }
        }

        override var returnDataType: Int = 0
    }

    internal class StartsWithFun : DragonFunction("startsWith") {
        /**
         * A null str returns false immediately, before prefix is evaluated. A prefix that is null
         * or not a String throws.
         */
        override fun execute(ctx: IExecuteContext, subExprs: Array<out IExpr>): Boolean {
            val str = when(val it = subExprs[0].execute(ctx)) {
                is String -> it
                null -> return false
                else -> throw Res.getRuntimeException(Res.scriptBuiltException_3, "str", 1, "String")
            }
            val prefix = when(val it = subExprs[1].execute(ctx)) {
                is String -> it
                else -> throw Res.getRuntimeException(Res.scriptBuiltException_3, "prefix", 2, "String")
            }

            // ignoreCase defaults to false when only two arguments are given. When present, it
            // must evaluate to a Boolean; for example, startsWith("Abc", "a", true) returns true.
            val ignoreCase = if(subExprs.size < 3) false else {
                when(val it = subExprs[2].execute(ctx)) {
                    is Boolean -> it
                    else -> throw Res.getRuntimeException(Res.scriptBuiltException_3, "ignoreCase", 3, "Boolean")
                }
            }

            return str.startsWith(prefix = prefix, ignoreCase = ignoreCase)
        }

        override fun checkSubExprsDataType(subExprs: Array<out IExpr>) {
            if (subExprs.size != 2 && subExprs.size != 3) {
                throw Res.getNullPointerException(
                    Res.scriptBuiltinException_1,
                    "startsWith(str: String, prefix: String, ignoreCase: Boolean = false): Boolean"
                )
            }
        }

        override var returnDataType: Int = 6
    }
}
