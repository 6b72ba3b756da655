/*
 * A sealed base for expression-unit builders that keeps the observed property names as one string
 * field on the shared XObject. BASE_EXPRESSION_FIELD is registered next to it.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

sealed class SlowEvolvingExpressionUnitBuilder(
        x: XObject
) : ExpressionUnitBuilder(x) {

    /**
     * The String cast depends on the field being registered as a not-null string.
     */
    var observedPropertyNames: String
        get() = x.getValue(OBSERVED_PROPERTY_NAMES_FIELD) as String
        set(value) {
            x.setValue(OBSERVED_PROPERTY_NAMES_FIELD, value)
        }

    companion object {

        val BASE_EXPRESSION_FIELD = XSystemFieldContainer.registerXObjectField("baseExpression", 1851)
        val OBSERVED_PROPERTY_NAMES_FIELD = XSystemFieldContainer.registerNotNullStringField("observedPropertyNames", 1852)
    }
}
