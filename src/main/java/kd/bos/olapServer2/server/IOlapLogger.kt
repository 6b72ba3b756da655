/*
 * Declares the OLAP server logging contract: info, warn and error each have four overloads (plain
 * message, template with one argument, with two, or with varargs), and reportAndError pairs a
 * report id and optional cube name with a message and a throwable.
 */
package kd.bos.olapServer2.server

interface IOlapLogger {

    fun info(info:String)
    fun info(template: String, arg0: Any?)
    fun info(template: String, arg0: Any?, arg1: Any?)
    fun info(template: String, vararg args: Any)

    fun warn(warn: String)
    fun warn(template: String, arg0: Any?)
    fun warn(template: String, arg0: Any?, arg1: Any?)
    fun warn(template: String, vararg args: Any)

    fun error(error: String)
    fun error(template: String, arg0: Any?)
    fun error(template: String, arg0: Any?, arg1: Any?)
    fun error(template: String, vararg args: Any)
    fun reportAndError(reportId:String,cubeName:String?,
                                             reportMessage:String, t: Throwable): Unit
}
