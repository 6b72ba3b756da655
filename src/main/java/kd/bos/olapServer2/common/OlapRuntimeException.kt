package kd.bos.olapServer2.common

/**
 * A runtime error of the server, tagged with the cube it happened at when one is known.
 */
open class OlapRuntimeException(
    message: String?,
    val cubeName: String? = null,
    innerException: Throwable? = null
) : RuntimeException(message, innerException) {
    constructor(message: String?, cause: Throwable?) : this(message, null, cause)
}
