/*
 * Cancellation contract; the no-argument cancel calls cancel(ex) with a CancellationException
 * whose message comes from Res.
 */
package kd.bos.olapServer2.common

import java.util.concurrent.CancellationException

import kd.bos.olapServer2.tools.Res

interface ICancellable{

    val isCancel :Boolean

    val exception : Throwable?

    fun cancel(ex : Throwable)

    fun cancel() {
        return cancel(CancellationException(Res.format(Res.cancelCommandException_1)))
    }
}
