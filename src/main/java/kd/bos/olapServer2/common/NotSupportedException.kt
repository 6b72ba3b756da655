package kd.bos.olapServer2.common

import kd.bos.olapServer2.tools.Res

/**
 * Thrown for an operation, format or version that the server does not support. The message is
 * formatted with Res.format, so a message read from Res takes its {0}, {1} ... arguments here.
 */
open class NotSupportedException : UnsupportedOperationException {
    constructor() : super()

    constructor(message: String, vararg args: Any?) : super(Res.format(message, *args))
}
