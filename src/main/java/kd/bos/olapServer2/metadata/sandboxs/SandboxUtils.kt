/*
 * Builds the localized NotSupportedException for an unsupported sandbox action by formatting the
 * action name into the resource message.
 */
package kd.bos.olapServer2.metadata.sandboxs

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.tools.Res

object SandboxUtils {

    fun notSupportedException(errorAction: String): NotSupportedException =
            NotSupportedException(Res.format(Res.sandboxUtilsException_1, errorAction))
}
