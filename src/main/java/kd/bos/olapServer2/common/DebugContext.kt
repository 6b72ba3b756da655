package kd.bos.olapServer2.common

import kd.bos.olapServer2.tools.Res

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

/**
 * Switches for the checks and traces that cost time: rangeCheck and onDebug run only when isDebug
 * is on, the trace blocks only when traceEnabled is on. rangeCheckAlways checks in every mode.
 */
object DebugContext {
    @JvmStatic
    var isDebug: Boolean = false

    @JvmStatic
    var traceEnabled: Boolean = false

    val testTrace = TestTrace()

    fun rangeCheck(index: Int, count: Int) {
        if (isDebug) rangeCheckAlways(index, count)
    }

    fun rangeCheck(index: Long, count: Long) {
        if (isDebug) rangeCheckAlways(index, count)
    }

    fun rangeCheckAlways(index: Int, count: Int) {
        if (index < 0 || index >= count) {
            throw Res.getIndexOutOfBoundsException(Res.debugContextException_1, index, count)
        }
    }

    fun rangeCheckAlways(index: Long, count: Long) {
        if (index < 0 || index >= count) {
            throw Res.getIndexOutOfBoundsException(Res.debugContextException_1, index, count)
        }
    }

    inline fun onTrace(body: () -> Unit) {
        if (traceEnabled) {
            body()
        }
    }

    /**
     * Keeps one report for each traced object (by identity).
     */
    class TestTrace {
        private val _reports = java.util.IdentityHashMap<Any, TestTraceReport>()

        fun enter(thisObj: Any): TestTraceReport {
            synchronized(_reports) {
                val report = _reports.getOrPut(thisObj) { TestTraceReport(thisObj) }
                report.enterCount++
                return report
            }
        }
    }
}
