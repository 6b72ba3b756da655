package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

/**
 * The scale a decimal really needs: its scale less the trailing zeros of the unscaled value. For
 * example 1.500 (1500 at scale 3) needs scale 1.
 */
internal object RealScale {

    fun getLen(unscaledValue: Long, scale: Int): Int {
        if (unscaledValue == 0L) return 0
        var value = unscaledValue
        var len = scale
        while (len > 0 && value % 10 == 0L) {
            value /= 10
            len--
        }
        return len
    }

    /**
     * For an unscaled value at scale 6.
     */
    fun getLenAs6Scale(unscaledValue: Long): Int = getLen(unscaledValue, 6)
}
