/*
 * Enumerates the aggregation operators, each tied to a one-character code. toString returns the
 * code, and getOperator parses it back; getOperator also accepts an ordinal or the constant name.
 * xor combines two signs: equal signs give PLUS, differing signs give SUBTRACT, and any other pair
 * throws.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.tools.Res

enum class AggOperators(
    val code: Char
) {
    PLUS('+'),
    SUBTRACT('-'),
    MULTIPLY('*'),
    DIVIDE('/'),
    NoConsolidationInCurrentDimension('~'),
    NoConsolidationInAnyDimension('^'),
    ERROR('E');

    /**
     * ERROR is grouped with the two no-consolidation operators.
     */
    val isNoConsolidation: Boolean
        get() = this === NoConsolidationInAnyDimension
                || this === NoConsolidationInCurrentDimension
                || this === ERROR


    override fun toString(): String {
        return code.toString()
    }

    /**
     * For example, SUBTRACT xor SUBTRACT gives PLUS. PLUS xor MULTIPLY throws, naming both
     * operands.
     */
    infix fun xor(other: AggOperators): AggOperators {
        if (this === PLUS) {
            if (other === PLUS) {
                return PLUS
            } else if (other === SUBTRACT) {
                return SUBTRACT
            }
        } else if (this === SUBTRACT) {
            if (other === PLUS) {
                return SUBTRACT
            } else if (other === SUBTRACT) {
                return PLUS
            }
        }
        return throwNotSupportedException(other)
    }

    private fun throwNotSupportedException(operator: AggOperators): AggOperators {
        throw Res.getNotSupportedException(Res.aggOperatorsException_1, this, operator)
    }

    /**
     * NoConsolidationInAnyDimension and ERROR are excluded, unlike in isNoConsolidation.
     */
    val isDynamicCalcSupportedType: Boolean
        get() = this === PLUS || this === SUBTRACT || this === NoConsolidationInCurrentDimension

    companion object {
        fun getOperator(code: Char): AggOperators {
            when (code) {
                '+' -> return PLUS
                '-' -> return SUBTRACT
                '*' -> return MULTIPLY
                '/' -> return DIVIDE
                '~' -> return NoConsolidationInCurrentDimension
                '^' -> return NoConsolidationInAnyDimension
                'E' -> return ERROR
                else -> throw Res.getNotSupportedException(Res.aggComputingUnitException_1, code)
            }
        }

        fun getOperator(ordinal: Int): AggOperators {
            // Ordinals follow declaration order, from 0 for PLUS to 6 for ERROR. Reordering the
            // constants changes this mapping, and an out-of-range ordinal throws an index
            // exception.
            return values()[ordinal]
        }

        fun getOperator(name: String): AggOperators {
            val operator: AggOperators
            // Matching is case-sensitive against the exact constant names.
            operator = when (name) {
                "PLUS" -> PLUS
                "SUBTRACT" -> SUBTRACT
                "MULTIPLY" -> MULTIPLY
                "DIVIDE" -> DIVIDE
                "NoConsolidationInCurrentDimension" -> NoConsolidationInCurrentDimension
                "NoConsolidationInAnyDimension" -> NoConsolidationInAnyDimension
                "ERROR" -> ERROR
                else -> throw Res.getNotSupportedException(Res.aggComputingUnitException_1, name)
            }
            return operator
        }
    }
}
