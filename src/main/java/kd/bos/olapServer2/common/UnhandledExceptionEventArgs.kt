package kd.bos.olapServer2.common

import org.slf4j.LoggerFactory

/**
 * An exception that a background thread caught and could not hand to a caller. onError logs it
 * and raises unhandledException, so the server can report it.
 */
class UnhandledExceptionEventArgs(val exception: Throwable, val threadName: String) : EventArgs() {
    companion object {
        private val log = LoggerFactory.getLogger("ServerLog")

        val unhandledException = EventHandlerList<Any, UnhandledExceptionEventArgs>()

        fun onError(sender: Any, exception: Throwable, threadName: String) {
            log.error("unhandled exception in $threadName: ${exception.message}", exception)
            try {
                unhandledException(sender, UnhandledExceptionEventArgs(exception, threadName))
            } catch (ex: Throwable) {
                log.error("unhandled exception handler failed in $threadName: ${ex.message}", ex)
            }
        }
    }
}
