package kd.bos.olapServer2.tools

import java.util.Locale
import java.util.ResourceBundle
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.server.OlapSession

/**
 * Base of the message objects. The bundle's base name is the class name of the subclass (Res
 * reads kd/bos/olapServer2/tools/Res.properties). A null locale follows the locale of the current
 * session; a given locale is kept fixed.
 *
 * Messages carry their arguments as {0}, {1} ... placeholders; format replaces each with the
 * argument at that position (arrays print their content) and drops a placeholder that has no
 * argument. A message without arguments is returned unchanged.
 */
abstract class ResBase(private val locale: Locale?) {
    private val baseName: String = javaClass.name

    val currentBundle: ResourceBundle
        get() = ResourceBundle.getBundle(baseName, locale ?: OlapSession.currentLocale)

    fun format(message: String, vararg arguments: Any?): String {
        // A lone Object array stands for the arguments themselves, as a Java varargs call takes it.
        val args: Array<out Any?> = if (arguments.size == 1 && arguments[0] is Array<*>) arguments[0] as Array<*> else arguments
        if (args.isEmpty()) return message
        val result = StringBuilder(message.length + 16 * args.size)
        var i = 0
        while (i < message.length) {
            val c = message[i]
            if (c == '{') {
                val close = message.indexOf('}', i + 1)
                if (close > i + 1) {
                    val index = message.substring(i + 1, close).toIntOrNull()
                    if (index != null && index >= 0) {
                        // A placeholder beyond the arguments given is dropped.
                        if (index < args.size) result.append(argToString(args[index]))
                        i = close + 1
                        continue
                    }
                }
            }
            result.append(c)
            i++
        }
        return result.toString()
    }

    private fun argToString(arg: Any?): String = when (arg) {
        null -> "null"
        is Array<*> -> arg.contentDeepToString()
        is IntArray -> arg.contentToString()
        is LongArray -> arg.contentToString()
        is ShortArray -> arg.contentToString()
        is ByteArray -> arg.contentToString()
        is CharArray -> arg.contentToString()
        is BooleanArray -> arg.contentToString()
        is DoubleArray -> arg.contentToString()
        is FloatArray -> arg.contentToString()
        else -> arg.toString()
    }

    fun getRuntimeException(message: String, vararg args: Any?): RuntimeException =
        RuntimeException(format(message, *args))

    /**
     * cause becomes the cause of the exception; only the remaining arguments fill the message.
     */
    fun getRuntimeException(message: String, cause: Throwable, vararg args: Any?): RuntimeException =
        RuntimeException(format(message, *args), cause)

    fun getNotSupportedException(message: String, vararg args: Any?): NotSupportedException =
        NotSupportedException(message, *args)

    fun getNullPointerException(message: String, vararg args: Any?): NullPointerException =
        NullPointerException(format(message, *args))

    fun getIndexOutOfBoundsException(message: String, vararg args: Any?): IndexOutOfBoundsException =
        IndexOutOfBoundsException(format(message, *args))

    fun getArrayIndexOutOfBoundsException(message: String, vararg args: Any?): ArrayIndexOutOfBoundsException =
        ArrayIndexOutOfBoundsException(format(message, *args))

    fun getIllegalArgumentException(message: String, vararg args: Any?): IllegalArgumentException =
        IllegalArgumentException(format(message, *args))

    /**
     * The same exceptions written with the message as receiver, e.g.
     * Res.commonException_13.getRuntimeException(ex, property, value).
     */
    @JvmName("getRuntimeExceptionOf")
    fun String.getRuntimeException(vararg args: Any?): RuntimeException =
        RuntimeException(format(this, *args))

    @JvmName("getRuntimeExceptionOf")
    fun String.getRuntimeException(cause: Throwable, vararg args: Any?): RuntimeException =
        RuntimeException(format(this, *args), cause)

    @JvmName("getNotSupportedExceptionOf")
    fun String.getNotSupportedException(vararg args: Any?): NotSupportedException =
        NotSupportedException(this, *args)
}
