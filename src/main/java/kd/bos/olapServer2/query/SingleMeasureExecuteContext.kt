/*
 * Evaluates expressions against one measure field: a variable expression must carry that measure's
 * name and yields its current value; any other expression kind throws.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.IVariantExpr
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.tools.Res

internal class SingleMeasureExecuteContext(private val measureSelectField: IMeasureSelectField) : IExecuteContext {
    private var pair: Pair<IVariantExpr, IMeasureSelectField>? = null //remembers the last matched expression so the name check is skipped

    override fun getValue(expr: IExpr?): Any? {
        if (expr is IVariantExpr) {
            // Identity, not name, is checked: repeated calls with the same expression object skip
            // the name test, while a different object is checked again.
            if (pair == null || pair!!.first !== expr) {
                if (expr.name != measureSelectField.name)
                    throw Res.getNotSupportedException(Res.unsupportedFilterMeasureException_1, expr.name)
                pair = Pair(expr, measureSelectField)
            }
            // Read at each call, so the value follows whatever row the field currently exposes.
            return measureSelectField.current
        } else {
            throw NotSupportedException()
        }
    }
}
