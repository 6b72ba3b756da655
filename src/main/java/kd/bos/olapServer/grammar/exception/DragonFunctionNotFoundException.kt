package kd.bos.olapServer.grammar.exception

import java.util.Locale

/**
 * The formula calls a function that the engine has not registered.
 */
class DragonFunctionNotFoundException(val charIndexAtFormula: Int, val name: String) : AbstractDragonException() {
    override fun getMessage(locale: Locale): String {
        val position = charIndexAtFormula + 1
        return if (locale.language == Locale.CHINESE.language) {
            "表达式第${position}个字符处的函数${name}未定义"
        } else {
            "Function '$name' at character $position of the expression is not defined"
        }
    }
}
