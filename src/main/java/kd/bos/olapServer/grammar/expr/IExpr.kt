package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext

/**
 * A node of a parsed expression.
 */
interface IExpr {
    /**
     * Position of the node's first character in the formula text.
     */
    val charIndexAtFormula: Int

    fun execute(ctx: IExecuteContext): Any?

    /**
     * Runs the expression on trial values: an arithmetic failure such as a division by zero gives
     * null instead of an exception.
     */
    fun testExecute(ctx: IExecuteContext): Any? {
        return try {
            execute(ctx)
        } catch (e: ArithmeticException) {
            null
        }
    }

    /**
     * The node as formula text. A string constant keeps its quotes and a reference its backticks.
     */
    fun encode(): String
}
