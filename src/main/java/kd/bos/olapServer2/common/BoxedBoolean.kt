package kd.bos.olapServer2.common

/**
 * A mutable Boolean that a caller hands to a strategy so the strategy can report back.
 */
class BoxedBoolean(@JvmField var value: Boolean = false)
