package kd.bos.olapServer2.common

/**
 * An Int index paired with a value, destructured as (first, second).
 */
data class IntPair<out T>(val first: Int, val second: T)
