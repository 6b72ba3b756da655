package kd.bos.olapServer2.tools

/**
 * The current time in milliseconds since the epoch; it makes the ids of the health reports that
 * are raised at different times unique.
 */
fun getCurrentTime(): Long = System.currentTimeMillis()
