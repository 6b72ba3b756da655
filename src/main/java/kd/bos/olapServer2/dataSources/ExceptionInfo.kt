/*
 * Flattens a throwable into a message and a list of stack-trace text lines that Jackson can
 * serialize.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class ExceptionInfo @JsonCreator constructor(
    @JsonProperty("errorMsg") val errorMsg: String,
    @JsonProperty("stackTrace") val stackTrace: ArrayList<String>
) {
    /**
     * Walks the cause chain outward from e; for each throwable it adds a class-and-message line
     * and then its frames, so causes follow the outer exception.
     */
    constructor(e: Throwable) : this(e.message ?: "", arrayListOf<String>()) {
        var currentException: Throwable? = e
        while (currentException != null) {
            stackTrace.add(currentException.javaClass.toString() + ": " + currentException.getLocalizedMessage())
            currentException.stackTrace.forEach {
                stackTrace.add(it.toString())
            }
            currentException = currentException.cause
        }
    }
}
