/*
 * Helpers over IMeasureValues: a check that every value is ignoreValue, a comparison that lets
 * values match by decimal value, and a debug string.
 */
@file:JvmName("IMeasureValuesKt")

package kd.bos.olapServer2.dataEntities

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.common.ignoreValue

fun IMeasureValues.allValuesIsIgnoreValue(): Boolean
{
    if (count == 1)
        return firstMeasureValue === ignoreValue
    var count = this.count
    // With count 0 the loop never runs, so empty values count as all ignored.
    for (i in 0 until count)
        if (getMeasureValue(i) !== ignoreValue)
            return false

    return true
}

fun IMeasureValues.isEqual(right: IMeasureValues): Boolean
{
    if(count == right.count)
    {
        var count = this.count
        for (i in 0 until count)
        {
            var leftValue = getMeasureValue(i)
            // Only a left-side ignoreValue skips a position; a right-side ignoreValue against a
            // left value goes on to the decimal check.
            if (!(leftValue === ignoreValue))
            {
                var rightValue = right.getMeasureValue(i)
                if (leftValue != rightValue)
                {
                    if (leftValue != null && rightValue != null)
                    {
                        try
                        {
                            // Values unequal by equals still match when their
                            // DragonEngine.toDecimal forms compare as 0; a null on one side or a
                            // failed conversion makes them differ.
                            if(DragonEngine.toDecimal(leftValue).compareTo(DragonEngine.toDecimal(rightValue)) == 0) {
                            }else
                            {
                                return false
                            }
                        }catch(e:Exception)
                        {
                            return false
                        }
                    }
                    else
                        return false
                }
            }
        }
        return true
    }else
        return false
}

fun IMeasureValues.asString(): String {
    var sb: StringBuilder = StringBuilder();
    var count = this.count
    for (i in 0 until count) {
        sb.append(i.toString() + " = " + getMeasureValue(i) + ", ");
    }
    // dropLast(2) removes the trailing separator: values 5 and null give 0 = 5, 1 = null.
    return sb.dropLast(2).toString()
}
