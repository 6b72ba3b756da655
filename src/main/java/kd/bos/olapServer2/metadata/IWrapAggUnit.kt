/*
 * Pairs an original expression unit with a settable expanded form and expanding flag.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.metadata.expressions.ExpressionUnit

interface IWrapAggUnit {
    open val original: ExpressionUnit
    open var expandedExpression: ExpressionUnit?
    open var expanding:Boolean
}
