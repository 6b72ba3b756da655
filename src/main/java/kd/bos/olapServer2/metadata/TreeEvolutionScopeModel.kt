/*
 * Maps a scope code to a tree evolution scope model: null or empty means None, "dateScope" in any
 * letter case means DateScope, and any other code throws.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.tools.Res

enum class TreeEvolutionScopeModel(val code: String?) {
    None(null),
    DateScope("dateScope");

    companion object {
        fun codeToModel(code: String?): TreeEvolutionScopeModel {
            if (code.isNullOrEmpty()) {
                return TreeEvolutionScopeModel.None
            }

            if (DateScope.code.equals(code, true)) {
                return DateScope
            }

            throw Res.getRuntimeException(Res.treeEvolutionScopeModelException_1, code)
        }
    }
}
