package kd.bos.olapServer2.tools

object MeasureTools {

    fun securityCutStringMeasure(value: Any?): Any? {
        val exceedMaxLength = isExceedMaxLength(value) ?: return value
        // Overwrites the last four of the first 7960 bytes with " ...", so the result is cut to
        // exactly 7960 UTF-8 bytes.
        exceedMaxLength[7956] = ' '.code.toByte()
        exceedMaxLength[7957] = '.'.code.toByte()
        exceedMaxLength[7958] = '.'.code.toByte()
        exceedMaxLength[7959] = '.'.code.toByte()
        return String(exceedMaxLength, 0, 7960, Charsets.UTF_8)
    }

    /**
     * Returns the UTF-8 bytes only when they exceed 7960; otherwise null.
     */
    fun isExceedMaxLength(value: Any?): ByteArray? {
        if (value is String) {
            //字符长度大于1592,超过最大长度的可能性较大,否则不需要处理
            if (value.length > 1592) {
                val toByteArray = value.toByteArray(Charsets.UTF_8)
                if (toByteArray.size > 7960) {
                    return toByteArray
                }
            }
        }
        return null
    }
}
