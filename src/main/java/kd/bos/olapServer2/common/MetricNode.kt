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
     * Equality depends on name alone, not on values or next. Anything that is not a MetricNode,
     * including null, is not equal.
     */
    override fun equals(other: Any?): Boolean {
        val metric = other as? MetricNode ?: return false
        if (name == metric.name) {
            return true
        }
        return false
    }

    override fun hashCode(): Int = name.hashCode()

}
