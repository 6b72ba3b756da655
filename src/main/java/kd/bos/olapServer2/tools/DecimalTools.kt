package kd.bos.olapServer2.tools

import org.decimal4j.immutable.Decimal6f

object DecimalTools {
    private const val SCALE_FACTOR = 1_000_000L

    /**
     * Appends the exact value as plain text, without exponent and without trailing fractional
     * zeros: 1.500000 gives "1.5", 2.000000 gives "2", -0.010000 gives "-0.01".
     */
    fun toString(value: Decimal6f, sb: StringBuilder) {
        val unscaled = value.unscaledValue()
        // Divide before negating, so Long.MIN_VALUE does not overflow.
        var integerPart = unscaled / SCALE_FACTOR
        var fraction = unscaled % SCALE_FACTOR
        if (unscaled < 0) {
            sb.append('-')
            integerPart = -integerPart
            fraction = -fraction
        }
        sb.append(integerPart)
        if (fraction != 0L) {
            sb.append('.')
            var digits = 6
            while (fraction % 10 == 0L) {
                fraction /= 10
                digits--
            }
            val text = fraction.toString()
            for (i in text.length until digits) sb.append('0')
            sb.append(text)
        }
    }
}
