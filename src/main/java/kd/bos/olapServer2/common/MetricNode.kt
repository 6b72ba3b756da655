package kd.bos.olapServer2.common

/**
 * @param name 指标项的名称
 * @param initValue 指标项的初始值
 */
class MetricNode(val name:String, val initValue: Any?) {
    /** 当前值*/
    var currentValue:Any? = initValue

    /** 指标项的下一项 */
    var next:MetricNode? = null


    /**
     * Equality depends on name alone, not on values or next. other must be a non-null MetricNode,
     * or the cast throws.
     */
    override fun equals(other: Any?): Boolean {
        val metric = other as MetricNode
        if (name == metric.name) {
            return true
        }
        return false
    }

}
