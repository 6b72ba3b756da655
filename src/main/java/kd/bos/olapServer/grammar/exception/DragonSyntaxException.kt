package kd.bos.olapServer.grammar.exception

import java.util.Locale

/**
 * The formula text cannot be parsed at [charIndexAtFormula]; [found] is the text met there, empty at
 * the end of the formula.
 */
class DragonSyntaxException(val charIndexAtFormula: Int, private val found: String) : AbstractDragonException() {
    override fun getMessage(locale: Locale): String {
        val position = charIndexAtFormula + 1
        return if (locale.language == Locale.CHINESE.language) {
            if (found.isEmpty()) "表达式在第${position}个字符处意外结束" else "表达式第${position}个字符处有无法识别的内容：$found"
        } else {
            if (found.isEmpty()) "Unexpected end of the expression at character $position" else "Unexpected '$found' at character $position of the expression"
        }
    }
}
