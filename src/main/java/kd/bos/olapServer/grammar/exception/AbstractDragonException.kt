package kd.bos.olapServer.grammar.exception

import java.util.Locale

import kd.bos.olapServer.grammar.DragonEngine

/**
 * Base of the errors that the expression engine raises while it parses or runs an expression. The
 * message follows DragonEngine.currentLocale.
 */
abstract class AbstractDragonException : RuntimeException() {
    /**
     * The message in Chinese when the locale's language is Chinese, else in English.
     */
    abstract fun getMessage(locale: Locale): String

    override val message: String
        get() = getMessage(DragonEngine.currentLocale)
}
