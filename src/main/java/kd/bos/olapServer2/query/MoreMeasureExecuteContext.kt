/*
 * Answers variable lookups during expression evaluation with the current value of the measure
 * field of the same name. A filter on measures therefore reads whatever row the field collection
 * currently points at.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.IVariantExpr
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.ISelectFieldCollection
import kd.bos.olapServer2.tools.Res

internal class MoreMeasureExecuteContext(private val selectFields: ISelectFieldCollection) :
        IExecuteContext {
    override fun getValue(expr: IExpr?): Any? {
        if (expr is IVariantExpr) {
            val measureField = selectFields.tryGet(expr.name)
            return when {
                // A name that matches a non-measure field or no field at all is rejected; so is
                // any expression that is not a variable.
                measureField != null && measureField is IMeasureSelectField -> {
                    measureField.current
                }
                else -> {
                    throw Res.getNotSupportedException(Res.unsupportedFilterMeasureException_1, expr.name)
                }
            }
        }
        throw NotSupportedException()
    }
}
