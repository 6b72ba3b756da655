package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.tools.Res

/**
 * Declared Nothing, so a call can end any when branch or expression.
 */
fun throwNotSupportException(type:OlapDataTypes,value:Any?): Nothing {
    throw Res.getNotSupportedException(Res.olapDataTypesException_1, value, type)
}
