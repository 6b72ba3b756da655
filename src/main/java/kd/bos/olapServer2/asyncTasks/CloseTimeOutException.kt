/*
 * Defines a CancellationException subtype carrying a message, so code that catches
 * CancellationException also catches it.
 */
package kd.bos.olapServer2.asyncTasks

import java.util.concurrent.CancellationException

class CloseTimeOutException(message: String) : CancellationException(message)
