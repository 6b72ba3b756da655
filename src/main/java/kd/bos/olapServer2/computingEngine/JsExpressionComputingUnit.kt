/*
 * Evaluates an expression's script text against the script context stored as internal variable 0
 * of the computing scope. When the engine supports compilation, the text is compiled once at
 * construction.
 */
package kd.bos.olapServer2.computingEngine

import javax.script.Compilable
import javax.script.CompiledScript
import javax.script.ScriptContext
import javax.script.ScriptEngine

class JsExpressionComputingUnit (lambda: String, target: OverrideData, factors: IFactorCollection, private val scriptEngine: ScriptEngine, computeMode: ComputeMode): ExpressionComputingUnit(lambda, target, factors, computeMode){
    /**
     * Null when the engine is not `Compilable`.
     */
    private val _compiledScript: CompiledScript? = (scriptEngine as? Compilable)?.compile(lambda)

    override fun execute(scope: IComputingScope): Any?{
        val jsContext = scope.getInternalVariable(0) as ScriptContext
        val compileValue = _compiledScript?.eval(jsContext)
        // Falls back to evaluating the raw text when there is no compiled script, and also
        // whenever the compiled script returns null.
        return compileValue ?: scriptEngine.eval(lambda, jsContext)
    }
}
