package kd.bos.olapServer2.tools

import kd.bos.olapServer2.common.MEASURE_CUT_BYTE_SIZE

object MeasureTools {

    fun securityCutStringMeasure(value: Any?): Any? {
        val exceedMaxLength = isExceedMaxLength(value) ?: return value
        // Overwrites four bytes from the last character boundary at or before byte 7956 with " ...",
        // so the result is cut to at most 7960 UTF-8 bytes.
        var cut = MEASURE_CUT_BYTE_SIZE - 4
        while (cut > 0 && (exceedMaxLength[cut].toInt() and 0xC0) == 0x80) cut--
        exceedMaxLength[cut] = ' '.code.toByte()
        exceedMaxLength[cut + 1] = '.'.code.toByte()
        exceedMaxLength[cut + 2] = '.'.code.toByte()
        exceedMaxLength[cut + 3] = '.'.code.toByte()
        return String(exceedMaxLength, 0, cut + 4, Charsets.UTF_8)
    }

    /**
     * Returns the UTF-8 bytes only when they exceed 7960; otherwise null.
     */
    fun isExceedMaxLength(value: Any?): ByteArray? {
        if (value is String) {
            //字符长度大于1592,超过最大长度的可能性较大,否则不需要处理
            if (value.length > 1592) {
                val toByteArray = value.toByteArray(Charsets.UTF_8)
                if (toByteArray.size > MEASURE_CUT_BYTE_SIZE) {
                    return toByteArray
                }
            }
        }
        return null
    }
}
