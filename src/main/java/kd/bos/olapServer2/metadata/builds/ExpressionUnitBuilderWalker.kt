/*
 * Base walker whose two visit hooks do nothing until a subclass overrides them.
 */
package kd.bos.olapServer2.metadata.builds

open class ExpressionUnitBuilderWalker {

    open fun visit(expression: ExpressionUnitBuilder, factors: AggFactorBuilderCollection?) {

    }

    open fun visit(factor: AggFactorBuilder) {

    }

}
