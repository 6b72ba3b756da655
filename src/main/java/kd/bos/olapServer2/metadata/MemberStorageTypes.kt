/*
 * Storage kinds for a member, each paired with the text code that codeToStorageType parses.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.tools.Res

enum class MemberStorageTypes(val code: String?) {
    Stored(null), DynamicCalc("dynamicCalc"), DynamicCalcAndStored("dynamicCalcAndStored");

    val isStored: Boolean
        get() = this != DynamicCalc

    val isCalculated: Boolean
        get() = this != Stored

    companion object {
        /**
         * Matching ignores case, so null, "" and "null" give Stored because Stored's code prints
         * as "null", "DYNAMICCALC" gives DynamicCalc, and any other text throws.
         */
        fun codeToStorageType(code: String?): MemberStorageTypes {
            return if (code == null || code.isEmpty() || Stored.code.toString().equals(code, ignoreCase = true)) {
                Stored
            } else if (DynamicCalc.code.equals(code, ignoreCase = true)) {
                DynamicCalc
            } else if (DynamicCalcAndStored.code.equals(code, ignoreCase = true)) {
                DynamicCalcAndStored
            } else {
                throw Res.getRuntimeException(Res.memberStorageTypesException_1, code)
            }
        }
    }
}
