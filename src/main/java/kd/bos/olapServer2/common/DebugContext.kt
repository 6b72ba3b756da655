package kd.bos.olapServer2.common

/**
 * Inline, so the body lambda costs nothing when the flag is off.
 */
internal inline fun onDebug(body: () -> Unit) {
    if (DebugContext.isDebug) {
        body()
    }
}

internal inline fun onTrace(body: () -> Unit) {
    if (DebugContext.traceEnabled) {
        body()
    }
}

internal inline fun onTestTrace(thisObj:Any, body: (TestTraceReport)->Unit){
    if(DebugContext.isDebug){
        val testTraceReport = DebugContext.testTrace.enter(thisObj)
        body(testTraceReport)
    }
}
