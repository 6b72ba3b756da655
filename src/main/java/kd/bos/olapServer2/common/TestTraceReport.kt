package kd.bos.olapServer2.common

/**
 * What onTestTrace recorded for one object: the object and how often it was entered.
 */
class TestTraceReport(val target: Any) {
    @Volatile
    var enterCount: Int = 0
        internal set
}
